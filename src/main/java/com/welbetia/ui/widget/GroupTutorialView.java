/*
 * Builds a tutorial popup from a layout, mirroring its two guide lines in right-to-left locales
 * and padding the top when the status bar is translucent.
 */
package com.welbetia.ui.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zennonix.app.R;
import com.welbetia.util.UiUtils;

/**
 * The group tutorial view.
 *
 */
public final class GroupTutorialView extends TipPopupWindow {

    /**
     * Constructor.
     *
     * @param context context
     */
    public GroupTutorialView(Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.view_group_tutorial, null);
        final ImageView topLine = (ImageView) view.findViewById(R.id.top_line);
        final ImageView bottomLine = (ImageView) view.findViewById(R.id.bottom_line);
        // Scale -1 flips a line horizontally; the else branch sets 1 so that the orientation
        // always matches the locale.
        if (UiUtils.isRtl()) {
            topLine.setScaleX(-1f);
            bottomLine.setScaleX(-1f);
        } else {
            topLine.setScaleX(1f);
            bottomLine.setScaleX(1f);
        }
        if (UiUtils.isStatusBarTranslucent()) {
            // Leave room for the translucent status bar.
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, context.getResources().getDisplayMetrics());
            view.setPadding(0, (int) dp, 0, 0);
        }
        attachTouchDismiss(view);
    }
}
