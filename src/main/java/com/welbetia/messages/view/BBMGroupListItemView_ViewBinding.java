/*
 * Assigns the seven view fields of a BBMGroupListItemView from a root view by id and nulls them on
 * unbind. Each required lookup throws with the quoted field description when the id is absent or
 * the view cannot be cast to the requested class, such as InlineImageTextView for commentView.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.InlineImageTextView;

public class BBMGroupListItemView_ViewBinding<T extends BBMGroupListItemView> implements Unbinder {
    /**
     * Holds the bound object between construction and unbind. Null afterwards marks the binding as
     * spent.
     */
    protected T target;

    public BBMGroupListItemView_ViewBinding(T t, View view) {
        this.target = t;
        // Lookups run in this order, so if several ids are missing, the first failure reported is
        // for subTitle.
        t.subTitle = Utils.findRequiredViewAsType(view, R.id.list_item_subtitle, "field 'subTitle'", TextView.class);
        t.title = Utils.findRequiredViewAsType(view, R.id.list_item_title, "field 'title'", TextView.class);
        t.viewListItem = Utils.findRequiredViewAsType(view, R.id.view_list_item, "field 'viewListItem'", TextView.class);
        t.messageDate = Utils.findRequiredViewAsType(view, R.id.message_date, "field 'messageDate'", TextView.class);
        t.listDeletedContainer = Utils.findRequiredViewAsType(view, R.id.list_deleted_container, "field 'listDeletedContainer'", LinearLayout.class);
        t.listItemContainer = Utils.findRequiredViewAsType(view, R.id.list_item_container, "field 'listItemContainer'", LinearLayout.class);
        t.commentView = Utils.findRequiredViewAsType(view, R.id.chat_update_bubble_comment_textview, "field 'commentView'", InlineImageTextView.class);
    }

    @Override
    public final void unbind() {
        T t = this.target;
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.subTitle = null;
        t.title = null;
        t.viewListItem = null;
        t.messageDate = null;
        t.listDeletedContainer = null;
        t.listItemContainer = null;
        t.commentView = null;
        this.target = null;
    }
}
