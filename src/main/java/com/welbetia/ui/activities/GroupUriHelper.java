/*
 * Finds an activity's group URI from the "groupUri" intent extra, falling back to the saved-state
 * bundle under the same key.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

public final class GroupUriHelper {
    public static String getGroupUri(Activity activity, Bundle savedInstanceState) {
        String groupUri = null;
        if (activity.getIntent() != null) {
            groupUri = activity.getIntent().getStringExtra("groupUri");
        }
        // An empty extra with a null bundle is returned as it is, so callers can get "" as well as
        // null.
        if (TextUtils.isEmpty(groupUri) && savedInstanceState != null) {
            return savedInstanceState.getString("groupUri");
        }
        return groupUri;
    }
}
