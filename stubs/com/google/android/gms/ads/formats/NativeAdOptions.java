// Stand-in for Google Play services ads' com.google.android.gms.ads.formats.NativeAdOptions (not on
// Maven Central): how native ad images are returned.
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
    /**
     * Public fields here, while Google's class keeps them private behind getters.
     */
    public final boolean returnUrlsForImageAssets;
    public final int imageOrientation;
    public final boolean requestMultipleImages;

    NativeAdOptions(Builder builder) {
        returnUrlsForImageAssets = builder.returnUrlsForImageAssets;
        imageOrientation = builder.imageOrientation;
        requestMultipleImages = builder.requestMultipleImages;
    }

    public static final class Builder {
        boolean returnUrlsForImageAssets;
        int imageOrientation;
        boolean requestMultipleImages;

        public Builder setReturnUrlsForImageAssets(boolean value) {
            returnUrlsForImageAssets = value;
            return this;
        }

        public Builder setImageOrientation(int value) {
            imageOrientation = value;
            return this;
        }

        public Builder setRequestMultipleImages(boolean value) {
            requestMultipleImages = value;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
