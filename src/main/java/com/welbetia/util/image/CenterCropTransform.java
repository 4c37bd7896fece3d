package com.welbetia.util.image;

import android.content.Context;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;

/**
 * Glide's center crop under the name the picture holders give it: the picture fills the view and
 * what overflows is cut off evenly.
 */
public class CenterCropTransform extends CenterCrop {

    public CenterCropTransform(Context context) {
        super(context);
    }
}
