// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.Ad (not on Maven Central): any ad
// of the network.
package com.facebook.ads;

public interface Ad {
}
