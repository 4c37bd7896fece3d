package com.welbetia.ui;

import android.os.AsyncTask;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.DataStore;
import com.welbetia.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Collections;

/**
 * Sends a picture to a service channel's chat: the picture (params[0]) is copied to the app's
 * storage (params[1]) and that copy goes out as a picture message of the chat (params[2]).
 */
public class ChannelPictureTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
        String picturePath = params[0];
        String localPath = params[1];
        String conversationUri = params[2];
        try {
            FileUtils.copyFile(picturePath, localPath);
        } catch (java.io.IOException e) {
            AppLogger.logError(e);
            return Boolean.FALSE;
        }
        if (!new File(localPath).exists()) {
            AppLogger.logError("ChannelPictureTask: could not copy " + picturePath);
            return Boolean.FALSE;
        }
        try {
            JSONObject message = new JSONObject()
                    .put("conversationUri", conversationUri)
                    .put("type", "PictureTransfer")
                    .put("path", localPath)
                    .put("incoming", false)
                    .put("state", "Sending");
            Alaska.getMainModel().send(
                    DataStore.Requests.listAdd(Collections.singletonList(message), "message"));
        } catch (JSONException e) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
