/*
 * Fills MeTabSettingViewHolder's name, icon and mMark fields from a setting row and forwards taps
 * on setting_layout to its click method, passing the tapped view; unbind clears the fields and the
 * listener.
 */
package com.welbetia.ui.viewholders.metab;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.views.BadgeTextView;

public class MeTabSettingViewHolder_ViewBinding<T extends MeTabSettingViewHolder> implements Unbinder {
    protected T target;

    private View settingLayout;

    public MeTabSettingViewHolder_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.name = Utils.findRequiredViewAsType(source, R.id.setting_name, "field 'name'", TextView.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.setting_icon, "field 'icon'", ImageView.class);
        target.mMark = Utils.findRequiredViewAsType(source, R.id.setting_exclamation, "field 'mMark'", BadgeTextView.class);
        // Throws, naming the click method, if the row has no setting_layout view.
        view = Utils.findRequiredView(source, R.id.setting_layout, "method 'click'");
        settingLayout = view;
        // Debounced listener; the clicked view is handed to click as it is.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.click(v);
            }

        });
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // A repeated unbind throws, because target was set to null the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.name = null;
        target.icon = null;
        target.mMark = null;

        settingLayout.setOnClickListener(null);
        settingLayout = null;

        this.target = null;
    }
}
