/*
 * Sets the two fields of a BBMListCommentView from a root view by id, with LinkifyTextView and
 * LinearLayout casts, and clears them in unbind. A missing or mistyped view throws at
 * construction, and a second unbind throws because target has been nulled.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BBMListCommentView_ViewBinding<T extends BBMListCommentView> implements Unbinder {
    protected T target;

    public BBMListCommentView_ViewBinding(T t, View view) {
        this.target = t;
        t.listCommentContent = Utils.findRequiredViewAsType(view, R.id.list_comment_content, "field 'listCommentContent'", LinkifyTextView.class);
        t.listCommentContainer = Utils.findRequiredViewAsType(view, R.id.list_comment_container, "field 'listCommentContainer'", LinearLayout.class);
    }

    @Override
    public final void unbind() {
        T t = this.target;
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.listCommentContent = null;
        t.listCommentContainer = null;
        this.target = null;
    }
}
