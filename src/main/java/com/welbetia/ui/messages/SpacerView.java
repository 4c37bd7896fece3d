package com.welbetia.ui.messages;

import android.content.Context;
import android.view.View;

/**
 * An empty row of a fixed height (in dp) that fills the full width; it draws nothing.
 */
public final class SpacerView extends View {
    private final int heightPx;

    public SpacerView(Context context, int heightDp) {
        super(context);
        this.heightPx = Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), this.heightPx);
    }
}
