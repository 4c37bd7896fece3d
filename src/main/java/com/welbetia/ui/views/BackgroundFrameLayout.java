/*
 * Draws its own background so that a bitmap is scaled to the full window width and centered in the
 * space below the view's top edge, the action bar and an input panel. A color background instead
 * fills the view and can be clipped short at the bottom. getRealHeight combines the view's screen
 * position with getActionBarHeight and getEmoticonInputPanelHeight, and onDraw uses it with
 * getRealWidth to size the bitmap. getNavigationHeight is a separate query over platform resources
 * and the device's key configuration.
 */
package com.welbetia.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.zennonix.app.R;

public final class BackgroundFrameLayout extends FrameLayout {
    // Space at the bottom that a color background leaves uncovered; never set here, so it stays 0
    private int bottomInset;

    public BackgroundFrameLayout(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; clearing the will-not-draw flag lets the custom
        // background drawing below run.
        setWillNotDraw(false);
    }

    public BackgroundFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        setWillNotDraw(false);
    }

    public BackgroundFrameLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public final int getEmoticonInputPanelHeight() {
        int height;
        // Only an Activity context can look up the input rows; any other context gives 0.
        Context context = getContext();
        if (context instanceof Activity) {
            View _inputRow = ((Activity) context).findViewById(R.id.input_row);
            View _extendedRow = ((Activity) context).findViewById(R.id.extended_row);
            // The panel counts only when both rows are shown;
            // otherwise the result is 0.
            if (_inputRow.getVisibility() != View.VISIBLE || _extendedRow.getVisibility() != View.VISIBLE) {
                return 0;
            }
            // These are measured heights, so the sum is meaningful only after a measure pass has
            // run on both rows.
            height = _inputRow.getMeasuredHeight() + _extendedRow.getMeasuredHeight();
        } else {
            height = 0;
        }
        return height;
    }

    public final int getActionBarHeight() {
        Context _context = getContext();
        // Only an AppCompatActivity context whose action bar is non-null and whose
        // isHideOnContentScrollEnabled() is false contributes a height.
        // Every other case gives 0.
        if (_context instanceof android.support.v7.app.AppCompatActivity) {
            android.support.v7.app.ActionBar _actionBar = ((android.support.v7.app.AppCompatActivity) _context).getDelegate().getSupportActionBar();
            if (_actionBar != null && !_actionBar.isHideOnContentScrollEnabled()) {
                return _actionBar.getHeight();
            }
        }
        return 0;
    }

    public final int getRealHeight() {
        // Height runs from the view's top on screen to the bottom of the root view, less the
        // action bar and the input panel. For example, a root of 1920, a top at 72, an action bar
        // of 112 and no panel give 1920 - 72 - 112 - 0 = 1736.
        View rootView = getRootView();
        int[] iArr = new int[2];
        getLocationOnScreen(iArr);
        int emoticonHeight = getEmoticonInputPanelHeight();
        int actionbarHeight = getActionBarHeight();
        return (rootView.getHeight() - iArr[1]) - actionbarHeight - emoticonHeight;
    }

    public final int getRealWidth() {
        // Uses the root view's width, the full window width, rather than this view's own width.
        return getRootView().getWidth();
    }

    public final int getNavigationHeight() {
        int height = 0;
        Context context = getContext();
        Resources resources = context.getResources();
        // Looks up the platform's navigation bar dimension by name; an id of 0 means the platform
        // has none, and the result stays 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // A height is reported only when the device has neither a permanent menu key nor a
        // hardware back key; any failure reading the dimension also leaves 0.
        if (resourceId > 0 && !hasMenuKey && !hasBackKey) {
            try {
                height = resources.getDimensionPixelSize(resourceId);
            } catch (Exception e) {
            }
        }
        return height;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        Drawable background = getBackground();
        if (background != null) {
            if (background instanceof ColorDrawable) {
                // The background is bounded to the whole view, but the clip cuts off the last
                // bottomInset pixels; save and restore are paired so the clip does not leak into
                // later drawing.
                if (this.bottomInset != 0) {
                    canvas.save();
                    canvas.clipRect(0, 0, getMeasuredWidth(), getMeasuredHeight() - this.bottomInset);
                }
                background.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                background.draw(canvas);
                if (this.bottomInset != 0) {
                    canvas.restore();
                    return;
                }
                return;
            } else if (background instanceof BitmapDrawable) {
                // Scale the bitmap to the full width and center it
                int realHeight = Math.max(getRealHeight(), getMeasuredHeight());
                int realWidth = Math.max(getRealWidth(), getMeasuredWidth());
                // For example, realWidth 1080 and a 540 x 960 bitmap give a ratio of 2.0, so the
                // bounds are 1080 x 1920. With realHeight 1736, top = max((1736 - 1920) / 2, 0) =
                // 0, so a bitmap taller than the space is pinned to the top and runs past the
                // bottom rather than being cut evenly.
                float ratio = ((float) realWidth) / ((float) background.getIntrinsicWidth());
                ((BitmapDrawable) background).getIntrinsicHeight();
                int width = (int) Math.ceil((double) (((float) ((BitmapDrawable) background).getIntrinsicWidth()) * ratio));
                int height = (int) Math.ceil((double) (((float) ((BitmapDrawable) background).getIntrinsicHeight()) * ratio));
                int left = Math.max((realWidth - width) / 2, 0);
                int top = Math.max((realHeight - height) / 2, 0);
                int right = left + width;
                int bottom = top + height;
                background.setBounds(left, top, right, bottom);
                background.draw(canvas);
                if (this.bottomInset != 0) {
                    canvas.restore();
                    return;
                }
                return;
            } else {
                // Drawables of any other type are not drawn here.
                return;
            }
        }
        // Reached only when there is no background.
        super.onDraw(canvas);
    }
}
