/*
 * Copies optional child views of a source view into the representative fields of a
 * ChannelDetailsFragment. When a layout_chat_now view exists, its clicks are routed to the
 * fragment's chatNowOnClick. The constructor does the binding and unbind undoes it, nulling each
 * bound field and removing the click listener, so unbind may run only once per binding.
 */
package com.welbetia.ui.fragments;

import android.support.v7.widget.ViewStubCompat;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;

public class ChannelDetailsFragment_ViewBinding<T extends ChannelDetailsFragment> implements Unbinder {
    protected T target;
    /**
     * The view that got the click listener, kept so unbind can detach it; it stays null when the
     * layout has no layout_chat_now view.
     */
    private View target2;

    public ChannelDetailsFragment_ViewBinding(final T target, View source) {
        this.target = target;
        // Optional lookups leave a field null instead of failing when this layout lacks the id, so
        // the fragment has to null-check these fields before use.
        target.mViewStubChannelRepresentative = Utils.findOptionalViewAsType(source, R.id.channel_representative_layout, "field 'mViewStubChannelRepresentative'", ViewStubCompat.class);
        target.mChannelRepresentativeName = Utils.findOptionalViewAsType(source, R.id.channel_representative_name, "field 'mChannelRepresentativeName'", InlineImageTextView.class);
        target.mChannelRepresentativeLabel = Utils.findOptionalViewAsType(source, R.id.channel_representative_description, "field 'mChannelRepresentativeLabel'", InlineImageTextView.class);
        target.mChannelRepresentativeAvatar = Utils.findOptionalViewAsType(source, R.id.channel_representative_avatar, "field 'mChannelRepresentativeAvatar'", AvatarView.class);
        target.mChannelRepresentativeTopSeparator = Utils.findOptionalViewAsType(source, R.id.channel_representative_top_separator, "field 'mChannelRepresentativeTopSeparator'", ImageView.class);
        View view = source.findViewById(R.id.layout_chat_now);
        if (view != null) {
            this.target2 = view;
            // Butter Knife's debouncing listener ignores a click that follows too closely on the
            // previous one, so a quick double tap reaches chatNowOnClick once.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public final void doClick(View v) {
                    target.chatNowOnClick();
                }
            });
        }
    }

    @Override
    public final void unbind() {
        T t = this.target;
        // After the first unbind, target is null, so a second call fails here instead of silently
        // touching a released fragment.
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.mViewStubChannelRepresentative = null;
        t.mChannelRepresentativeName = null;
        t.mChannelRepresentativeLabel = null;
        t.mChannelRepresentativeAvatar = null;
        t.mChannelRepresentativeTopSeparator = null;
        if (this.target2 != null) {
            this.target2.setOnClickListener(null);
            this.target2 = null;
        }
        this.target = null;
    }
}
