/*
 * Looks up the four view fields of a BBMLargeMessageView by id, casting each to its declared type,
 * and nulls them in unbind. A missing id or wrong type throws with the quoted field description.
 * Calling unbind after it has already run throws because target is then null.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BBMLargeMessageView_ViewBinding<T extends BBMLargeMessageView> implements Unbinder {
    /**
     * Null once unbind has run.
     */
    protected T target;

    public BBMLargeMessageView_ViewBinding(T t, View view) {
        this.target = t;
        t.messageBody = Utils.findRequiredViewAsType(view, R.id.large_message_body, "field 'messageBody'", LinkifyTextView.class);
        t.messageDate = Utils.findRequiredViewAsType(view, R.id.message_date, "field 'messageDate'", TextView.class);
        t.messageStatus = Utils.findRequiredViewAsType(view, R.id.message_status, "field 'messageStatus'", ImageView.class);
        t.readMessageStatus = Utils.findRequiredViewAsType(view, R.id.read_message_textview, "field 'readMessageStatus'", TextView.class);
    }

    @Override
    public final void unbind() {
        T t = this.target;
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.messageBody = null;
        t.messageDate = null;
        t.messageStatus = null;
        t.readMessageStatus = null;
        this.target = null;
    }
}
