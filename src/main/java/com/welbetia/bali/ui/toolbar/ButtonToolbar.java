package com.welbetia.bali.ui.toolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * Toolbar with a title between a negative (cancel) button and a positive (done) button. The
 * display option chooses which of the two buttons show; with a back option the negative action
 * is left to the navigation (back) button that the activity sets up.
 */
public class ButtonToolbar extends Toolbar {

    public enum DisplayOption {
        /** Negative and positive button. */
        DISPLAY_OPTION_DEFAULT,
        /** Neither button: only the navigation (back) button. */
        DISPLAY_OPTION_BACK_ONLY,
        /** The navigation (back) button and the positive button. */
        DISPLAY_OPTION_BACK_DONE,
        /** Negative and positive button, as the cancel and done marks. */
        DISPLAY_OPTION_CANCEL_DONE
    }

    private final TextView titleView;
    private final TextView negativeButton;
    private final TextView positiveButton;
    private DisplayOption displayOption = DisplayOption.DISPLAY_OPTION_DEFAULT;
    private View.OnClickListener negativeListener;

    public ButtonToolbar(Context context) {
        this(context, null);
    }

    public ButtonToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public ButtonToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_button_toolbar, this, true);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        negativeButton = (TextView) findViewById(R.id.toolbar_cancel_button);
        positiveButton = (TextView) findViewById(R.id.toolbar_done_button);
        applyDisplayOption();
    }

    /**
     * Shows the title in the toolbar's own title view (the action bar's title stays as it is).
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleGravity(int gravity) {
        titleView.setGravity(gravity);
    }

    /** Size in sp. */
    public void setTitleFontSize(float size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /** A {@link android.graphics.Typeface} style such as BOLD. */
    public void setTitleTextStyle(int style) {
        titleView.setTypeface(titleView.getTypeface(), style);
    }

    public void setPositiveButtonLabel(String label) {
        positiveButton.setText(label);
    }

    public void setNegativeButtonLabel(String label) {
        negativeButton.setText(label);
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        positiveButton.setEnabled(enabled);
    }

    public void setPositiveButtonOnClickListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeButtonOnClickListener(View.OnClickListener listener) {
        negativeListener = listener;
        negativeButton.setOnClickListener(listener);
    }

    public View.OnClickListener getNegativeButtonOnClickListener() {
        return negativeListener;
    }

    public void setDisplayOption(DisplayOption option) {
        displayOption = option;
        applyDisplayOption();
    }

    public DisplayOption getDisplayOption() {
        return displayOption;
    }

    private void applyDisplayOption() {
        final boolean back = displayOption == DisplayOption.DISPLAY_OPTION_BACK_ONLY
                || displayOption == DisplayOption.DISPLAY_OPTION_BACK_DONE;
        negativeButton.setVisibility(back ? GONE : VISIBLE);
        positiveButton.setVisibility(displayOption == DisplayOption.DISPLAY_OPTION_BACK_ONLY ? GONE : VISIBLE);
    }
}
