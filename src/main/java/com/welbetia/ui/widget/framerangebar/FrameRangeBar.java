/*
 * Trim bar for a video range. It has a black strip at the top and bottom, a frame container
 * between them that receives every child added from outside, a RangeThumbsLayout overlay with
 * start and end thumbs, and a picker indicator on top. startValue, endValue and pickerValue are
 * integers on a 0 to maxLength scale; each becomes a fraction and then an x position through
 * RangeThumbsLayout.positionFor. Drags flow back through the ThumbListener installed by
 * setListener. onLayout reapplies all three values when the bounds change, so values set before
 * layout end up in the right place.
 */
package com.welbetia.ui.widget.framerangebar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zennonix.app.AppResources;
import com.zennonix.app.R;

public class FrameRangeBar extends RelativeLayout {
    private int activeColor;
    private int barHeight;
    private int borderThickness;
    private int endValue;
    private FrameLayout frameContainer;
    private int inactiveColor;
    private FrameRangeListener listener;
    /**
     * The top of the value scale. setMaxLength keeps it positive, so the fraction divisions below
     * never divide by zero.
     */
    private int maxLength;
    private View pickerIndicator;
    /**
     * Used only for repositioning on layout and for getPickerValue; drags never change it.
     */
    private int pickerValue;
    private int sidePadding;
    private int startValue;
    private int thumbHeight;
    private int thumbWidth;
    private RangeThumbsLayout thumbs;
    private View topBar;
    private View bottomBar;

    /**
     * Every constructor sets the same pixel defaults, with endValue starting at maxLength (100) so
     * the full range starts selected; init may then override sizes and colors.
     */
    public FrameRangeBar(Context context) {
        super(context);
        this.thumbWidth = 30;
        this.sidePadding = 0;
        this.thumbHeight = 15;
        this.borderThickness = 5;
        this.maxLength = 100;
        this.startValue = 0;
        this.pickerValue = 0;
        this.endValue = this.maxLength;
        this.barHeight = 5;
        init(null);
    }

