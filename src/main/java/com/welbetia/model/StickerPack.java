package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sticker pack the user has (list "stickerPack"), known by its pack id; a sticker of a pack (list
 * "sticker") is read the same way, known by its sticker id, in its pack's collection.
 */
public final class StickerPack extends JsonRecord {

    /**
     * Which of a pack's images stands for it.
     */
    public enum AvatarSet {
        PRIMARY,
        SECONDARY
    }

    public String packId = "";
    public String externalId = "";
    public String name = "";
    public String imageUrl = "";
    public String stickerId = "";
    public String stickerPackId = "";
    public int order;
    public boolean hidden;
    public String description = "";
    public String iconUrl = "";
    /**
     * Where the pack stands among the store's packs; the settings list sorts by it after order.
     */
    public int rank;
    /**
     * Where the pack's image is on the device.
     */
    public String imagePath = "";
    /**
     * The uri of the pack's file (its type tells a moving picture apart).
     */
    public String fileUri = "";
    /**
     * The key the sticker picker sorts by.
     */
    public String key = "";
    /**
     * Whether the pack is on the device (the core's "installed").
     */
    public boolean installed;
    /**
     * Whether the pack's content is downloaded: MAYBE until the core has said, then YES or NO.
     */
    public TriState downloadState = TriState.MAYBE;
    /**
     * The order among packs of the same order, the collection the pack belongs to (its own id
     * when none), and the name as the sticker rows read it.
     */
    public int secondaryOrder;
    public String collectionId = "";
    public String packName = "";

    public StickerPack() {
    }

    StickerPack(String packId) {
        this.packId = packId;
        this.stickerPackId = packId;
    }

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }

    @Override
    protected void readFields(JSONObject element) {
        packId = element.optString("id", packId);
        stickerPackId = packId;
        externalId = element.optString("externalId");
        name = element.optString("name");
        imageUrl = element.optString("imageUrl");
        stickerId = element.optString("stickerId");
        order = element.optInt("displayOrder", element.optInt("order"));
        hidden = element.optBoolean("hidden");
        installed = element.optBoolean("installed");
        description = element.optString("description");
        iconUrl = element.optString("iconUrl");
        rank = element.optInt("rank");
        imagePath = element.optString("imagePath");
        fileUri = element.optString("fileUri");
        key = element.optString("key");
        secondaryOrder = element.optInt("secondaryOrder");
        collectionId = element.optString("collectionId", packId);
        packName = name;
        downloadState = element.has("downloaded") ? (element.optBoolean("downloaded") ? TriState.YES : TriState.NO) : TriState.MAYBE;
    }

    @Override
    public String getPrimaryKey() {
        return packId;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", packId);
    }
}
