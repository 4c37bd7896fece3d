/*
 * The constructor inflates the layout once. setServiceItem fills the name and icon from a
 * ServiceItem. showSplat and hideSplat switch the new mark on their own, so a reused view keeps
 * its mark until one of them is called.
 */
package com.welbetia.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.store.dataobjects.ServiceItem;

/**
 * One service of the discover page: its stored icon, its name and a mark while it is new.
 */
public final class ServiceItemView extends RelativeLayout {
    private final ImageView iconView;
    private final TextView nameView;
    private final View splatView;

    public ServiceItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_service_item, this, true);
        iconView = (ImageView) findViewById(R.id.service_icon);
        nameView = (TextView) findViewById(R.id.service_name);
        splatView = findViewById(R.id.service_splat);
    }

    public void setServiceItem(ServiceItem item) {
        // item and item.webApp must be non-null.
        nameView.setText(item.webApp.name);
        // An empty or null path clears the icon, so a reused view shows no earlier service's icon.
        if (TextUtils.isEmpty(item.iconPath)) {
            iconView.setImageDrawable(null);
        } else {
            // The file is decoded at full size on the calling thread. If decoding fails,
            // decodeFile returns null and the icon is left empty.
            iconView.setImageBitmap(BitmapFactory.decodeFile(item.iconPath));
        }
    }

    public void showSplat() {
        splatView.setVisibility(View.VISIBLE);
    }

    public void hideSplat() {
        splatView.setVisibility(View.GONE);
    }
}
