package com.welbetia.ads;

import android.text.TextUtils;

import com.welbetia.util.StringUtils;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.inmobi.ads.InMobiNative;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one ad from any source. The concrete ad object is in payload, and adType says how
 * getCallToAction reads it.
 */
public class AdItem {

    public enum AdType {
        ADMOB_NATIVE_CONTENT, // com.google.android.gms.ads.formats.NativeContentAd
        ADMOB_NATIVE_APP_INSTALL, // com.google.android.gms.ads.formats.NativeAppInstallAd
        ADMOB_BANNER,
        FACEBOOK_NATIVE_AD,
        INMOBI_BANNER_AD,
        INMOBI_NATIVE_STREAM, // InMobiNative
        INMOBI_NATIVE_STRAND,
        UNKNOWN
    }

    /**
     * Shared by all instances, so uniqueId values never repeat within the process. The atomic
     * increment keeps this true when items are created on several threads.
     */
    private static final AtomicLong idCounter = new AtomicLong(0); // Unique ID generator.
    /**
     * Field initializers run before the constructor body, so key can already use this value. The
     * first item gets "0", then "1", and so on.
     */
    public final String uniqueId = String.valueOf(idCounter.getAndIncrement()); // A unique identifier for this particular instance of an Ad.

    public final String key;
    public String placementId; // The ID of this ad placement.
    public String headline;
    public String description;
    public Object payload; // The underlying ad object, e.g. InMobiNative.
    public long createdAt; // Beware of epoch seconds vs milliseconds
    public long expiresAt; // Beware of epoch seconds vs milliseconds
    String label; // The ui label for this ad
    public AdType adType; // The kind of ad held in the payload
    public boolean viewed; // Whether this adItem has been viewed.
    long viewedTime; // The timestamp of when this adItem was first viewed.
    public boolean clicked; // Whether this adItem has been clicked.
    public String localAvatarUrl; // The local path of the preloaded icon, or null.
    public String localBackgroundUrl; // The local path of the preloaded cover, or null.

    public final Object getPayload() {
        return payload;
    }

    public final AdType getAdType() {
        return adType;
    }

    int placementType; // Placement type
    public String adId; // The adId of this ad from the ad source.

    public AdItem(AdType adType, Object payload, String dfpAdId, String label, String placementId, int placementType) {
        this.placementId = placementId;
        this.placementType = placementType;
        this.adId = dfpAdId;
        this.payload = payload;
        this.label = label;
        // Example: placementId "feed" on the fourth item created gives key "feed_3". A null
        // placementId gives "null_3".
        key = String.format("%s_%s", this.placementId, uniqueId);

        this.adType = adType;
        // createdAt is in epoch milliseconds. expiresAt stays 0 until a caller sets it.
        createdAt = System.currentTimeMillis();
        expiresAt = 0;
    }

    /**
     * Return the unique ID associated with this ad item. Can be used to
     * uniquely identify a particular instance of an Ad item.
     */
    public final String getUniqueId() {
        return uniqueId;
    }

