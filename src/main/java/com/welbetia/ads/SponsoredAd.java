package com.welbetia.ads;

import com.welbetia.util.TriState;

import org.json.JSONObject;

/**
 * An ad served by the ad server for a placement (chat list, posts, invites).
 */
public class SponsoredAd {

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

    public String adId = "";
    /** The key the ads store holds the ad under: its id. */
    public String key = "";
    public String title = "";
    public String channelUri = "";
    public String imageUrl = "";
    public String clickUrl = "";
    public String actionUrl = "";
    public String type = "";
    public AdPlacement placement = AdPlacement.ChatList;
    public SponsoredAdSubtype subtype = SponsoredAdSubtype.Display;
    /** Whether the ad has been fetched (YES), is still being fetched (MAYBE) or does not exist (NO). */
    public TriState state = TriState.MAYBE;
    /** When the ad expires, in epoch seconds; 0 until set. */
    public long expiresAt;
    public boolean rendered;
    public boolean viewed;
    public boolean hidden;
    /** Whether the server has already counted the ad's render, view, browse, loaded-and-removable. */
    public boolean renderCounted;
    public boolean viewCounted;
    public boolean browseCounted;
    public boolean loadedAndRemovable;
    public JSONObject payload = new JSONObject();
    public JSONObject extras = new JSONObject();
    /** What the server keeps about the ad's place in its list ("orderingIndex", a number as text). */
    public JSONObject metadata = new JSONObject();
}
