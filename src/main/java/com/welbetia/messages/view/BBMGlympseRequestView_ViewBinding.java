/*
 * Looks up six child views of a request bubble by resource id and stores them straight into
 * package-visible fields of a BBMGlympseRequestView, then nulls them again in unbind. A missing id
 * or a view of the wrong type makes the lookup throw, and the quoted field description appears in
 * the message.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class BBMGlympseRequestView_ViewBinding<T extends BBMGlympseRequestView> implements Unbinder {
    /**
     * Kept only so unbind can reach the same view. It is nulled at the end of unbind, so a second
     * call hits the throw.
     */
    protected T target;

    public BBMGlympseRequestView_ViewBinding(T t, View view) {
        this.target = t;
        t.acceptButton = Utils.findRequiredViewAsType(view, R.id.accept_request_of_glympse, "field 'acceptButton'", TextView.class);
        t.requestSent = Utils.findRequiredViewAsType(view, R.id.request_sent, "field 'requestSent'", TextView.class);
        t.messageDate = Utils.findRequiredViewAsType(view, R.id.message_date, "field 'messageDate'", TextView.class);
        t.messageStatusIcon = Utils.findRequiredViewAsType(view, R.id.message_status, "field 'messageStatusIcon'", ImageView.class);
        t.locationLabel = Utils.findRequiredViewAsType(view, R.id.message_request_realtime_location_label, "field 'locationLabel'", TextView.class);
        t.divider = Utils.findRequiredView(view, R.id.glympse_divider, "field 'divider'");
    }

    @Override
    public final void unbind() {
        T t = this.target;
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.acceptButton = null;
        t.requestSent = null;
        t.messageDate = null;
        t.messageStatusIcon = null;
        t.locationLabel = null;
        t.divider = null;
        this.target = null;
    }
}
