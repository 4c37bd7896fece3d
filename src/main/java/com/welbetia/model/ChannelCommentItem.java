package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment on a channel post (list "channelPostComment", by the post's comment key), known by its
 * comment key: who wrote it (a user, or the channel itself), its text and time, and whether it is
 * blocked or reported.
 */
public final class ChannelCommentItem extends JsonRecord {
    public String commentId = "";
    /**
     * The comment's key in the store: its post's id and its own id, or for a reply its parent's
     * key and its own id (see ChannelConstants.ChannelKind.CommentRequest).
     */
    public String commentKey = "";
    public String text = "";
    public String userUri = "";
    public String userName = "";
    public List<JSONObject> avatarImages = new ArrayList<>();
    /**
     * Milliseconds since the epoch.
     */
    public Long timestamp = 0L;
    public boolean postedByChannel;
    /**
     * Whether the user wrote the comment.
     */
    public boolean isOwn;
    public boolean blocked;
    public boolean reported;
    public long reportCount;

    public ChannelCommentItem() {
    }

    @Override
    protected void readFields(JSONObject element) {
        commentId = element.optString("commentId", element.optString("id", commentId));
        commentKey = element.optString("commentKey", commentKey);
        text = element.optString("text");
        userUri = element.optString("userUri");
        userName = element.optString("userName");
        avatarImages = ChannelPost.objects(element.optJSONArray("avatarImages"));
        timestamp = element.optLong("timestamp");
        postedByChannel = element.optBoolean("postedByChannel");
        isOwn = element.optBoolean("isOwn");
        blocked = element.optBoolean("blocked");
        reported = element.optBoolean("reported");
        reportCount = element.optLong("reportCount");
    }

    @Override
    public String getPrimaryKey() {
        return commentKey.isEmpty() ? commentId : commentKey;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("commentKey", getPrimaryKey());
    }
}
