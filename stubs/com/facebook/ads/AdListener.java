// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdListener (not on Maven
// Central): the callbacks of an ad request, with the arguments the code takes.
package com.facebook.ads;

public interface AdListener {
    void onError(AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked();
}
