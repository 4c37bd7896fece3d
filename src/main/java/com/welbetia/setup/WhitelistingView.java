/*
 * View that adds one centred, bold-by-default text view showing a whitelisting failure message,
 * which starts out invisible. Attaching to a window schedules a checker 2 seconds later. Each run
 * reads the device connection state, shows or hides the text, then schedules itself again every 5
 * seconds while the text view stays attached. The visibilityChecker field is non-null only while a
 * run is pending, so attach does not queue a second chain, and detach cancels the pending one.
 */
package com.welbetia.setup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppResources;
import com.zennonix.app.R;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.ui.BaseAttachmentView;

/**
 * Shows an error indicator while the device is not connected and the server reports
 * that the user failed the whitelisting check.
 */
public final class WhitelistingView extends BaseAttachmentView {

    private TextView textView;
    private Runnable visibilityChecker;

    private int textColor;

    public WhitelistingView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    public WhitelistingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public WhitelistingView(final Context context) {
        super(context);
        applyAttributes(context, null);
    }

    private void applyAttributes(final Context context, final AttributeSet attrs) {
        // With a null context, textView stays null, so the setters only store their value and the
        // checker does nothing.
        if (context != null) {
            // Styleable indexes 0, 1 and 2 are read as text colour (defaulting to a resource
            // colour), bold flag (defaulting to true) and background colour (defaulting to 0,
            // which is fully transparent).
            TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.WhiteListingView);
            textColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.setup2_report_problem_text));
            boolean isBoldText = typedArray.getBoolean(1, true);
            final int backgorundColor = typedArray.getColor(2,0);
            // The typed array is recycled once all three values have been read.
            typedArray.recycle();

            textView = new TextView(context);
            textView.setClickable(false);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(textColor);
            textView.setBackgroundColor(backgorundColor);
            if (isBoldText) {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }
            textView.setText(getResources().getText(R.string.setup_whitlisting_fail));
            // INVISIBLE keeps the text's layout space, so toggling it does not resize the view.
            textView.setVisibility(INVISIBLE);
            addView(textView);
        }
    }

    public void setTextColor(final int textColor) {
        // The colour is always stored, and is applied whenever the text view exists.
        this.textColor = textColor;
        if (textView != null) {
            this.textView.setTextColor(this.textColor);
        }
    }

    public void setTextStyleBold(final boolean boldText) {
        // Unlike the colour, the bold choice is not stored: before the text view is attached, this
        // call has no effect.
        if (textView != null && ViewCompat.isAttachedToWindow(textView)) {
            this.textView.setTypeface(this.textView.getTypeface(), boldText ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public int getTextColor() {
        return this.textColor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (this.visibilityChecker == null) {
            this.visibilityChecker = new VisibilityChecker();
            // The first check runs 2 seconds after attach.
            postDelayed(this.visibilityChecker, 2 * 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.visibilityChecker != null) {
            // Clearing the field after cancelling lets the next attach start a fresh chain.
            removeCallbacks(this.visibilityChecker);
            this.visibilityChecker = null;
        }
    }

    /**
     * Periodically shows or hides the error text based on the current connection state.
     */
    private final class VisibilityChecker implements Runnable {
        @Override
        public void run() {
            // Cleared first, so if the text view is not attached the chain simply stops. The field
            // is then null, and a later attach restarts it.
            WhitelistingView.this.visibilityChecker = null;

            if (WhitelistingView.this.textView != null && ViewCompat.isAttachedToWindow(WhitelistingView.this.textView)) {
                final AccountState.ConnectionState status = Alaska.getDeviceState();
                // The text is shown only while not CONNECTED and the reason is -3. Any other state,
                // or a null state, hides it.
                if (status != null && status.state != AccountState.ConnectionStatus.CONNECTED && status.reason == -3) {
                    WhitelistingView.this.textView.setVisibility(View.VISIBLE);
                    AppLogger.logWarning("User is not whitelisted for Beta");
                } else {
                    WhitelistingView.this.textView.setVisibility(View.INVISIBLE);
                }

                // A new checker is scheduled only on the attached path, 5 seconds after this run.
                WhitelistingView.this.visibilityChecker = new VisibilityChecker();
                WhitelistingView.this.postDelayed(WhitelistingView.this.visibilityChecker, 5 * 1000);
            }
        }
    }
}
