/*
 * Lays out a message view (first child) and a date view (last child) side by side when both fit
 * the width and stacked otherwise, sizing the message so the row is at least as wide as the widest
 * sibling in the parent. onAttachedToWindow caches the children, the date's margins and the parent
 * and pre-measures the siblings, so onMeasure must not run before attachment. onMeasure measures
 * twice: first at natural width, then again after resizing the message.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class BBMMessageAndDateLayout extends LinearLayout {
    private View firstChild;
    private View lastChild;
    private ViewGroup parentLayout;
    private int startMargin;
    private int endMargin;

    public BBMMessageAndDateLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BBMMessageAndDateLayout(final Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        firstChild = this.getChildAt(0);
        lastChild = this.getChildAt(this.getChildCount() - 1);

        // The last child's layout params must be MarginLayoutParams, or this cast throws.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) lastChild.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            startMargin = lp.getMarginStart();
            endMargin = lp.getMarginEnd();
        } else {
            startMargin = lp.leftMargin;
            endMargin = lp.rightMargin;
        }
        parentLayout = (ViewGroup) getParent();

        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            final View v = parentLayout.getChildAt(i);
            if (v.getId() != this.getId()) {
                // Siblings get an unconstrained measure here so their widths are known when
                // onMeasure compares against them. A sibling with the same id as this view is
                // skipped, and that includes View.NO_ID when neither has one.
                v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // Orientation and the message's width are reset each time so the first pass sees its
        // natural wrap_content width, not the width set by the previous measure.
        this.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams param = firstChild.getLayoutParams();
        param.width = LayoutParams.WRAP_CONTENT;
        firstChild.setLayoutParams(param);

        // First pass
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Widest sibling in the parent
        int parentLeftRightPadding = getMaxWidthFromParentChildren();

        int messageColumnWidth = firstChild.getMeasuredWidth();
        int dateColumnWidth = lastChild.getMeasuredWidth();
        int paddings = this.getPaddingLeft() + this.getPaddingRight();
        int datePlusMargins = dateColumnWidth + startMargin + endMargin;
        int totalRequired = datePlusMargins + messageColumnWidth + paddings;

        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Example: message 200, date 60, margins 8 and 8, and paddings 10 and 10 give
        // totalRequired 296. With 400 available and a widest sibling of 250, the row is horizontal
        // with width 296, and the message width is 296 - 96 = 200. With only 280 available, it
        // stacks: width is max(250, 280) = 280 and the message width is 260.
        if (totalRequired > availableWidth) {
            //calculate available size of view
            final int newMeasureSpec = Math.max(parentLeftRightPadding, availableWidth);
            setOrientationAndWidth(LinearLayout.VERTICAL, newMeasureSpec, paddings);
        } else {
            final int newMeasureSpec = Math.max(parentLeftRightPadding, Math.min(totalRequired, availableWidth));
            setOrientationAndWidth(LinearLayout.HORIZONTAL, newMeasureSpec, paddings + datePlusMargins);
        }

        // Second pass
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void setOrientationAndWidth(int orientation, int newWidth, int paddings) {
        int horizontalMessageWidth;
        this.setOrientation(orientation);

        //calculate available width for message view
        LayoutParams p = (LayoutParams) firstChild.getLayoutParams();
        horizontalMessageWidth = newWidth - paddings;
        p.width = horizontalMessageWidth;
        firstChild.setLayoutParams(p);
    }

    private int getMaxWidthFromParentChildren() {
        int maxWidth = 0;
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            final View v = parentLayout.getChildAt(i);
            if (v.getId() != this.getId()) {
                int measuredWidth = v.getMeasuredWidth();
                maxWidth = maxWidth < measuredWidth ? measuredWidth : maxWidth;
            }
        }
        return maxWidth;
    }
}
