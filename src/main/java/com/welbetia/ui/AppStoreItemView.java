/*
 * Renders one app tile in the store grid. setApp shows the badge only when the app is new since
 * the "apps_last_viewed_time" mark and sets a title that may wrap. It then hands the icon URL to
 * the shared image loader. The last bound icon URL is kept, so a reused view drops its old picture
 * only when the URL changes.
 */
package com.welbetia.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.store.dataobjects.WebApp;
import com.welbetia.ui.views.BadgeTextView;

/**
 * View that displays application item and its associated title in app store view.
 */
public final class AppStoreItemView extends RelativeLayout {

    public ImageView iconView;
    private View badgeView;
    private TextView titleView;
    /**
     * Holds the icon URL from the last setApp call. setApp compares it with the incoming
     * app.iconUrl.
     */
    private String boundAppId = "";

    public AppStoreItemView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.view_app_store_item, this, true);
        // The badge is cast to BadgeTextView but kept as a plain View, because only its visibility
        // changes here.
        this.badgeView = (BadgeTextView) findViewById(R.id.app_badge);
        this.iconView = (ImageView) findViewById(R.id.appView);
        this.titleView = (TextView) findViewById(R.id.app_titleView);
    }

    public final void setApp(final WebApp app) {
        final String appName = app.name;
        if (app.isNewSince("apps_last_viewed_time")) {
            badgeView.setVisibility(VISIBLE);
        } else {
            badgeView.setVisibility(GONE);
        }
        titleView.setText(appName);
        titleView.setSingleLine(false);

        // Clear the old icon only when the view is bound to another app
        if (!TextUtils.equals(boundAppId, app.iconUrl)) {
            // For the same URL, the current drawable stays on screen until the loader shows the
            // image again.
            iconView.setImageDrawable(null);
            boundAppId = app.iconUrl;
        }
        // This runs on every bind, even when the URL is unchanged.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(app.iconUrl, iconView);
    }
}
