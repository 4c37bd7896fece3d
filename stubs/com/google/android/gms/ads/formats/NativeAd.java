// Stand-in for Google Play services ads' com.google.android.gms.ads.formats.NativeAd (not on Maven
// Central): the base of the native ad formats, with its image.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
