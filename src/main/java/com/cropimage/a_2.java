package com.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The crop request under the short names one screen gives its options (see {@link CropImageBuilder}):
 * b the output, c circle crop, d fixed aspect, g return data, a allow rotate, e scale, f the largest
 * file size; a(activity) builds the intent.
 */
public final class a_2 {
    public final Uri source;
    public Uri b;
    public boolean c;
    public boolean d = true;
    public boolean g;
    public boolean a = true;
    public boolean e;
    public int f;

    public a_2(Uri source, byte unused) {
        this.source = source;
    }

    public Intent a(Activity activity) {
        CropImageBuilder builder = new CropImageBuilder(source);
        builder.outputUri = b;
        builder.circleCrop = c;
        builder.fixedAspect = d;
        builder.returnData = g;
        builder.allowRotate = a;
        builder.scale = e;
        builder.maxFileSize = f;
        return builder.buildIntent(activity);
    }
}
