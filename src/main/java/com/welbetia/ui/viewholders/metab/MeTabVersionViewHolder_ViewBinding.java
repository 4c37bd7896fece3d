/*
 * Binds the version_name view of a version row to MeTabVersionViewHolder's name field and routes
 * its clicks to click; unbind clears both.
 */
package com.welbetia.ui.viewholders.metab;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class MeTabVersionViewHolder_ViewBinding<T extends MeTabVersionViewHolder> implements Unbinder {
    protected T target;

    private View versionNameView;

    public MeTabVersionViewHolder_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // One view is both the name field and the click target, so it is looked up once and then
        // cast to TextView.
        view = Utils.findRequiredView(source, R.id.version_name, "field 'name' and method 'click'");
        target.name = Utils.castView(view, R.id.version_name, "field 'name'", TextView.class);
        versionNameView = view;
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
        // unbind throws if called again after target was cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.name = null;

        versionNameView.setOnClickListener(null);
        versionNameView = null;

        this.target = null;
    }
}
