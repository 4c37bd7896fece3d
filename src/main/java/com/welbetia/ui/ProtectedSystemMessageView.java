package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zennonix.app.R;

/**
 * A {@link com.welbetia.ui.MessageView} to display Protected System
 * Messages (PSM).
 */
public class ProtectedSystemMessageView extends MessageView {

    protected LinkifyTextView messageBody;
    protected View messageBodyDivider;

    public ProtectedSystemMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // setProtectedSystemMessage uses both views without a null check, so the layout must
        // contain them.
        messageBody = (LinkifyTextView) findViewById(R.id.message_body);
        messageBodyDivider = findViewById(R.id.message_body_divider);
    }

    /**
     * Displays the given text with embedded HTML tags to the user.
     * @param protectedSystemMessage the formatted text with embedded HTML tags.
     */
    public void setProtectedSystemMessage(String protectedSystemMessage) {
        // Body and divider are made visible together on every call, and nothing here hides them
        // again.
        messageBody.setVisibility(VISIBLE);
        messageBody.setHtmlText(protectedSystemMessage);
        messageBodyDivider.setVisibility(VISIBLE);
    }
}
