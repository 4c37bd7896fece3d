package com.welbetia.ui;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An inline image (an emoticon) standing in the text for its code.
 */
public class InlineImageSpan extends ImageSpan {

    public InlineImageSpan(Drawable drawable, String code) {
        super(drawable, code, ImageSpan.ALIGN_BOTTOM);
    }
}
