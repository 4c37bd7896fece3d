package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennonix.app.R;

import id.delta.ui.primary.PrimaryToolbar;

/**
 * Header view with a title, a positive button and a progress bar. The button
 * can have its label and click action changed at runtime.
 */
public class HeaderButtonProgressActionBar extends PrimaryToolbar {

    /**
     * Holder for the save/OK button.
     */
    private TextView positiveButton;

    /**
     * Holder for the title.
     */
    private TextView titleView;

    /**
     * Progress bar shown instead of {@link #positiveButton} while saving.
     */
    private ProgressBar progressBar;

    /**
     * Reference saved for the negative click listener
     */
    private View.OnClickListener negativeListener;

    /**
     * Constructor
     *
     * @param context
     *            The context.
     */
    public HeaderButtonProgressActionBar(Context context) {
        // Child views are not available yet; the fields stay null until onFinishInflate runs.
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     *            The context.
     * @param attrs
     *            The attribute set.
     */
    public HeaderButtonProgressActionBar(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context
     *            The context.
     * @param attrs
     *            The attribute set.
     * @param defStyle
     *            The default style attribute.
     */
    public HeaderButtonProgressActionBar(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only once inflation is complete. Before that all three fields are
        // null, which is why the setters below check for null and do nothing.
        positiveButton =
                (TextView) findViewById(R.id.header_action_bar_positive_button);
        titleView = (TextView) findViewById(R.id.header_action_bar_title);
        progressBar = (ProgressBar) findViewById(R.id.save_progress);
    }

    /**
     * Sets the label text for the title view.
     *
     * @param titleText
     *            The text to be used as the title.
     */
    public void setTitle(final String titleText) {
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * The value goes to TextView.setText(int), so it has to be a string resource id and not
     * literal text.
     */
    @Override
    public void setTitle(int fooId) {
        if (titleView != null) {
            titleView.setText(fooId);
        }
    }

    /**
     * Sets the label text for the positive button.
     *
     * @param label
     *            The text to be used in the positive button.
     */
    public void setPositiveButtonLabel(final String label) {
        if (positiveButton != null) {
            positiveButton.setText(label);
        }
    }

    /**
     * Enables/disables the positive button.
     *
     * @param enabled
     *            {@code true} to enable, {@code false} to disable.
     */
    public void setPositiveButtonEnabled(final boolean enabled) {
        if (positiveButton != null) {
            positiveButton.setEnabled(enabled);
        }
    }

    /**
     * Sets the click listener for the negative action.
     *
     * @param listener
     *            The listener to be notified.
     */
    public void setNegativeButtonOnClickListener(
            final View.OnClickListener listener) {
        // Only stored; callers retrieve it via getNegativeListener()
        negativeListener = listener;
    }

    /**
     * Gets the OnClickListener for the negative button
     *
     * @return the OnClickListener for the negative button
     */
    public final View.OnClickListener getNegativeListener() {
        // This is null until setNegativeButtonOnClickListener is called. The class never attaches
        // it to any view itself.
        return negativeListener;
    }

    /**
     * Sets the click listener when OK/SAVE button is pressed.
     *
     * @param listener
     *            The listener to be notified.
     */
    public void setPositiveButtonOnClickListener(
            final View.OnClickListener listener) {
        // Passing null removes the current listener. Before inflation the call is dropped and is
        // not replayed later.
        if (positiveButton != null) {
            positiveButton.setOnClickListener(listener);
        }
    }

    /**
     * Shows/hides the button and progress bar.
     *
     * @param active
     *            <code>true</code> if the header is in save/progress mode,
     *            {@code false} if it is displaying the positive button.
     */
    public final void setProgressMode(final boolean active) {
        // The button and the progress bar are never visible together. GONE takes the hidden one
        // out of layout, so the visible one gets its space rather than leaving a gap.
        if (positiveButton != null) {
            positiveButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

}
