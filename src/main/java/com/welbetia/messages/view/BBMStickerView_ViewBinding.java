/*
 * Fills the four view fields of a BBMStickerView by id lookups in a given root view and clears
 * them again on unbind. The target is held until unbind, which nulls each field and then the
 * reference, so a second unbind fails.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class BBMStickerView_ViewBinding<T extends BBMStickerView> implements Unbinder {
    protected T target;

    /**
     * Each lookup throws if the id is missing or the view is not of the stated type, and the
     * quoted field name goes into that error message. Fields are assigned in the order listed, so
     * a failure midway leaves the earlier ones set.
     */
    public BBMStickerView_ViewBinding(T target, View view) {
        this.target = target;
        target.stickerImage = Utils.findRequiredViewAsType(view, R.id.sticker_image, "field 'stickerImage'", ImageView.class);
        target.messagedate = Utils.findRequiredViewAsType(view, R.id.message_date, "field 'messagedate'", TextView.class);
        target.messageStatus = Utils.findRequiredViewAsType(view, R.id.message_status, "field 'messageStatus'", ImageView.class);
        target.datetimeContainer = Utils.findRequiredViewAsType(view, R.id.datetime_status_container, "field 'datetimeContainer'", ViewGroup.class);
    }

    @Override // butterknife.Unbinder
    public final void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.stickerImage = null;
        target.messagedate = null;
        target.messageStatus = null;
        target.datetimeContainer = null;
        this.target = null;
    }
}
