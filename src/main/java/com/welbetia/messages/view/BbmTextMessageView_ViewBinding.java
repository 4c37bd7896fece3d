/*
 * Fills the four view fields of a BbmTextMessageView by looking their ids up under the given root
 * view, and nulls them again in unbind. Every field is required, so a layout lacking any of these
 * ids fails at construction.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BbmTextMessageView_ViewBinding<T extends BbmTextMessageView> implements Unbinder {
    protected T target;

    public BbmTextMessageView_ViewBinding(T target, View view) {
        this.target = target;

        // Throws if the id is absent or the view is not the requested type; the quoted field name
        // appears in that error.
        target.messageBody = Utils.findRequiredViewAsType(view, R.id.message_body, "field 'messageBody'", LinkifyTextView.class);
        target.messageDateContainer = Utils.findRequiredView(view, R.id.message_date_status_container, "field 'messageDateContainer'");
        target.messageStatus = Utils.findRequiredViewAsType(view, R.id.message_status, "field 'messageStatus'", ImageView.class);
        target.messageDate = Utils.findRequiredViewAsType(view, R.id.message_date, "field 'messageDate'", TextView.class);
    }

    @Override public final void unbind() {
        T target = this.target;
        // The target is cleared at the end of unbind, so a second unbind call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.messageBody = null;
        target.messageDateContainer = null;
        target.messageStatus = null;
        target.messageDate = null;

        this.target = null;
    }
}
