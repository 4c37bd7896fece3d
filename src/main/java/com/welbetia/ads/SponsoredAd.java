package com.welbetia.ads;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad served by the ad server for a placement (chat list, posts, invites): an element of the ads
 * channel's list "ad", keyed by "id". The screens read its fields under several names; each name
 * is read from the element's key given beside it.
 */
public class SponsoredAd extends JsonRecord implements com.welbetia.model.data.InviteData {

    /** Where an ad is placed. */
    public enum AdPlacement {
        ChatList,
        Post,
        Invite
    }

    /** What opening the ad does: show its display page or open its channel. */
    public enum SponsoredAdSubtype {
        Display,
        Channel
    }

    /** "id": the ad's id, also the key the ads store holds it under. */
    public String adId = "";
    public String id = "";
    public String key = "";
    /** "title", and "headline" (the title when absent). */
    public String title = "";
    public String headline = "";
    /** "sponsorName": the advertiser, also the name the ad shows under in the chat list. */
    public String sponsorName = "";
    public String advertiserName = "";
    public String name = "";
    /** "sponsorId". */
    public String sponsorId = "";
    /** "body": the ad's text. */
    public String body = "";
    /** "iconUrl": the advertiser's picture. */
    public String iconUrl = "";
    public String avatarUrl = "";
    /** "imageUrl": the ad's picture. */
    public String imageUrl = "";
    /** "clickUrl": the page opening the ad browses to. */
    public String clickUrl = "";
    public String url = "";
    /** "actionUrl". */
    public String actionUrl = "";
    /** "callToAction": the label of the ad's button; "NO_BUTTON" for none. */
    public String callToAction = "NO_BUTTON";
    public String ctaText = "NO_BUTTON";
    public String buttonText = "NO_BUTTON";
    /** "channelUri" and "channelId" of a channel's ad. */
    public String channelUri = "";
    public String channelId = "";
    /** "joinTarget": what joining an invite ad opens; the channel's uri when absent. */
    public String joinTarget = "";
    /** "type": "video" for a video ad. */
    public String mediaType = "";
    /** "mediatorId": the client ad mediator that placed the ad. */
    public String mediatorId = "";
    /** "placement" and "subtype" (displayType is the subtype; type, as the ad screen reads it, is the placement). */
    public AdPlacement placement = AdPlacement.ChatList;
    public AdPlacement type = AdPlacement.ChatList;
    public SponsoredAdSubtype subtype = SponsoredAdSubtype.Display;
    public SponsoredAdSubtype displayType = SponsoredAdSubtype.Display;
    /** Whether the ad has been fetched (YES), is still being fetched (MAYBE) or does not exist (NO). */
    public TriState state = TriState.MAYBE;
    /** "expiresAt": when the ad expires, in epoch seconds; 0 until set. */
    public long expiresAt;
    /** "timestamp": when the ad was served, in epoch seconds. */
    public long timestamp;
    public long time;
    /** What was done with the ad: "rendered", "viewed", "browsed", "hidden", "tracked". */
    public boolean rendered;
    public boolean viewed;
    public boolean browsed;
    public boolean hidden;
    public boolean tracked;
    /** "canBlockSponsor": whether the user may block the advertiser. */
    public boolean canBlockSponsor;
    public boolean canBlock;
    /** "isDownloadable": the invite's channel is downloaded rather than joined. */
    public boolean isDownloadable;
    /** "viewabilityDisabled": the ad is not tracked as viewed. */
    public boolean viewabilityDisabled;
    /** Whether the server has already counted the ad's render, view, browse, loaded-and-removable. */
    public boolean renderCounted;
    public boolean viewCounted;
    public boolean browseCounted;
    public boolean loadedAndRemovable;
    /** "payload": the ad's content, with its interstitial ("interstitialImage", ...) and "tracking". */
    public JSONObject payload = new JSONObject();
    public JSONObject interstitialData = payload;
    /** "content": the post ad's HTML ("html"). */
    public JSONObject content = new JSONObject();
    public JSONObject extras = new JSONObject();
    /** What the server keeps about the ad's place in its list ("orderingIndex", a number as text). */
    public JSONObject metadata = new JSONObject();

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        state = exists;
    }

    @Override
    public void notifyObservers() {
        state = exists;
        super.notifyObservers();
    }

    @Override
    protected void readFields(JSONObject element) {
        adId = element.optString("id", adId);
        id = adId;
        key = adId;
        title = element.optString("title", title);
        headline = element.optString("headline", title);
        sponsorName = element.optString("sponsorName", sponsorName);
        advertiserName = sponsorName;
        name = sponsorName;
        sponsorId = element.optString("sponsorId", sponsorId);
        body = element.optString("body", body);
        iconUrl = element.optString("iconUrl", iconUrl);
        avatarUrl = iconUrl;
        imageUrl = element.optString("imageUrl", imageUrl);
        clickUrl = element.optString("clickUrl", clickUrl);
        url = clickUrl;
        actionUrl = element.optString("actionUrl", actionUrl);
        callToAction = element.optString("callToAction", callToAction);
        ctaText = callToAction;
        buttonText = callToAction;
        channelUri = element.optString("channelUri", channelUri);
        channelId = element.optString("channelId", channelId);
        joinTarget = element.optString("joinTarget", channelUri);
        mediaType = element.optString("type", mediaType);
        mediatorId = element.optString("mediatorId", mediatorId);
        placement = readEnum(AdPlacement.class, element.optString("placement"), placement);
        type = placement;
        subtype = readEnum(SponsoredAdSubtype.class, element.optString("subtype"), subtype);
        displayType = subtype;
        expiresAt = element.optLong("expiresAt", expiresAt);
        timestamp = element.optLong("timestamp", timestamp);
        time = timestamp;
        rendered = element.optBoolean("rendered", rendered);
        viewed = element.optBoolean("viewed", viewed);
        browsed = element.optBoolean("browsed", browsed);
        hidden = element.optBoolean("hidden", hidden);
        tracked = element.optBoolean("tracked", tracked);
        canBlockSponsor = element.optBoolean("canBlockSponsor", canBlockSponsor);
        canBlock = canBlockSponsor;
        isDownloadable = element.optBoolean("isDownloadable", isDownloadable);
        viewabilityDisabled = element.optBoolean("viewabilityDisabled", viewabilityDisabled);
        payload = readObject(element, "payload");
        interstitialData = payload;
        content = readObject(element, "content");
        extras = readObject(element, "extras");
        metadata = readObject(element, "metadata");
    }

    private static JSONObject readObject(JSONObject element, String name) {
        JSONObject value = element.optJSONObject(name);
        return value != null ? value : new JSONObject();
    }

    private static <E extends Enum<E>> E readEnum(Class<E> type, String value, E fallback) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return fallback;
    }

    @Override
    public String getPrimaryKey() {
        return adId;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", adId);
    }
}
