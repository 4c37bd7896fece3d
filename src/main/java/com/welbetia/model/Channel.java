package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel (list "channel"), known by its uri.
 */
public final class Channel extends JsonRecord {

    /**
     * Where the creation of a channel the user made stands.
     */
    public enum ChannelState {
        Pending,
        Created,
        Failed;

        static ChannelState parse(String name) {
            for (ChannelState value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Created;
        }
    }

    /**
     * The user's part in a channel: the owner who created it, or a subscriber.
     */
    public enum Role {
        Created,
        Subscribed
    }

    public String uri = "";
    public String name = "";
    public String description = "";
    public String avatarUrl = "";
    public String category = "";
    public boolean isAdmin;
    /**
     * The channel's id; its uri when the core gives none (a repost goes to the picked id as a uri).
     */
    public String id = "";
    public boolean isOwner;
    public boolean isSubscribed;
    public boolean joined;
    public boolean verified;
    public boolean commentsEnabled;
    public boolean commentingBlocked;
    public boolean favorite;
    public boolean isPrivate;
    public ChannelState state = ChannelState.Created;
    public Role role = Role.Subscribed;
    /**
     * The avatar's address (a local file while a created channel is still pending or failed).
     */
    public String avatar = "";
    public String privacy = "";
    /**
     * Where the channel is: {"address", "city", "country"} (country as its code); empty when unset.
     */
    public JSONObject location = new JSONObject();
    public String phoneNumber = "";
    public String locale = "";
    public String country = "";
    public String pin = "";
    public String type = "";
    public String representativeId = "";
    public String contentId = "";
    /**
     * Milliseconds since the epoch, as text.
     */
    public String creationTime = "";
    /**
     * When the channel was last fetched from the server, milliseconds as text.
     */
    public String lastRefresh = "";
    public boolean searchable;
    public boolean chatEnabled;
    public boolean hasNewPosts;
    public boolean restricted;
    public boolean joinable;
    public boolean reported;
    public boolean actionsDisabled;
    public boolean hidden;
    public boolean invisible;
    /**
     * Whether the channel has posts with video.
     */
    public boolean hasVideo;
    /**
     * The status line the owner sets for the channel.
     */
    public String customStatus = "";
    /**
     * How the channel's chats are answered ("representative" when a person answers as the channel).
     */
    public String chatMode = "";
    public String contactEmailAddress = "";
    public String webAddress = "";
    /**
     * The hours the channel's chats are answered, one object a day ({"dayOfWeek", "startTime", "endTime"}).
     */
    public List<JSONObject> officeHours = new ArrayList<>();
    /**
     * The office hours as the core sends them (JSON text).
     */
    public String officeHoursJson = "[]";
    /**
     * The time zone of the office hours (an id such as "Asia/Jakarta").
     */
    public String timeZone = "";
    /**
     * Read under the name the settings screen sends it by (officeHoursAlwaysAvailable).
     */
    public boolean officeHoursAlwaysAvailable;
    /**
     * Whether and how the channel's subscribers may chat with it ("enabled", "hidden", ...).
     */
    public String chatSettings = "";
    /**
     * Whether the owner state (isOwner) is known: MAYBE until the store knows the channel.
     */
    public TriState ownerState = TriState.MAYBE;
    public boolean approveComments;
    public boolean searchLocked;
    public boolean activitiesHidden;
    /**
     * Whether the channel's comments show their writers' avatars (YES unless the owner turned them off).
     */
    public TriState avatarEnabled = TriState.YES;
    public boolean joinRequested;
    /**
     * What the ids of the comments the user writes in the channel start with.
     */
    public String commentIdPrefix = "";
    public boolean repliesDisabled;
    public boolean canViewReports;
    public boolean canViewFlaggedReports;
    /**
     * Whether the channel may be picked (e.g. as where a post is reposted).
     */
    public boolean selectable = true;
    public boolean barcodeDisabled;
    /**
     * Whether the server has disabled the channel (its owner can no longer post).
     */
    public boolean disabled;
    /**
     * Whether the channel can be used: YES when it exists and the server has not disabled it;
     * MAYBE until the store knows it.
     */
    public TriState isActive = TriState.MAYBE;
    /**
     * The address (user uri) of the channel's owner.
     */
    public String ownerAddress = "";
    public String subtitle = "";
    /**
     * The kind of service the channel's chats give (blank for a channel without one).
     */
    public String serviceType = "";
    /**
     * The channel's link (what a shared channel points at).
     */
    public String url = "";

