package com.welbetia.ui.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zennonix.app.R;

/**
 * Implements the {@link android.widget.PopupWindow} as a fullscreen transparent pop
 * up with dismissal on click anywhere on the window.
 */
public class TipPopupWindow extends PopupWindow {
    /**
     * Attaches a touch handler to the given {@code dismissOnTouch} view so that it dismisses the
     * pop up view from the screen when the user taps anywhere on the window.
     *
     * @param dismissOnTouch A view that when touched will cause the pop up window to be dismissed from the screen.
     */
    public final void attachTouchDismiss(View dismissOnTouch) {
        // A tap dismisses the pop up. Scrolls, flings and long presses do not.
        final GestureDetector detector = new GestureDetector(dismissOnTouch.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here claims the gesture. Without it, the touch listener returns
                // false on ACTION_DOWN, the view gets no later events, and onSingleTapUp never
                // fires.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // We do nothing for show press.
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                dismiss();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // We do nothing for long press.
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        // In order for the pop up window to detect touches, set an onTouchListener
        // on the content view of the pop up.
        dismissOnTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Whatever the detector consumes is consumed by the content view.
                return detector.onTouchEvent(event);
            }
        });

        // Set up the pop up window as a fullscreen transparent view we can touch anywhere
        // to dismiss.
        setBackgroundDrawable(new BitmapDrawable((Resources) null, (Bitmap) null));
        // This method sets the content and size, so it must run before showAt(). Otherwise there
        // is nothing to show.
        setContentView(dismissOnTouch);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable, so the pop up takes key input such as back while shown.
        setFocusable(true);
        setAnimationStyle(R.style.TechTipAnimation);
    }

    /**
     * Attempts to show the pop up at the given anchor view.
     *
     * @param anchorView A view to anchor the pop up to.
     *
     * @return True if the pop up was at least attempted to be shown; false if the given anchor view was invalid.
     */
    public final boolean showAt(final View anchorView) {
        // A null anchor, or one whose window is GONE, returns false without calling
        // showAtLocation.
        if (anchorView == null || anchorView.getWindowVisibility() == View.GONE) {
            // Do not attempt to show the view if the anchor is out of the window.
            return false;
        }

        // With NO_GRAVITY and a 0,0 offset, the window's origin is the top-left corner.
        // MATCH_PARENT size then lets it cover the whole window.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        return true;
    }

}
