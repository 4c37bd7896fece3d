/*
 * Looks up the name and icon views of a channel row, stores them in the holder's fields, and sets
 * them to null on unbind.
 */
package com.welbetia.ui.viewholders.metab;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.ObservingImageView;

public class MeTabMyChannelViewHolder_ViewBinding<T extends MeTabMyChannelViewHolder> implements Unbinder {
    protected T target;

    public MeTabMyChannelViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view is not of the given
        // class.
        target.name = Utils.findRequiredViewAsType(source, R.id.mychannel_name, "field 'name'", TextView.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.mychannel_icon, "field 'icon'", ObservingImageView.class);
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // Calling unbind twice throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.name = null;
        target.icon = null;

        this.target = null;
    }
}
