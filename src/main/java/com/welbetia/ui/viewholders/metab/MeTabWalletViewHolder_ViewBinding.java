/*
 * Binds the wallet row's name, icon and mMark views into MeTabWalletViewHolder and sends
 * setting_layout taps to its onClick; unbind releases them.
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

public class MeTabWalletViewHolder_ViewBinding<T extends MeTabWalletViewHolder> implements Unbinder {
    protected T target;

    private View settingLayout;

    public MeTabWalletViewHolder_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.name = Utils.findRequiredViewAsType(source, R.id.setting_name, "field 'name'", TextView.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.setting_icon, "field 'icon'", ImageView.class);
        target.mMark = Utils.findRequiredViewAsType(source, R.id.setting_exclamation, "field 'mMark'", BadgeTextView.class);
        // Uses the same ids as MeTabSettingViewHolder_ViewBinding, so either holder can bind a row
        // built from that layout.
        view = Utils.findRequiredView(source, R.id.setting_layout, "method 'onClick'");
        settingLayout = view;
        // Debounced; onClick takes no argument, so the clicked view is not passed on.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick();
            }

        });
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // Throws on a repeated unbind, since the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.name = null;
        target.icon = null;
        target.mMark = null;

        settingLayout.setOnClickListener(null);
        settingLayout = null;

        this.target = null;
    }
}
