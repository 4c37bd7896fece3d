/*
 * Finishes a BBMI discover link once the store services list is loaded, returning false while the
 * list is null or empty. It looks for the item whose web app id equals the second path segment. It
 * rewrites the link to begin with that app's name, or the item's fallback name when the name is
 * empty, then hands it to CookieStore.launch and finishes. With no match it falls back to startup
 * or main.
 */
package com.welbetia.ui.activities;

import android.net.Uri;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.async.Task;
import com.welbetia.async.TaskException;
import com.welbetia.store.CookieStore;
import com.welbetia.store.dataobjects.StoreItem;
import com.welbetia.store.dataobjects.WebApp;

import java.util.ArrayList;
import java.util.List;

final class StoreAppLaunchTask implements Task {
    final OpenInBbmActivity activity;
    final ArrayList list;
    final Uri uri;

    public StoreAppLaunchTask(OpenInBbmActivity activity, ArrayList pathSegments, Uri uri) {
        this.activity = activity;
        this.list = pathSegments;
        this.uri = uri;

    }

    @Override
    public boolean run() throws TaskException {
        final List<? extends StoreItem> items = activity.getComponent3().getLoader().getServicesLoader().get();
        if (items != null && items.size() != 0) {
            final String path = (String) list.get(1);
            for (StoreItem item : items) {
                WebApp webApp = item.webApp;
                if (webApp.getId().equals(path)) {
                    String appName = webApp.name;
                    String name = TextUtils.isEmpty(appName) ? item.fallbackName : appName;
                    String url = uri.toString();

                    // strip the "bbmi://discover/<id>" prefix from the link
                    int length = 16 + path.length();
                    url = String.format("%s%s", name, url.substring(length));
                    String fullAppUrl = CookieStore.launch(url, activity.getApplicationContext(), Alaska.getSettings());
                    AppLogger.logDebug("OpenInBbmActivity  url " + url + " launched as advanced service " + fullAppUrl);
                    activity.finish();
                    return true;
                }
            }
            OpenInBbmActivity.openStartupOrMain(activity);
            activity.finish();
            return true;
        }

        return false;
    }
}
