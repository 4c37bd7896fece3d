// Stand-in for the Dropbox Chooser SDK (com.dropbox.chooser.android), which no public Maven
// repository serves. The chooser is the Dropbox app's file picker: this stand-in has no Dropbox
// app to hand the request to, so launching it reports that nothing could be opened and no result
// comes back. A Result reads the extras a chooser result would carry.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DbxChooser {

    public enum ResultType {
        PREVIEW_LINK,
        DIRECT_LINK,
        FILE_CONTENT
    }

    private final String appKey;
    private ResultType resultType = ResultType.PREVIEW_LINK;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    /**
     * There is no Dropbox app here to pick a file: nothing is started and no result arrives.
     */
    public void launch(Activity activity, int requestCode) {
        Log.w("DbxChooser", "Dropbox chooser unavailable (app key " + appKey + ", " + resultType + ")");
    }

    /**
     * The file picked in Dropbox, read from the result intent's extras.
     */
    public static class Result {
        private final Bundle extras;

        public Result(Intent intent) {
            Bundle bundle = intent == null ? null : intent.getExtras();
            extras = bundle == null ? new Bundle() : bundle;
        }

        public Uri getLink() {
            Uri link = extras.getParcelable("EXTRA_LINK");
            return link == null ? Uri.EMPTY : link;
        }

        public String getName() {
            String name = extras.getString("EXTRA_NAME");
            return name == null ? "" : name;
        }

        public long getSize() {
            return extras.getLong("EXTRA_SIZE", -1L);
        }

        public Uri getIcon() {
            return extras.getParcelable("EXTRA_ICON");
        }

        public Map<String, Uri> getThumbnails() {
            Bundle thumbnails = extras.getBundle("EXTRA_THUMBNAILS");
            if (thumbnails == null) {
                return Collections.emptyMap();
            }
            Map<String, Uri> result = new HashMap<String, Uri>();
            for (String key : thumbnails.keySet()) {
                result.put(key, (Uri) thumbnails.getParcelable(key));
            }
            return result;
        }
    }
}
