package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A sticker pack as the store's web service lists it.
 */
public class WebStickerPack {

    @SerializedName("id")
    public String id = "";

    @SerializedName("name")
    public String name = "";

    @SerializedName("imageUrl")
    public String imageUrl = "";

    /**
     * Shown price text, empty for free packs.
     */
    @SerializedName("price")
    public String price = "";

    /**
     * "FREE", "PAID" or "SUBSCRIPTION".
     */
    @SerializedName("priceType")
    public String priceType = "FREE";

    @SerializedName("animated")
    public boolean animated;

    /**
     * When the pack was last changed in the store, in milliseconds.
     */
    @SerializedName("contentTs")
    public long contentTs;

    /**
     * Which of a pack's image sets stands for it.
     */
    public static final class AvatarSet {
        public static final int PRIMARY = 0;
        public static final int SECONDARY = 1;

        private AvatarSet() {
        }
    }

    @SerializedName("primaryAvatars")
    public List<WebAvatar> primaryAvatars;

    @SerializedName("secondaryAvatars")
    public List<WebAvatar> secondaryAvatars;

    /**
     * True once the user owns (bought or downloaded) the pack.
     */
    private boolean owned;

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public void setPurchased(boolean purchased) {
        this.owned = purchased;
    }

    public boolean isInstalled() {
        return owned;
    }

    /** Whether the pack is newer than the time kept under the preference key (the last visit). */
    public boolean isNewSince(String lastViewedKey) {
        return contentTs > com.zennonix.app.Alaska.getPreferences().getLong(lastViewedKey, 0);
    }

    public String getPackId() {
        return id;
    }
}
