/*
 * Fills BottomNavigationItemView's three view fields from a source view and clears them again on
 * unbind.
 */
package com.welbetia.bali.ui.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class BottomNavigationItemView_ViewBinding<T extends BottomNavigationItemView> implements
        Unbinder {
    protected T target;

    /**
     * Each lookup is required, so a missing id or a wrong view type fails here, and the message
     * names the quoted field.
     */
    public BottomNavigationItemView_ViewBinding(T target, View source) {
        this.target = target;

        target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
        target.iconView = Utils.findRequiredViewAsType(source, R.id.icon, "field 'iconView'", ImageView.class);
        target.badgeCountView = Utils.findRequiredViewAsType(source, R.id.badge_count, "field 'badgeCountView'", TextView.class);
    }

    @Override
    public final void unbind() {
        T target_ = target;
        // A second unbind throws, because the first call nulls target.
        if (target_ == null) throw new IllegalStateException("Bindings already cleared.");

        target_.titleView = null;
        target_.iconView = null;
        target_.badgeCountView = null;

        target = null;
    }
}
