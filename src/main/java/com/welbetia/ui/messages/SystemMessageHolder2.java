/*
 * Renders a system notice row for expired messages and screenshot detections. createView keeps
 * references into the inflated layout, whose root is itself the ProtectedSystemMessageView. bind
 * fills the date, the status icon and the text for an existing message, and recycle clears them.
 */
package com.welbetia.ui.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.ui.ProtectedSystemMessageView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;

/**
 * Holder to be used to represent a protected system message (expired message or screenshot notice).
 */
public final class SystemMessageHolder2 implements BindableItem {

    private final Context context;

    private TextView bodyText;
    private ProtectedSystemMessageView systemMessageView;
    private ImageView statusView;

    public SystemMessageHolder2(Context context) {
        this.context = context;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(R.layout.chat_bubble_system_message, parent, false);

        statusView = (ImageView)layout.findViewById(R.id.message_status);
        bodyText = (TextView)layout.findViewById(R.id.message_body);
        // The cast requires the layout's root element to be a ProtectedSystemMessageView.
        systemMessageView = (ProtectedSystemMessageView) layout;

        return layout;
    }

    @Override
    public void bind(Object object, int position) throws TaskException {
        DecoratedMessage item = (DecoratedMessage)object;
        Message2 msg = item.message;

        // Only a YES message is drawn; for any other state bind changes nothing.
        if(msg.exists == TriState.YES) {
            Message2.SystemMessageType systemType = msg.systemMessageType;

            systemMessageView.setDateText(msg.timestamp);

            MessageViewHelper.setRetractionIcon(msg, statusView);

            // Expired messages show the protected expiry text and screenshot notices name the
            // sender; any other system type gets only the date, the icon and the scaling.
            if (systemType == Message2.SystemMessageType.Expired) {
                systemMessageView.setProtectedSystemMessage(PassphraseUtil.expiredText(context));
            } else if (systemType == Message2.SystemMessageType.Screencap) {
                Contact2 senderInf = Alaska.getBbidModel().getContact(item.message.senderUri);
                // The screenshot text is set only once the sender's contact is YES; otherwise the
                // body is left unchanged.
                if (senderInf.exists == TriState.YES) {
                    systemMessageView.setBodyText(context.getString(R.string.screenshot_detected, senderInf.displayName));
                }
            }
            MessageViewHelper.setTextScale(bodyText, item.textScale.get());
            // The status icon's height is scaled by the same factor as the text size.
            MessageViewHelper.setHeightScale(statusView, item.textScale.get());
        }
    }

    @Override
    public void recycle() {
        bodyText.setText(null);
        statusView.setImageDrawable(null);
        // The body is also reset through the system message view, in addition to clearing bodyText
        // directly.
        systemMessageView.setBodyText("");
    }
}
