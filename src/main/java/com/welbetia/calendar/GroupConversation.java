package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture shared in a group (list "groupPicture"), known by its id within its group.
 */
public final class GroupConversation extends JsonRecord {
    public String id = "";
    public String groupUri = "";
    public String uri = "";
    public String contactUri = "";
    public String caption = "";
    public String mediaPath = "";
    /**
     * When the picture last had activity (a like or a comment), in seconds.
     */
    public long recentTime;
    /**
     * When the picture sorts in the group's pictures: its last activity, else when it was added.
     */
    public long sortTime;
    public String thumbnailUrl = "";
    /**
     * The smaller image shown before the full one: the thumbnail when there is one.
     */
    public String previewPath = "";
    /**
     * The picture to show, by the names the screens use (the same as mediaPath).
     */
    public String pictureUrl = "";
    public String picUrl = "";
    public String imageUrl = "";
    /**
     * The full-resolution picture, when the core has one apart from mediaPath.
     */
    public String fullPictureUrl = "";
    public String imageUri = "";
    /**
     * Whether the user has not seen the picture yet.
     */
    public boolean isNew;
    public long timestamp;
    public boolean liked;
    public boolean hasNewComments;
    /**
     * Whether the picture's file is there to show: YES once the core has a media path.
     */
    public TriState pictureState = TriState.MAYBE;
    /**
     * Whether the picture can be opened: the same as pictureState.
     */
    public TriState canView = TriState.MAYBE;

    public GroupConversation() {
    }

    GroupConversation(String id, String groupUri) {
        this.id = id;
        this.groupUri = groupUri;
    }

    @Override
    public void notifyObservers() {
        if (exists == TriState.NO) {
            pictureState = TriState.NO;
            canView = TriState.NO;
        }
        super.notifyObservers();
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        groupUri = element.optString("groupUri", groupUri);
        uri = element.optString("uri");
        contactUri = element.optString("contactUri");
        caption = element.optString("caption");
        mediaPath = element.optString("mediaPath");
        recentTime = element.optLong("recentTime");
        timestamp = element.optLong("timestamp");
        liked = element.optBoolean("liked");
        hasNewComments = element.optBoolean("hasNewComments");
        pictureState = mediaPath.isEmpty() ? TriState.NO : TriState.YES;
        canView = pictureState;
        sortTime = recentTime > 0 ? recentTime : timestamp;
        thumbnailUrl = element.optString("thumbnailPath");
        previewPath = element.optString("previewPath", thumbnailUrl.isEmpty() ? mediaPath : thumbnailUrl);
        pictureUrl = mediaPath;
        picUrl = mediaPath;
        imageUrl = mediaPath;
        fullPictureUrl = element.optString("fullPictureUrl");
        imageUri = mediaPath;
        isNew = element.optBoolean("isNew");
    }

    /**
     * The key of a group picture: its group and its id.
     */
    public static String pictureKey(String id, String groupUri) {
        return groupUri + "|" + id;
    }

    @Override
    public String getPrimaryKey() {
        return pictureKey(id, groupUri);
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id).put("groupUri", groupUri);
    }
}