    /**
     * Whether the channel may be shown to the user (in an invite bubble, say): YES when it exists
     * and is not invisible, NO when it is invisible, MAYBE while the store has not answered.
     */
    public TriState discoverable = TriState.MAYBE;
    /**
     * The channel's numeric id on the server (0 when unknown); joining by invite names it.
     */
    public long channelId;
    /**
     * The channel's handle, shown when it has no name.
     */
    public String handle = "";
    /**
     * Whether the user already holds an open invite to the channel.
     */
    public boolean hasOpenInvite;
    /**
     * Whether the user's request to join the channel is pending.
     */
    public boolean hasPendingRequest;
    /**
     * The local file of the channel's avatar ("" until it is fetched).
     */
    public String avatarPath = "";
    /**
     * The channel's complete provider id, which the messages about its screen name (the uri when
     * the core gives none).
     */
    public String completePuid = "";
    /**
     * Whether the owner turned inviting others to the channel off.
     */
    public boolean inviteDisabled;

    public Channel() {
    }

    Channel(String uri) {
        this.uri = uri;
    }

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        discoverable = exists == TriState.YES ? (invisible ? TriState.NO : TriState.YES) : exists;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
        name = element.optString("name");
        description = element.optString("description");
        avatarUrl = element.optString("avatarUrl");
        category = element.optString("category");
        isAdmin = element.optBoolean("isAdmin", element.optBoolean("owned"));
        id = element.optString("id", uri);
        isOwner = element.optBoolean("owned");
        isSubscribed = element.optBoolean("subscribed");
        joined = element.optBoolean("joined");
        verified = element.optBoolean("verified");
        commentsEnabled = element.optBoolean("commentsEnabled");
        commentingBlocked = element.optBoolean("commentingBlocked");
        favorite = element.optBoolean("favorite");
        isPrivate = element.optBoolean("isPrivate");
        state = ChannelState.parse(element.optString("state"));
        role = isOwner ? Role.Created : Role.Subscribed;
        avatar = element.optString("avatar", avatarUrl);
        subtitle = element.optString("tagline");
        privacy = element.optString("privacy");
        location = element.optJSONObject("location") != null ? element.optJSONObject("location") : new JSONObject();
        phoneNumber = element.optString("phoneNumber");
        locale = element.optString("locale");
        country = element.optString("country");
        pin = element.optString("pin");
        type = element.optString("type");
        representativeId = element.optString("representativeId");
        contentId = element.optString("contentId");
        creationTime = element.optString("creationTime");
        lastRefresh = element.optString("lastRefresh");
        searchable = element.optBoolean("searchable");
        chatEnabled = element.optBoolean("chatEnabled");
        hasNewPosts = element.optBoolean("hasNewPosts");
        restricted = element.optBoolean("restricted");
        joinable = element.optBoolean("joinable", !restricted);
        reported = element.optBoolean("reported");
        actionsDisabled = element.optBoolean("actionsDisabled");
        hidden = element.optBoolean("hidden");
        invisible = element.optBoolean("invisible");
        hasVideo = element.optBoolean("hasVideo");
        serviceType = element.optString("serviceType");
        url = element.optString("url");
        customStatus = element.optString("customStatus");
        chatMode = element.optString("chatMode");
        contactEmailAddress = element.optString("contactEmailAddress");
        webAddress = element.optString("webAddress");
        officeHours = ChannelPost.objects(element.optJSONArray("officeHours"));
        officeHoursJson = element.has("officeHours") ? String.valueOf(element.optJSONArray("officeHours")) : "[]";
        timeZone = element.optString("timeZone");
        officeHoursAlwaysAvailable = element.optBoolean("officeHoursAlwaysAvailable", element.optBoolean("alwaysAvailable"));
        chatSettings = element.optString("chatSettings", chatEnabled ? "enabled" : "");
        ownerState = TriState.YES;
        approveComments = element.optBoolean("approveComments");
        searchLocked = element.optBoolean("searchLocked");
        activitiesHidden = element.optBoolean("activitiesHidden");
        avatarEnabled = element.optBoolean("avatarEnabled", true) ? TriState.YES : TriState.NO;
        joinRequested = element.optBoolean("joinRequested");
        commentIdPrefix = element.optString("commentIdPrefix");
        repliesDisabled = element.optBoolean("repliesDisabled");
        canViewReports = element.optBoolean("canViewReports", isOwner);
        canViewFlaggedReports = element.optBoolean("canViewFlaggedReports", isOwner);
        selectable = element.optBoolean("selectable", true);
        barcodeDisabled = element.optBoolean("barcodeDisabled");
        disabled = element.optBoolean("disabled");
        isActive = disabled ? TriState.NO : TriState.YES;
        ownerAddress = element.optString("ownerAddress");
        channelId = element.optLong("channelId");
        handle = element.optString("handle");
        hasOpenInvite = element.optBoolean("hasOpenInvite");
        hasPendingRequest = element.optBoolean("hasPendingRequest", joinRequested);
        avatarPath = element.optString("avatarPath");
        completePuid = element.optString("completePuid", uri);
        inviteDisabled = element.optBoolean("inviteDisabled");
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("uri", uri);
    }
}
