// Stand-in for Google Play services ads' com.google.android.gms.ads.doubleclick.PublisherAdRequest
// (not on Maven Central): an ad request to the publisher ad server.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
