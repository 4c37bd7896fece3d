/*
 * Connects the four view fields of SelectContactsActivity to their views in a given source view,
 * and clears them again on unbind. The constructor must run before the activity reads those
 * fields.
 */
package com.welbetia.ui.activities;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;

import com.zennonix.app.R;
import com.welbetia.ui.SearchEditText;

public class SelectContactsActivity_ViewBinding<T extends SelectContactsActivity> implements Unbinder {
    protected T target;

    /**
     * Each lookup finds the view by id and casts it to the field's type; the quoted field name
     * identifies the failing field if the view is missing or has another type.
     */
    public SelectContactsActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.mSelectedContactRecyclerVew = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.selected_contact_recyclerview, "field 'mSelectedContactRecyclerVew'", RecyclerView.class);
        target.mContactRecyclerView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.contact_recyclerview, "field 'mContactRecyclerView'", RecyclerView.class);
        target.mToolbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.main_toolbar, "field 'mToolbar'", Toolbar.class);
        target.mSearchEditText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.et_search_contacts, "field 'mSearchEditText'", SearchEditText.class);
    }

    @Override
    public final void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            target.mSelectedContactRecyclerVew = null;
            target.mContactRecyclerView = null;
            target.mToolbar = null;
            target.mSearchEditText = null;
            this.target = null;
        }
    }
}
