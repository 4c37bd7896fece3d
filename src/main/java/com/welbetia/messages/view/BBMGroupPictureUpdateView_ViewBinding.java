/*
 * Sets and clears the three view fields of a BBMGroupPictureUpdateView, looking each one up by id
 * in the given root and casting it to the field's declared type. A missing or mistyped view throws
 * during construction. unbind throws if called a second time, since target is nulled at its end.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.RoundedObservingImageView;

public class BBMGroupPictureUpdateView_ViewBinding<T extends BBMGroupPictureUpdateView> implements Unbinder {
    protected T target;

    public BBMGroupPictureUpdateView_ViewBinding(T t, View view) {
        this.target = t;
        t.image = Utils.findRequiredViewAsType(view, R.id.image, "field 'image'", RoundedObservingImageView.class);
        t.contentInfo = Utils.findRequiredViewAsType(view, R.id.content_info, "field 'contentInfo'", LinkifyTextView.class);
        t.messageDate = Utils.findRequiredViewAsType(view, R.id.message_date, "field 'messageDate'", TextView.class);
    }

    @Override
    public final void unbind() {
        T t = this.target;
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.image = null;
        t.contentInfo = null;
        t.messageDate = null;
        this.target = null;
    }
}
