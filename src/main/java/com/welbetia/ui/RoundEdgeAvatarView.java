/*
 * Avatar view that clips its drawing through a CornerHelper, whose radius is set from attributes
 * or setCorners.
 */
package com.welbetia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class RoundEdgeAvatarView extends AvatarView {

    private final CornerHelper cornerHelper = new CornerHelper();

    public RoundEdgeAvatarView(Context context) {
        this(context, null);
    }

    public RoundEdgeAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundEdgeAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.cornerHelper.init(context, attrs, defStyleAttr, 0);
        // Makes sure onDraw runs, so the clip is applied.
        setWillNotDraw(false);
    }

    public void setCorners(int radius) {
        this.cornerHelper.setCornerRadius(radius);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Clipping happens before super draws, using the current size, so the avatar is drawn
        // inside the clip.
        this.cornerHelper.clipCanvas(canvas, getWidth(), getHeight());
        super.onDraw(canvas);
    }
}
