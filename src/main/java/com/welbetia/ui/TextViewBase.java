/*
 * An AppCompat text view that adds only the three standard view constructors, each passing its
 * arguments straight to the superclass.
 */
package com.welbetia.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The text view the app's text views build on.
 */
public class TextViewBase extends AppCompatTextView {

    public TextViewBase(Context context) {
        super(context);
    }

    public TextViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
