package com.welbetia.model.messages.outgoing;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Creates a channel the user owns: a new element of the core's channel list with a fresh uri (the
 * core marks its state Pending or Failed while it cannot make it; otherwise it is Created).
 */
public class ChannelCreate extends ChannelListRequest {

    public ChannelCreate(String name, String description, String privacy, String tagline, String avatarPath,
                         boolean commentsEnabled, boolean searchable, boolean chatEnabled) {
        super("requestListAdd");
        set("uri", "channel:" + UUID.randomUUID());
        set("name", name);
        set("description", description == null ? "" : description);
        set("privacy", privacy);
        set("isPrivate", "private".equals(privacy));
        set("tagline", tagline == null ? "" : tagline);
        set("avatar", avatarPath == null ? "" : avatarPath);
        set("commentsEnabled", commentsEnabled);
        set("searchable", searchable);
        set("chatEnabled", chatEnabled);
        set("owned", true);
    }

    /**
     * The uri the new channel will have.
     */
    public final String getUri() {
        return element.optString("uri");
    }

    public final void setLocation(org.json.JSONObject location) {
        set("location", location);
    }

    public final void setPhoneNumber(String phoneNumber) {
        set("phoneNumber", phoneNumber);
    }

    public final void setCategory(String category) {
        set("category", category);
    }

    public final void setLocale(String locale) {
        set("locale", locale);
    }

    public final void setCountry(String country) {
        set("country", country);
    }

    public final void setDescription(String description) {
        set("description", description);
    }

    public final void setEmail(String email) {
        set("email", email);
    }

    public final void setWebsite(String website) {
        set("website", website);
    }

    /**
     * Adds each of the extra fields (e.g. the country the user picked) to the channel.
     */
    public final void setExtras(JSONObject extras) {
        if (extras == null) {
            return;
        }
        Iterator<String> names = extras.keys();
        while (names.hasNext()) {
            String name = names.next();
            set(name, extras.opt(name));
        }
    }
}
