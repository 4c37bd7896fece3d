package com.welbetia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zennonix.app.R;
import com.welbetia.util.ObservableValue;

/**
 * The bar over a chat with someone who is not a contact yet: its text, "add" and "block". Its
 * height is observable, so that the message list can keep its first bubbles below the bar.
 */
public class PhoneContactAddOrBlock extends LinearLayout {

    /** The bar's height in pixels; 0 while it is not shown. */
    public final ObservableValue<Integer> heightValue = new ObservableValue<Integer>(0);

    public PhoneContactAddOrBlock(Context context) {
        this(context, null);
    }

    public PhoneContactAddOrBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_phone_contact_add_block, this, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getVisibility() == View.VISIBLE) {
            heightValue.set(h);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        heightValue.set(visibility == View.VISIBLE ? getHeight() : 0);
    }
}
