/*
 * Fills the seven annotated fields of a BBMGlympseView from its view tree by resource id and
 * clears them in unbind. This is the Target_ViewBinding shape that ButterKnife.bind in
 * BBMGlympseView's constructor looks up, so the field names and ids here must stay in step with
 * the @BindView annotations there.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class BBMGlympseView_ViewBinding<T extends BBMGlympseView> implements Unbinder {
    protected T target;

    public BBMGlympseView_ViewBinding(T t, View view) {
        this.target = t;
        t.locationLabel = Utils.findRequiredViewAsType(view, R.id.message_realtime_location_label, "field 'locationLabel'", TextView.class);
        t.expireTime = Utils.findRequiredViewAsType(view, R.id.message_realtime_location_expire_time, "field 'expireTime'", TextView.class);
        t.glympseButton = Utils.findRequiredViewAsType(view, R.id.glympse_button, "field 'glympseButton'", TextView.class);
        t.glympseIcon = Utils.findRequiredViewAsType(view, R.id.message_realtime_location_glympse_icon, "field 'glympseIcon'", ImageView.class);
        t.messageDate = Utils.findRequiredViewAsType(view, R.id.message_date, "field 'messageDate'", TextView.class);
        t.messageStatus = Utils.findRequiredViewAsType(view, R.id.message_status, "field 'messageStatus'", ImageView.class);
        // glympseDivider is found as a plain View with no type cast, which matches its View field
        // type.
        t.glympseDivider = Utils.findRequiredView(view, R.id.glympse_divider, "field 'glympseDivider'");
    }

    @Override
    public final void unbind() {
        T t = this.target;
        // target is nulled at the end, so a second unbind throws here instead of silently passing.
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.locationLabel = null;
        t.expireTime = null;
        t.glympseButton = null;
        t.glympseIcon = null;
        t.messageDate = null;
        t.messageStatus = null;
        t.glympseDivider = null;
        this.target = null;
    }
}
