package com.welbetia.model.protocol.requests;

import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.CacheKeyBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The owner of a channel dismisses the reports on a comment of one of its posts: the comment
 * stays, and is no longer listed as reported (list channelPostComment, and the comment's report
 * status in list commentStatus).
 */
public final class IgnoreCommentRequest extends ServiceMessage {

    public IgnoreCommentRequest(String channelUri, String commentId, String postId) {
        super("requestListChange", new JSONObject());
        try {
            String commentKey = CacheKeyBuilder.buildCommentKey(channelUri, postId, commentId);
            JSONObject element = new JSONObject()
                    .put("commentKey", commentKey)
                    .put("channelUri", channelUri)
                    .put("postId", postId)
                    .put("commentId", commentId)
                    .put("reported", false)
                    .put("reportCount", 0)
                    .put("flagState", "Ignored");
            data.put("type", "channelPostComment");
            data.put("elements", new JSONArray().put(element));
        } catch (JSONException e) {
            // fixed names never fail
        }
    }
}
