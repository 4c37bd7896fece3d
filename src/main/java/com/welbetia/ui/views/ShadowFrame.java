package com.welbetia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zennonix.app.R;

/**
 * A card-like frame with a drop shadow whose content is a layout chosen later (setViewStub), so
 * a screen can show the empty frame until its data is there. Subclasses set their content up in
 * initViews or bindViews, which the constructors call.
 */
public class ShadowFrame extends FrameLayout {

    public ShadowFrame(Context context) {
        super(context);
        initViews(context);
    }

    public ShadowFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ShadowFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    protected void initViews(Context context) {
        setBackgroundResource(R.drawable.shadow_frame_background);
        bindViews(context);
    }

    protected void bindViews(Context context) {
    }

    /**
     * Replaces the frame's content with the layout.
     */
    public void setViewStub(int layoutResId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
    }
}
