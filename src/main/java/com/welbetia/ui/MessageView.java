package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.util.TimeFormatter;

/**
 * Superclass of views to display chat messages.
 */
public class MessageView extends RelativeLayout {

    /**
     * These are looked up in onFinishInflate and stay null before that. If the layout lacks one of
     * the ids, the matching setter throws.
     */
    protected TextView senderView;
    protected TextView dateView;
    protected TextView bodyView;

    private boolean inflated = false;

    /**
     * Constructor
     *
     * @param context
     *            The parent context.
     * @param attrs
     *            The attribute set.
     */
    public MessageView(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Subclasses must call super.onFinishInflate, or these fields stay null.
        this.senderView = (TextView) findViewById(R.id.message_sender);
        this.dateView = (TextView) findViewById(R.id.message_date);
        this.bodyView = (TextView) findViewById(R.id.message_body);
        inflated = true;
    }

    /**
     * @param text
     *            the text of the sender
     */
    public void setSenderText(final String text) {
        this.senderView.setText(text);
    }

    /**
     * @param date
     *            the date of the message
     */
    public void setDateText(final long date) {
        this.dateView.setText(TimeFormatter.format(getContext(), date));
    }


    /**
     * @param text
     *            the Text of the message
     */
    public void setBodyText(final String text) {
        this.bodyView.setText(text);
    }
}