    public FrameRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.thumbWidth = 30;
        this.sidePadding = 0;
        this.thumbHeight = 15;
        this.borderThickness = 5;
        this.maxLength = 100;
        this.startValue = 0;
        this.pickerValue = 0;
        this.endValue = this.maxLength;
        this.barHeight = 5;
        init(attrs);
    }

    public FrameRangeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.thumbWidth = 30;
        this.sidePadding = 0;
        this.thumbHeight = 15;
        this.borderThickness = 5;
        this.maxLength = 100;
        this.startValue = 0;
        this.pickerValue = 0;
        this.endValue = this.maxLength;
        this.barHeight = 5;
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FrameRangeBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.thumbWidth = 30;
        this.sidePadding = 0;
        this.thumbHeight = 15;
        this.borderThickness = 5;
        this.maxLength = 100;
        this.startValue = 0;
        this.pickerValue = 0;
        this.endValue = this.maxLength;
        this.barHeight = 5;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        this.activeColor = ContextCompat.getColor(getContext(), R.color.medium_blue);
        this.inactiveColor = ContextCompat.getColor(getContext(), R.color.framebar_color_white_80);
        this.pickerIndicator = new View(getContext());
        this.pickerIndicator.setBackgroundColor(Color.WHITE);
        ViewCompat.postInvalidateOnAnimation(this);
        // The constructor's default of 5 is always replaced here by a dimension resource; no
        // styled attribute changes it.
        this.barHeight = getResources().getDimensionPixelSize(R.dimen.video_frame_slider_black_bar_height);
        if (attrs != null) {
            // Styled attribute indexes 0 to 5 map, in order, to active color, inactive color,
            // border thickness, thumb height, thumb width and side padding; a missing attribute
            // keeps the current default.
            TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.BottomNavStyleables.FrameRangeBar, 0, 0);
            try {
                this.activeColor = a.getColor(0, this.activeColor);
                this.inactiveColor = a.getColor(1, this.inactiveColor);
                this.borderThickness = a.getDimensionPixelSize(2, this.borderThickness);
                this.thumbHeight = a.getDimensionPixelSize(3, this.thumbHeight);
                this.thumbWidth = a.getDimensionPixelSize(4, this.thumbWidth);
                this.sidePadding = a.getDimensionPixelSize(5, this.sidePadding);
                // Only a bar inflated with attributes gets the inactive color as its background.
                setBackgroundColor(this.inactiveColor);
            } finally {
                a.recycle();
            }
        }
        this.frameContainer = new FrameLayout(getContext());
        this.frameContainer.setId(R.id.frame_bar_container);
        ViewGroup.LayoutParams layoutParamsFC = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.frameContainer.setLayoutParams(layoutParamsFC);
        // The frame container is inset on each side by thumbWidth plus sidePadding; for example,
        // 30 + 0 = 30 px with the defaults.
        int halfThumb = this.thumbWidth + this.sidePadding;
        this.frameContainer.setPadding(halfThumb, 0, halfThumb, 0);
        this.thumbs = new RangeThumbsLayout(getContext(), this.thumbWidth, this.thumbHeight, this.borderThickness, this.activeColor, this.inactiveColor, this.sidePadding);
        LayoutParams layoutParamsThumbLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The thumbs span exactly the height of the frame container.
        layoutParamsThumbLayout.addRule(RelativeLayout.ALIGN_TOP, R.id.frame_bar_container);
        layoutParamsThumbLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.frame_bar_container);
        this.topBar = new View(getContext());
        this.topBar.setId(R.id.frame_bar_top_bar);
        LayoutParams layoutParamsTop = new LayoutParams(LayoutParams.MATCH_PARENT, this.barHeight);
        this.topBar.setBackgroundColor(Color.BLACK);
        layoutParamsTop.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.bottomBar = new View(getContext());
        this.bottomBar.setId(R.id.frame_bar_bottom_bar);
        LayoutParams layoutParamsBottom = new LayoutParams(LayoutParams.MATCH_PARENT, this.barHeight);
        this.bottomBar.setBackgroundColor(Color.BLACK);
        layoutParamsBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Height 0 is only a placeholder: the two alignment rules stretch the picker to the height
        // of the frame container.
        LayoutParams layoutParamsPicker = new LayoutParams(getResources().getDimensionPixelOffset(R.dimen.send_video_framerangebar_picker_width), 0);
        layoutParamsPicker.addRule(RelativeLayout.ALIGN_TOP, R.id.frame_bar_container);
        layoutParamsPicker.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.frame_bar_container);
        LayoutParams frameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The frames sit between the two black bars.
        frameParams.addRule(RelativeLayout.BELOW, this.topBar.getId());
        frameParams.addRule(RelativeLayout.ABOVE, this.bottomBar.getId());
        // Children are added in drawing order: bars and frames first, then the thumb overlay, then
        // the picker, which therefore draws above the thumbs.
        addView(this.topBar, layoutParamsTop);
        addView(this.frameContainer, frameParams);
        addView(this.thumbs, layoutParamsThumbLayout);
        addView(this.bottomBar, layoutParamsBottom);
        addView(this.pickerIndicator, layoutParamsPicker);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Thumb positions depend on the measured width, so the stored values are reapplied when
        // the bounds change; this also fires the listener's start and end callbacks.
        if (changed) {
            setStartThumbValue(this.startValue);
            setEndThumbValue(this.endValue);
            positionPicker(this.pickerValue);
        }
    }

    // Children other than the bar's own views go into the frame container
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The two-argument addView calls in init also arrive here, which is why the bar's own
        // views are recognized by identity.
        if (child == this.frameContainer || child == this.pickerIndicator || child == this.thumbs || child == this.topBar || child == this.bottomBar) {
            super.addView(child, index, params);
        } else {
            this.frameContainer.addView(child, index, params);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While enabled, the bar claims every touch the thumbs did not take, so that touch is not
        // passed on to parent views.
        return isEnabled();
    }

    public void setListener(final FrameRangeListener listener) {
        this.listener = listener;
        // Drags change startValue and endValue only through this ThumbListener. Until setListener
        // is called, dragging moves the thumbs but leaves the stored values unchanged. Passing
        // null still installs it and only skips the notification.
        this.thumbs.listener = new RangeThumbsLayout.ThumbListener() {
            @Override
            public final void onStartMoved(float value) {
                // The fraction is scaled and truncated; for example, maxLength 100 and value 0.456
                // give 45.
                FrameRangeBar.this.startValue = (int) (((float) FrameRangeBar.this.maxLength) * value);
                if (listener != null) {
                    listener.onStartChanged(FrameRangeBar.this.startValue);
                }
            }

            @Override
            public final void onEndMoved(float value) {
                FrameRangeBar.this.endValue = (int) (((float) FrameRangeBar.this.maxLength) * value);
                if (listener != null) {
                    listener.onEndChanged(FrameRangeBar.this.endValue);
                }
            }
        };
    }

    public void setPicker(int val) {
        // The picker is positioned first and the value stored after, so a later layout change puts
        // the picker back at the same value.
        positionPicker(val);
        this.pickerValue = val;
    }

    private void positionPicker(int val) {
        // The value becomes a fraction of maxLength (25 of 100 is 0.25) and then a pixel x. A
        // negative x is clamped to 0, and the indicator is centred on x by subtracting half its
        // width, rounded down by integer division.
        float targetPickerXPos = this.thumbs.positionFor(((float) val) / ((float) this.maxLength));
        if (targetPickerXPos < 0.0f) {
            targetPickerXPos = 0.0f;
        }
        this.pickerIndicator.setX(targetPickerXPos - ((float) (this.pickerIndicator.getWidth() / 2)));
    }

    public void setMaxLength(int maxLength) throws IllegalArgumentException {
        if (maxLength <= 0) {
            throw new IllegalArgumentException("length should be bigger than zero but currently " + maxLength);
        }
        // endValue jumps to the new maximum, but the thumbs do not move until a setter or a bounds
        // change reapplies the values; startValue and pickerValue are not rescaled.
        this.maxLength = maxLength;
        this.endValue = maxLength;
    }

    public int getStartValue() {
        return this.startValue;
    }

    public int getEndValue() {
        return this.endValue;
    }

    public void setEndThumbValue(int endValue) {
        // The value is stored as given. For example, endValue 50 with maxLength 100 gives fraction
        // 0.5, which positionFor turns into the middle of the track.
        this.endValue = endValue;
        RangeThumbsLayout rangeThumbsLayout = this.thumbs;
        float fraction = ((float) this.endValue) / ((float) this.maxLength);
        rangeThumbsLayout.endThumb.setPosition(rangeThumbsLayout.positionFor(fraction));
        // The listener hears programmatic changes as well as drags.
        if (this.listener != null) {
            this.listener.onEndChanged(this.endValue);
        }
        this.thumbs.invalidate();
    }

    public void setStartThumbValue(int startValue) {
        // Works like setEndThumbValue, but for the start thumb, including the listener call.
        this.startValue = startValue;
        RangeThumbsLayout rangeThumbsLayout = this.thumbs;
        float fraction = ((float) this.startValue) / ((float) this.maxLength);
        rangeThumbsLayout.startThumb.setPosition(rangeThumbsLayout.positionFor(fraction));
        if (this.listener != null) {
            this.listener.onStartChanged(this.startValue);
        }
        this.thumbs.invalidate();
    }

    public int getPickerValue() {
        return this.pickerValue;
    }
}
