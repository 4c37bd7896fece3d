package com.welbetia.thirdparty.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The app's copy of the platform view flipper: shows one of its children at a time (for instance
 * the send or the voice note button of the input panel), with the in and out animations set on it.
 */
public class BbmViewFlipper extends ViewFlipper {
    public BbmViewFlipper(Context context) {
        super(context);
    }

    public BbmViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
