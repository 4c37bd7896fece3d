package com.welbetia.messages.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * BBMAutoResizeFirstChildViewLayout provides a LinearLayout that makes sure that the first child of a linear layout
 * resizes to fit the width left by the last child, while leaving the other children in terms of size intact.
 */
public class BBMAutoResizeFirstChildViewLayout extends LinearLayout {

    private View firstChild;
    private View lastChild;

    public BBMAutoResizeFirstChildViewLayout(Context context){
        super(context);
    }

    public BBMAutoResizeFirstChildViewLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Children are read once on attach, so at least one child must exist by then. With a
        // single child, firstChild and lastChild are the same view.
        firstChild = getChildAt(0);
        //If the view has more than one child then this will be the last child
        lastChild = getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Relies on onAttachedToWindow having set firstChild and lastChild before the first
        // measure.
        LinearLayout.LayoutParams firstChildLayoutParams = (LayoutParams) firstChild.getLayoutParams();
        //temporarily set the first child's width as 0 so it takes no space while the last
        // child is measured
        firstChildLayoutParams.width = 0;
        firstChild.setLayoutParams(firstChildLayoutParams);
        //do the first measure pass so that the last child's width can be known
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // give the first child the remaining width
        final int allocatedWidth = MeasureSpec.getSize(widthMeasureSpec) - lastChild.getMeasuredWidth();
        firstChildLayoutParams.width = allocatedWidth;
        firstChild.setLayoutParams(firstChildLayoutParams);
        //run the measure pass again to update the rest of views in the hierarchy
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
