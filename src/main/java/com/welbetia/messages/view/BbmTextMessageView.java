/*
 * A horizontal row view that inflates a text-message layout into itself and exposes its body,
 * date/status container, status icon and date views through getters. Every constructor reaches
 * initView exactly once, and initView fills the bound fields before any getter can be called. The
 * nested MessageIcon enum pairs each message status with a name and with a normal and a white
 * drawable resource, using -1 where there is no icon.
 */
package com.welbetia.messages.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BbmTextMessageView extends LinearLayout {
    @BindView(R.id.message_body)
    LinkifyTextView messageBody;
    @BindView(R.id.message_date_status_container)
    View messageDateContainer;
    @BindView(R.id.message_status)
    ImageView messageStatus;
    @BindView(R.id.message_date)
    TextView messageDate;

    public BbmTextMessageView(Context context) {
        // Passes a null attribute set on to the next constructor, which in turn passes
        // defStyleAttr 0, so code-only construction still reaches initView.
        this(context, null);
    }

    public BbmTextMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BbmTextMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * This super overload exists only from API 21, hence the annotation; it calls initView
     * directly instead of chaining.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public BbmTextMessageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the root attaches the layout's children directly to this view; this must
        // come before binding, because binding looks the ids up among those children.
        LayoutInflater.from(context).inflate(R.layout.view_text_message, this);
        // Runs after super has applied attrs, so any id given in XML is replaced by this one.
        setId(R.id.message_view);
        // Fills the four annotated fields; a missing id in the inflated layout makes this throw.
        ButterKnife.bind(this);
        setOrientation(HORIZONTAL);
    }

    public LinkifyTextView getMessageBody() {
        return messageBody;
    }

    public View getMessageDateContainer() {
        return messageDateContainer;
    }

    public ImageView getMessageStatus() {
        return messageStatus;
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    // Message status icons with their normal and white drawables
    public enum MessageIcon {
        MESSAGE_ICON_SENT("message_icon_sent", R.drawable.ic_sent, R.drawable.ic_sent_white),
        MESSAGE_ICON_SENDING("message_icon_sending", R.drawable.ic_sending, R.drawable.ic_sending_white),
        MESSAGE_ICON_DELIVERED("message_icon_delivered", R.drawable.ic_delivered, R.drawable.ic_delivered_white),
        MESSAGE_ICON_READ("message_icon_read", R.drawable.ic_read, R.drawable.ic_read_white),
        /**
         * The retracted state uses the same drawable for both the normal and the white variant.
         */
        MESSAGE_ICON_RETRACTED("message_icon_retract", R.drawable.msg_retract, R.drawable.msg_retract),
        /**
         * The -1 entries mean no drawable; ChatBubble.setStatus skips -1, so passing this leaves
         * whatever icon was shown before.
         */
        MESSAGE_ICON_NONE("message_icon_none", -1, -1);
        public final String iconName;
        public final int iconResId;
        public final int whiteIconResId;
        MessageIcon(final String iconName, int iconResId, int whiteIconResId) {
            this.iconName = iconName;
            this.iconResId = iconResId;
            this.whiteIconResId = whiteIconResId;
        }

    }
}
