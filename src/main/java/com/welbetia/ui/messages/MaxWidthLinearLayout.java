package com.welbetia.ui.messages;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zennonix.app.AppResources;

//custom linear layout for message bubbles that allows a max width to be set. It won't go above this width or expand past the measured width
public class MaxWidthLinearLayout extends LinearLayout {

    private int maxWidth;

    /**
     * Created from code, maxWidth stays 0 and the layout measures like a plain LinearLayout.
     */
    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, AppResources.BottomNavStyleables.MaxWidthLinearLayout);
        // Get the max width attribute. If not found, use the current value
        int maxWidth = styledAttrs.getDimensionPixelSize(0, this.maxWidth);
        // Only override the current value if a positive width was found.
        if (maxWidth > 0) {
            this.maxWidth = maxWidth;
        }
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Only a positive limit below the offered width narrows the spec, and the parent's mode is
        // kept. Example: 300px offered with maxWidth 200px is measured as 200px.
        if (maxWidth < width && maxWidth > 0) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
