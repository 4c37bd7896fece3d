/*
 * Builds a bottom navigation bar: it inflates the layout from Navigation.setNavigationLayout,
 * gives each child item a logical position and sends item clicks to an OnMenuSelectedListener. A
 * click deselects every sibling, selects the tapped item and reports that item's position.
 * currentPosition tracks the last reported value and survives state save and restore through a
 * Bundle. setCurrentItem simulates a click, so it takes the same path as a tap.
 */
package com.welbetia.bali.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zennonix.app.R;
import com.welbetia.util.UiUtils;

import id.delta.utils.main.Navigation;

public class BottomNavigationView extends FrameLayout {

    private ViewGroup itemContainer;
    private OnMenuSelectedListener onMenuSelectedListener;
    /**
     * Last position reported to the listener; it stays 0 until a click occurs with a listener set.
     */
    public int currentPosition = 0;
    public int[] positionOrder = new int[5];

    public BottomNavigationView(Context context) {
        this(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Item positions are assigned in reverse order when the layout is mirrored.
        if (UiUtils.isRtl()) {
            positionOrder = new int[]{4, 3, 2, 1, 0};
        } else {
            positionOrder = new int[]{0, 1, 2, 3, 4};
        }
        // initViews must run after positionOrder is chosen, since it reads it; itemClickListener
        // is already set because field initializers run before the constructor body.
        initViews();
    }

    public void setOnMenuSelected(OnMenuSelectedListener listener) {
        onMenuSelectedListener = listener;
    }

    public final BottomNavigationItemView getItemView(int position) {
        return (BottomNavigationItemView) itemContainer.getChildAt(position);
    }

    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public final void onClick(View view) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setSelected(false);
                }
            }
            view.setSelected(true);
            // The logical position is reported, not the child index: in RTL the first child
            // reports 4.
            int pos = ((BottomNavigationItemView) view).getPosition();
            if (onMenuSelectedListener != null) {
                onMenuSelectedListener.onItemSelected(pos);
                // currentPosition changes only when a listener is registered.
                currentPosition = pos;
            }
        }
    };

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(Navigation.setNavigationLayout(), this);
        itemContainer = (ViewGroup) findViewById(R.id.bottom_navigation_item_container);
        // Every child must be a BottomNavigationItemView, and there can be at most five, since
        // positionOrder has five entries; in RTL child 0 gets position 4 and child 2 keeps 2.
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            ((BottomNavigationItemView) itemContainer.getChildAt(i)).setPosition(positionOrder[i]);
            itemContainer.getChildAt(i).setOnClickListener(itemClickListener);
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentItem(int position) {
        // Takes a child index, not a logical position, and runs the listener and currentPosition
        // update just like a tap.
        itemContainer.getChildAt(position).callOnClick();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle ss = new Bundle();
        ss.putInt("BOTTOMNAVIGATIONVIEW_LAST_PAGE", currentPosition);
        ss.putParcelable("BOTTOMNAVIGATIONVIEW_LAST_PARCEL", superState);

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A non-Bundle state goes straight to the superclass; a Bundle is unpacked into
        // currentPosition and the wrapped superclass state.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        currentPosition = bundle.getInt("BOTTOMNAVIGATIONVIEW_LAST_PAGE");
        super.onRestoreInstanceState(bundle.getParcelable("BOTTOMNAVIGATIONVIEW_LAST_PARCEL"));
    }

    interface OnMenuSelectedListener {
        void onItemSelected(int position);
    }
}
