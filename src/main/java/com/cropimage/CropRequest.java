package com.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * A crop request with the options one screen gives (see {@link CropImageBuilder});
 * buildIntent(activity) builds the intent.
 */
public final class CropRequest {
    public final Uri source;
    public Uri outputUri;
    public boolean circleCrop;
    public boolean fixedAspect = true;
    public boolean returnData;
    public boolean allowRotate = true;
    public boolean scale;
    public int maxFileSize;

    public CropRequest(Uri source, byte unused) {
        this.source = source;
    }

    public Intent buildIntent(Activity activity) {
        CropImageBuilder builder = new CropImageBuilder(source);
        builder.outputUri = outputUri;
        builder.circleCrop = circleCrop;
        builder.fixedAspect = fixedAspect;
        builder.returnData = returnData;
        builder.allowRotate = allowRotate;
        builder.scale = scale;
        builder.maxFileSize = maxFileSize;
        return builder.buildIntent(activity);
    }
}
