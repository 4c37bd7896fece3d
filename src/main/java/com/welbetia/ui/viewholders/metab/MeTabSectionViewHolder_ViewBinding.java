/*
 * Binds a section row's name, show-more and arrow views into MeTabSectionViewHolder and sends
 * show-more clicks to its OnClick; unbind undoes both.
 */
package com.welbetia.ui.viewholders.metab;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class MeTabSectionViewHolder_ViewBinding<T extends MeTabSectionViewHolder> implements Unbinder {
    protected T target;

    private View showMoreView;

    public MeTabSectionViewHolder_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.name = Utils.findRequiredViewAsType(source, R.id.section_name, "field 'name'", TextView.class);
        // show_more is both the showMore field and the click target, so it is fetched once and
        // then cast to TextView.
        view = Utils.findRequiredView(source, R.id.show_more, "field 'showMore' and method 'OnClick'");
        target.showMore = Utils.castView(view, R.id.show_more, "field 'showMore'", TextView.class);
        // Stored so unbind can detach the listener after the holder's fields are cleared.
        showMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.OnClick();
            }

        });
        target.arrow = Utils.findRequiredViewAsType(source, R.id.arrow, "field 'arrow'", ImageView.class);
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // unbind may run only once; target is null after that.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.name = null;
        target.showMore = null;
        target.arrow = null;

        showMoreView.setOnClickListener(null);
        showMoreView = null;

        this.target = null;
    }
}
