/*
 * Receives the outcome of preparing an image for upload to the conversation screen's group. On
 * success it wraps the prepared file path, thumbnail path and caption in a JSON payload and sends
 * it as an Asset-type message to the activity's current conversation. On failure it only logs.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupsProtocol;
import com.welbetia.util.StringUtils;
import com.welbetia.util.assets.AssetUploader;

import org.json.JSONException;
import org.json.JSONObject;

final class AssetUploadCallback implements AssetUploader.Callback {

    final GroupConversationActivity activity;

    AssetUploadCallback(GroupConversationActivity groupConversationActivity) {
        this.activity = groupConversationActivity;
    }

    @Override
    public final void onPrepared(String path, String thumbnailPath, String caption) {
        try {
            // If building the payload throws, control jumps to the catch block, so no message is
            // sent.
            JSONObject assetData = GroupConversationActivity.buildAssetJson(path, thumbnailPath, caption);
            // The localized legacy text goes as the message text beside the asset payload.
            this.activity.groupModel.send(ContactStore.GroupRequestBuilder.forMessage(this.activity.groupConversationUri, StringUtils.prepareLegacyText(this.activity.getString(R.string.conversation_asset_image_sharing_legacytext))).withType(GroupsProtocol.Requests.GroupMessage.MessageType.Asset).withPayload(assetData));
        } catch (JSONException e) {
            AppLogger.logError(e, "Preparation is failed when sending image to Asset Server", new Object[0]);
            e.printStackTrace();
        }
    }

    @Override
    public final void onError(Exception exc) {
        AppLogger.logError(exc, "Preparation is stop unexpectedly when sending image to Asset Server", new Object[0]);
    }
}
