package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.zennonix.app.R;
import com.welbetia.ui.messages.MessageViewHelper;

/**
 * Class used in chat screen to display a PKE message
 */
public class KeyExchangeMessageView extends MessageView {

    // set in onFinishInflate()
    protected LinkifyTextView bodyText;
    /**
     * All four views are looked up in onFinishInflate and are null before that. Every setter below
     * assumes inflation has finished.
     */
    protected Button enterButton;
    protected Button resendButton;
    protected View divider;

    /**
     * Constructor
     *
     * @param context
     *            The parent context.
     * @param attrs
     *            The attribute set.
     */
    public KeyExchangeMessageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // MessageView also looks up this id as bodyView. Here the same view is cast to
        // LinkifyTextView, so the layout must use that class for message_body.
        this.bodyText = (LinkifyTextView) findViewById(R.id.message_body);
        this.enterButton = (Button) findViewById(R.id.enter_button);
        this.resendButton = (Button) findViewById(R.id.resend_button);
        this.divider = findViewById(R.id.message_body_divider);
    }

    /**
     * @param scale
     *            the scale of the font to update all the text in the Chat
     */
    public final void setBodyTextSize(final float scale) {
        MessageViewHelper.setTextScale(this.bodyText, scale);
    }

    /**
     * @param status
     *            the message containing the PKE status
     */
    public final void setKeyExchangeInitiator(final String status) {
        // The three status setters differ only in which button they show. Initiator shows resend,
        // receiver shows enter, and plain status shows neither. The divider is shown whenever the
        // body is.
        this.bodyText.setVisibility(View.VISIBLE);
        // The status is rendered as HTML, with links and inline images.
        this.bodyText.setHtmlText(status);
        this.enterButton.setVisibility(View.GONE);
        this.resendButton.setVisibility(View.VISIBLE);
        this.divider.setVisibility(VISIBLE);
    }

    /**
     * @param status
     *            the message containing the PKE status
     */
    public void setKeyExchangeReceiver(final String status) {
        this.bodyText.setVisibility(View.VISIBLE);
        this.bodyText.setHtmlText(status);
        this.enterButton.setVisibility(View.VISIBLE);
        this.resendButton.setVisibility(View.GONE);
        this.divider.setVisibility(VISIBLE);
    }

    /**
     * @param status
     *            the message containing the PKE status
     */
    public void setKeyExchangeStatus(final String status) {
        this.bodyText.setVisibility(View.VISIBLE);
        this.bodyText.setHtmlText(status);
        this.enterButton.setVisibility(View.GONE);
        this.resendButton.setVisibility(View.GONE);
        this.divider.setVisibility(VISIBLE);
    }

    /**
     * hide the key exchange views
     */
    public final void hideKeyExchange() {
        // This hides every key-exchange view, including the divider, so that none of them takes
        // space.
        this.bodyText.setVisibility(View.GONE);
        this.enterButton.setVisibility(View.GONE);
        this.resendButton.setVisibility(View.GONE);
        this.divider.setVisibility(View.GONE);
    }
}
