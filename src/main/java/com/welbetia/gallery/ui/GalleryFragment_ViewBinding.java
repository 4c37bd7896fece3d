/*
 * Binds seven view fields of a GalleryFragment by id from an inflated layout and sets them back to
 * null on unbind. The required lookups throw when a view is missing or has another type, naming
 * the field in the message.
 */
package com.welbetia.gallery.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;

public class GalleryFragment_ViewBinding<T extends GalleryFragment> implements Unbinder {
    protected T target;

    /**
     * Fields are written straight onto the target, so they stay valid from construction until
     * unbind.
     */
    public GalleryFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.mButtonToolbar = Utils.findRequiredViewAsType(source, R.id.button_toolbar, "field 'mButtonToolbar'", ButtonToolbar.class);
        target.mSubTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_subtitle, "field 'mSubTitle'", TextView.class);
        target.mBtnWrapper = Utils.findRequiredView(source, R.id.btn_wrapper, "field 'mBtnWrapper'");
        target.galleryTab = Utils.findRequiredViewAsType(source, R.id.gallery_tab, "field 'galleryTab'", TabLayout.class);
        target.galleryAlbums = Utils.findRequiredViewAsType(source, R.id.gallery_album_pager, "field 'galleryAlbums'", ViewPager.class);
        target.galleryAlbumContainer = Utils.findRequiredView(source, R.id.gallery_album_container, "field 'galleryAlbumContainer'");
        target.galleryMedias = Utils.findRequiredViewAsType(source, R.id.gallery_recycleview, "field 'galleryMedias'", RecyclerView.class);
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // unbind may run only once; target is cleared at the end, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mButtonToolbar = null;
        target.mSubTitle = null;
        target.mBtnWrapper = null;
        target.galleryTab = null;
        target.galleryAlbums = null;
        target.galleryAlbumContainer = null;
        target.galleryMedias = null;

        this.target = null;
    }
}
