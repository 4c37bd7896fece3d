package com.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the request to crop a picture: the intent that opens the crop screen
 * (com.cropimage.CropImage) with the picture and how to crop it; the screen answers with the
 * cropped file's path ("path"), and the picture itself ("data") when returnData.
 */
public class CropImageBuilder {

    /** The crop screen. */
    public static final String CROP_SCREEN = "com.cropimage.CropImage";

    public Uri sourceUri;
    /** Where the cropped picture is written; the source when null. */
    public Uri outputUri;
    public boolean circleCrop;
    public boolean fixedAspect = true;
    public boolean freeAspect;
    public boolean returnData;
    public boolean allowRotate = true;
    public boolean scale;
    public boolean showProgress = true;
    public boolean outputPng;
    /** The largest the cropped file may be, in bytes; 0 for no limit. */
    public int maxFileSize;

    public CropImageBuilder(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public CropImageBuilder(Uri sourceUri, byte unused) {
        this(sourceUri);
    }

    /** The intent that opens the crop screen for this request. */
    public Intent buildIntent(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, CROP_SCREEN);
        intent.setData(sourceUri);
        intent.putExtra("output", outputUri != null ? outputUri : sourceUri);
        intent.putExtra("circleCrop", circleCrop);
        intent.putExtra("fixedAspect", fixedAspect && !freeAspect);
        intent.putExtra("return-data", returnData);
        intent.putExtra("allowRotate", allowRotate);
        intent.putExtra("scale", scale);
        intent.putExtra("showProgress", showProgress);
        intent.putExtra("outputFormat", outputPng ? "PNG" : "JPEG");
        intent.putExtra("maxFileSize", maxFileSize);
        return intent;
    }
}
