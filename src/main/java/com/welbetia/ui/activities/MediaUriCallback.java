/*
 * Stores the uri picked in the media chooser in the activity's cameraFileUri field, replacing any
 * earlier value; nothing else happens on selection.
 */
package com.welbetia.ui.activities;

import android.net.Uri;

import com.welbetia.util.media2.MediaChooser;

final class MediaUriCallback implements MediaChooser.UriCallback {

    final GroupConversationActivity activity;

    MediaUriCallback(GroupConversationActivity groupConversationActivity) {
        this.activity = groupConversationActivity;
    }

    @Override
    public final void onUriSelected(Uri uri) {
        this.activity.cameraFileUri = uri;
    }
}
