package com.welbetia.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * The root layout of a screen with an emoticon input panel. It works out the soft keyboard's
 * height from how much it shrinks (less a deduction for bars outside it) and tells the panel, so
 * the panel's lower pane can take the keyboard's place; and it reports touches on its content
 * (the message list) to a root touch listener.
 */
public class EmoticonPanelViewLayout extends LinearLayout {

    /** The input panel that follows the keyboard. */
    public interface PanelListener {
        void onKeyboardHeightChanged(int height);

        void onKeyboardHidden();
    }

    /**
     * Hears touches on the screen's content. A press and its release (or cancel) are always
     * reported; a tap is also reported as a tap on the list when it fell on the listened view,
     * and as a dismiss request while the keyboard is up.
     */
    public abstract static class RootTouchListener {
        final View view;

        public RootTouchListener(View view) {
            this.view = view;
        }

        public void onRootPress() {
        }

        public void onRootRelease() {
        }

        public void onRootTouchReleased() {
        }

        public void onRootTouchCancelled() {
        }

        public void onRootTapped() {
        }

        public void onListTapped() {
        }

        public void onRootDismiss() {
        }

        public void onRootDismissRequested() {
        }
    }

    /** The layout must shrink by more than this share of its full height to count as a keyboard. */
    static final float KEYBOARD_MIN_SHARE = 0.15f;

    private PanelListener panel;
    private RootTouchListener rootTouchListener;
    private int viewHeightDeduction;
    private int fullHeight;
    private boolean keyboardShown;
    private float downX;
    private float downY;
    private boolean tapCandidate;

    public EmoticonPanelViewLayout(Context context) {
        super(context);
    }

    public EmoticonPanelViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoticonPanelViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmoticonInputPanel(PanelListener panel) {
        this.panel = panel;
    }

    public void setOnRootTouchListener(RootTouchListener listener) {
        this.rootTouchListener = listener;
    }

    /** Height of bars outside this layout that the keyboard's height must not include. */
    public void setViewHeightDeduction(int deduction) {
        this.viewHeightDeduction = deduction;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width is a new orientation: the full height starts over.
        if (w != oldw || h > fullHeight) {
            fullHeight = h;
        }
        final int shrink = fullHeight - h - viewHeightDeduction;
        if (fullHeight > 0 && shrink > fullHeight * KEYBOARD_MIN_SHARE) {
            keyboardShown = true;
            if (panel != null) {
                panel.onKeyboardHeightChanged(shrink);
            }
        } else if (keyboardShown) {
            keyboardShown = false;
            if (panel != null) {
                panel.onKeyboardHidden();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final RootTouchListener listener = rootTouchListener;
        if (listener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    tapCandidate = true;
                    listener.onRootPress();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                        tapCandidate = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onRootRelease();
                    listener.onRootTouchReleased();
                    if (tapCandidate) {
                        onTap(listener, event);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    listener.onRootRelease();
                    listener.onRootTouchCancelled();
                    break;
                default:
                    break;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    private void onTap(RootTouchListener listener, MotionEvent event) {
        listener.onRootTapped();
        if (listener.view != null) {
            final Rect bounds = new Rect();
            listener.view.getHitRect(bounds);
            if (bounds.contains((int) event.getX(), (int) event.getY())) {
                listener.onListTapped();
            }
        }
        if (keyboardShown) {
            listener.onRootDismiss();
            listener.onRootDismissRequested();
        }
    }
}
