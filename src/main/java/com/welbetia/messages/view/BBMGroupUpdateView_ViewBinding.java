/*
 * Connects the eight view fields of a BBMGroupUpdateView to views found by id under a root and
 * releases them in unbind. Each lookup casts to the field's type, so the layout must supply
 * InlineImageTextView for comment and subtitle, ImageView for image and divider, TextView for
 * subject and LinearLayout for the three layouts, or construction throws.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.InlineImageTextView;

public class BBMGroupUpdateView_ViewBinding<T extends BBMGroupUpdateView> implements Unbinder {
    protected T target;

    public BBMGroupUpdateView_ViewBinding(T t, View view) {
        this.target = t;
        t.comment = Utils.findRequiredViewAsType(view, R.id.chat_update_bubble_comment_textview, "field 'comment'", InlineImageTextView.class);
        t.subtitle = Utils.findRequiredViewAsType(view, R.id.chat_update_bubble_subtitle, "field 'subtitle'", InlineImageTextView.class);
        t.image = Utils.findRequiredViewAsType(view, R.id.chat_update_bubble_imageView, "field 'image'", ImageView.class);
        t.subject = Utils.findRequiredViewAsType(view, R.id.chat_update_bubble_subject, "field 'subject'", TextView.class);
        t.upperLayout = Utils.findRequiredViewAsType(view, R.id.chat_update_bubble_upper_layer, "field 'upperLayout'", LinearLayout.class);
        t.lowerLayout = Utils.findRequiredViewAsType(view, R.id.chat_update_bubble_lower_layer, "field 'lowerLayout'", LinearLayout.class);
        t.subjectLayout = Utils.findRequiredViewAsType(view, R.id.chat_update_bubble_subject_layout, "field 'subjectLayout'", LinearLayout.class);
        // divider is cast to ImageView here, unlike the plain View dividers in the other bindings.
        t.divider = Utils.findRequiredViewAsType(view, R.id.message_body_divider, "field 'divider'", ImageView.class);
    }

    @Override
    public final void unbind() {
        T t = this.target;
        // Guards against a second unbind, since target is null only once a previous call has
        // completed.
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.comment = null;
        t.subtitle = null;
        t.image = null;
        t.subject = null;
        t.upperLayout = null;
        t.lowerLayout = null;
        t.subjectLayout = null;
        t.divider = null;
        this.target = null;
    }
}
