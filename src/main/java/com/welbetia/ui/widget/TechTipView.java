package com.welbetia.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * The groups tech tip view.
 *
 */
public final class TechTipView extends TipPopupWindow {

    /**
     * Constructor.
     *
     * @param context     context
     * @param title       title resource identifier
     * @param body        body resource identifier
     * @param image       image resource identifier
     */
    public TechTipView(Context context, int title, int body, int image) {
        // title, body and image are resource IDs. An unknown ID makes setText or setImageResource
        // fail with Resources.NotFoundException.
        final View view = LayoutInflater.from(context).inflate(R.layout.view_tech_tip, null);
        ((TextView) view.findViewById(R.id.tech_tip_title)).setText(title);
        ((TextView) view.findViewById(R.id.tech_tip_body)).setText(body);
        ((ImageView) view.findViewById(R.id.tech_tip_image)).setImageResource(image);
        attachTouchDismiss(view);
    }

    public TechTipView(Context context, int layout) {
        // The layout is shown as inflated; no fields are filled in.
        final View view = LayoutInflater.from(context).inflate(layout, null);
        attachTouchDismiss(view);
    }
}