    public final String getHeadline() {
        return headline;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Only the first call stamps viewedTime, so it keeps the time of the first view.
     */
    public final void markViewed() {
        if (!viewed) {
            viewed = true;
            viewedTime = System.currentTimeMillis();
        }
    }

    /**
     * Return the text to display on the Call To Action button this ad object. Depends on the type of the ad object.
     */
    public final String getCallToAction() {
        // Always returns non-null text. It is "" when the payload class does not match adType, the
        // ad has no text, or the type is not handled below.
        String ctaText = "";
        // adType must not be null, or this switch throws NullPointerException.
        switch (adType) {
            case ADMOB_NATIVE_APP_INSTALL:
                // The instanceof check turns a payload/adType mismatch into "" instead of a
                // ClassCastException.
                if (payload instanceof NativeAppInstallAd) {
                    CharSequence cta = ((NativeAppInstallAd)payload).getCallToAction(); // call to action
                    if (!TextUtils.isEmpty(cta)) {
                        ctaText = cta.toString();
                    }
                }
                break;
            case ADMOB_NATIVE_CONTENT:
                if (payload instanceof NativeContentAd) {
                    CharSequence cta = ((NativeContentAd)payload).getCallToAction(); // call to action
                    if (!TextUtils.isEmpty(cta)) {
                        ctaText = cta.toString();
                    }
                }
                break;
            case FACEBOOK_NATIVE_AD:
                if (payload instanceof com.facebook.ads.NativeAd) {
                    com.facebook.ads.NativeAd fbAd = (com.facebook.ads.NativeAd)payload;
                    ctaText = !StringUtils.isEmpty(fbAd.getAdCallToAction()) ? fbAd.getAdCallToAction() : "";
                }
                break;
            case INMOBI_NATIVE_STREAM:
                if (payload instanceof InMobiNative) {
                    InMobiNative inMobiAd = (InMobiNative)payload;
                    try {
                        // Ad content is read as a JSON string. Malformed JSON or a missing "cta"
                        // key throws JSONException, which is printed and leaves ctaText as "".
                        JSONObject adContentJsonObj = new JSONObject((String)inMobiAd.getAdContent());
                        ctaText = adContentJsonObj.getString("cta");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        return ctaText;
    }

    /**
     * Defines hashCode based on all fields of this ad.
     */
    @Override
    public int hashCode() {
        // Every field is mixed in, including mutable ones such as viewed and headline, so the hash
        // changes when they change. Any field added here must also be added to equals. The (int)
        // casts keep only the low 32 bits of each long. 1231 and 1237 are the values
        // Boolean.hashCode uses.
        final int prime = 31;
        int hash = 1;
        hash = prime * hash + ((uniqueId == null) ? 0 : uniqueId.hashCode());
        hash = prime * hash + (int) createdAt;
        hash = prime * hash + (int) viewedTime;
        hash = prime * hash + ((payload == null) ? 0 : payload.hashCode());
        // Unlike the guarded fields, adType must be non-null here.
        hash = prime * hash + adType.hashCode();
        hash = prime * hash + (int) expiresAt;
        hash = prime * hash + (viewed ? 1231 : 1237);
        hash = prime * hash + (clicked ? 1231 : 1237);
        hash = prime * hash + ((description == null) ? 0 : description.hashCode());
        hash = prime * hash + ((headline == null) ? 0 : headline.hashCode());
        hash = prime * hash + ((key == null) ? 0 : key.hashCode());
        hash = prime * hash + placementType;
        hash = prime * hash + ((placementId == null) ? 0 : placementId.hashCode());
        hash = prime * hash + ((adId == null) ? 0 : adId.hashCode());
        hash = prime * hash + ((label == null) ? 0 : label.hashCode());
        return hash;
    }

    /**
     * Defines equality based on all fields of this ad.
     */
    @Override
    public boolean equals(Object obj) {
        // uniqueId is final and differs for every constructed item. So two separately created
        // items are never equal, and this reduces to identity in practice.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof, so a FacebookNativeAd never equals a plain AdItem, even
        // with matching fields.
        if (getClass() != obj.getClass())
            return false;
        AdItem other = (AdItem)obj;
        if (payload == null) {
            if (other.payload != null)
                return false;
        } else if (!payload.equals(other.payload))
            return false;
        if (uniqueId == null) {
            if (other.uniqueId != null)
                return false;
        } else if (!uniqueId.equals(other.uniqueId))
            return false;
        if (createdAt != other.createdAt)
            return false;
        if (viewedTime != other.viewedTime)
            return false;
        if (adType != other.adType)
            return false;
        if (expiresAt != other.expiresAt)
            return false;
        if (viewed != other.viewed)
            return false;
        if (clicked != other.clicked)
            return false;
        if (placementType != other.placementType)
            return false;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        if (placementId == null) {
            if (other.placementId != null)
                return false;
        } else if (!placementId.equals(other.placementId))
            return false;
        if (adId == null) {
            if (other.adId != null)
                return false;
        } else if (!adId.equals(other.adId))
            return false;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (headline == null) {
            if (other.headline != null)
                return false;
        } else if (!headline.equals(other.headline))
            return false;
        return true;
    }

    /** The local path of the preloaded icon, or null. */
    public final String getAvatarPath() {
        return localAvatarUrl;
    }

    /** The local path of the preloaded cover image, or null. */
    public final String getImagePath() {
        return localBackgroundUrl;
    }

    /** The title the ad shows under: its ui label. */
    public final String getTitle() {
        return label;
    }
}
