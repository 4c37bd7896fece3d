/*
 * Wires a MediaViewHolder to its layout: finds the image and text views by id, stores them in the
 * holder, and routes clicks on the image to the holder's onClick. unbind undoes this once and
 * throws on a second call.
 */
package com.welbetia.media.preview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class MediaListAdapter$MediaViewHolder_ViewBinding<T extends MediaListAdapter.MediaViewHolder>
        implements Unbinder {

    protected T target;

    private View clickableView;

    public MediaListAdapter$MediaViewHolder_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.img_media, "field 'imgMedia' and method 'onClick'");
        target.imgMedia = Utils.castView(view, R.id.img_media, "field 'imgMedia'", ImageView.class);
        // The image view is kept here so unbind can detach its click listener after the holder's
        // fields are nulled.
        clickableView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick();
            }
        });
        target.tvMedia = Utils.findRequiredViewAsType(source, R.id.tv_media, "field 'tvMedia'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.imgMedia = null;
        target.tvMedia = null;

        clickableView.setOnClickListener(null);
        clickableView = null;

        // Clearing target marks the binding as spent, which the null check above relies on.
        this.target = null;
    }
}
