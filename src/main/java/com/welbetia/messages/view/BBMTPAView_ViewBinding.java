/*
 * Links the content and icon fields of a BBMTPAView to views found by id under the supplied root,
 * and unlinks them on unbind.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BBMTPAView_ViewBinding<T extends BBMTPAView> implements Unbinder {
    protected T target;

    public BBMTPAView_ViewBinding(T target, View view) {
        this.target = target;
        target.tpaContent = Utils.findRequiredViewAsType(view, R.id.tpa_content, "field 'tpaContent'", LinkifyTextView.class);
        target.tpaIcon = Utils.findRequiredViewAsType(view, R.id.tpa_icon, "field 'tpaIcon'", ImageView.class);
    }

    @Override // butterknife.Unbinder
    public final void unbind() {
        // A null target marks a binding already released, so unbind works once and throws on any
        // later call.
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.tpaContent = null;
        target.tpaIcon = null;
        this.target = null;
    }
}
