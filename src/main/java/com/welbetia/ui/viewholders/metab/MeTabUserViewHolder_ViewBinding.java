/*
 * Wires a user row's avatar, name, status and arrow views into MeTabUserViewHolder and forwards
 * taps on user_layout to its click method; unbind undoes both.
 */
package com.welbetia.ui.viewholders.metab;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.AvatarView;

public class MeTabUserViewHolder_ViewBinding<T extends MeTabUserViewHolder> implements Unbinder {
    protected T target;

    private View userLayout;

    public MeTabUserViewHolder_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Each lookup throws if the id is missing or the view is not of the expected class, so a
        // mismatched layout fails here at binding rather than later on use.
        target.avatar = Utils.findRequiredViewAsType(source, R.id.user_avatar, "field 'avatar'", AvatarView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'name'", TextView.class);
        target.status = Utils.findRequiredViewAsType(source, R.id.user_status, "field 'status'", TextView.class);
        target.arrow = Utils.findRequiredViewAsType(source, R.id.arrow, "field 'arrow'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.user_layout, "method 'click'");
        // Only user_layout gets a listener; it is stored so unbind can detach it.
        userLayout = view;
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
        // Fails on a second unbind, since target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.avatar = null;
        target.name = null;
        target.status = null;
        target.arrow = null;

        // Detaching the listener drops the listener's reference to the holder.
        userLayout.setOnClickListener(null);
        userLayout = null;

        this.target = null;
    }
}
