package com.welbetia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.AppResources;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;

/**
 * A segmented control view to display two options in a single click-able view.
 * 
 */
public class SegmentedControl extends RelativeLayout {

    /**
     * Callback interface for the option selected to pass the event onto the
     * listening View to take additional actions.
     */
    public interface OptionSelectedListener {

        /**
         * Invoked when the option number displayed by the SegmentedControl
         * View is selected.
         * 
         * @param optionNumber
         *            The number of the option selected.
         */
        public void onOptionSelected(int optionNumber);

    }

    /**
     * The number of the currently selected option.
     */
    private int selectedOption = 0;

    /**
     * The left half of the button.
     */
    private LinearLayout leftOption;

    /**
     * The right half of the button.
     */
    private LinearLayout rightOption;

    /**
     * The listener for the option selected clicks.
     */
    private OptionSelectedListener listener = null;

    /**
     * Creates a new SegmentedControl.
     * 
     * @param context
     *            The application context.
     */
    public SegmentedControl(Context context, AttributeSet attrs, int defStyle) {

        // All constructors end here. leftOption and rightOption are bound here after inflation.
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.view_segmented_control, this, true);
        TextView leftText = (TextView) findViewById(R.id.optionLeftText);
        TextView rightText = (TextView) findViewById(R.id.optionRightText);
        leftOption = (LinearLayout) findViewById(R.id.optionLeft);
        leftOption.setOnClickListener(this.optionClickListener);
        rightOption = (LinearLayout) findViewById(R.id.optionRight);
        rightOption.setOnClickListener(this.optionClickListener);

        /** Set the text from the style definition. */
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AppResources.styleable.SegmentedControl, defStyle, 0);
        // Index 0 is the left label and index 1 the right; a missing value gives null text. The
        // array is recycled even if setText throws.
        try {
            leftText.setText(ta.getString(0));
            rightText.setText(ta.getString(1));
        } finally {
            ta.recycle();
        }

        final int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.segmented_control_horizontal_padding);
        final int verticalPadding = getResources().getDimensionPixelSize(R.dimen.segmented_control_vertical_padding);
        // Applied after super, so this replaces any padding set in XML.
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    /**
     * Shared by both halves; clicks on any other view are ignored.
     */
    private final OnClickListener optionClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == leftOption) {
                UiLogger.logGestureEvent("Left option clicked", SegmentedControl.class);
                selectOption(0);
            } else if (v == rightOption) {
                UiLogger.logGestureEvent("Right option clicked", SegmentedControl.class);
                selectOption(1);
            }
        }
    };

    /**
     * Creates a new SegmentedControl.
     * 
     * @param context
     *            The application context.
     * @param attrs
     *            Additional attributes for this control.
     */
    public SegmentedControl(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    /**
     * Creates a new SegmentedControl.
     * 
     * @param context
     *            The application context.
     */
    public SegmentedControl(Context context) {

        this(context, null);
    }

    /**
     * Called after this View is inflated from its layout resource file.
     */
    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        // Runs during inflation, before any caller can set a listener, so this first selection is
        // not reported.
        selectOption(0);
    }

    /**
     * Selects an option in this View.
     * 
     * @param optionNumber
     *            The option to select.
     */
    public void selectOption(int optionNumber) {

        // selectOption needs the halves bound by the constructor. Both are cleared first so at
        // most one stays activated. Any number except 0 or 1 leaves both off, but is still stored
        // and reported.
        this.leftOption.setActivated(false);
        this.rightOption.setActivated(false);

        this.selectedOption = optionNumber;

        switch (optionNumber) {
        case 0:
            this.leftOption.setActivated(true);
            break;
        case 1:
            this.rightOption.setActivated(true);
            break;
        }

        if (this.listener != null) {
            // Called even when the same option was already selected.
            this.listener.onOptionSelected(optionNumber);
        }
    }

    /**
     * Gets the currently selected option.
     * 
     * @return The number of the currently selected option.
     */
    public int getSelectedOption() {

        return this.selectedOption;
    }

    /**
     * Sets the OptionSelectedListener for this View.
     * 
     * @param listener
     *            The OptionSelectedListener for this View.
     */
    public void setOnOptionSelectedListener(OptionSelectedListener listener) {

        this.listener = listener;
    }

}
