package com.welbetia.ui.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.welbetia.model.Contact2;

import org.json.JSONObject;

/**
 * A tap on an app the store adds to the chat's quick attachments: opens the app's "url" (the
 * attachment list's entry: {name, iconUrl, url, visibility}).
 */
public final class AttachmentAction implements View.OnClickListener {
    private final Activity activity;
    private final JSONObject attachment;

    public AttachmentAction(Activity activity, JSONObject attachment, Contact2 contact, String conversationUri) {
        this.activity = activity;
        this.attachment = attachment;
    }

    @Override
    public void onClick(View view) {
        String url = attachment.optString("url");
        if (!TextUtils.isEmpty(url)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
