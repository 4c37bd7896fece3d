/*
 * Binds AlbumViewHolder's four view fields by id and routes clicks on the gallery_root_item view
 * to onAlbumClick through a DebouncingOnClickListener. unbind nulls those fields, detaches the
 * click listener and clears the target, so a second unbind throws IllegalStateException.
 */
package com.welbetia.gallery.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.SquaredImageView;

public class AlbumViewHolder_ViewBinding<T extends AlbumViewHolder> implements Unbinder {
  protected T target;

  /**
   * The root view is kept so unbind can remove the click listener it installed; that anonymous
   * listener captures target and would otherwise stay reachable from the view.
   */
  private View rootItemView;

  public AlbumViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'thumbnail'", SquaredImageView.class);
    target.albumSelected = Utils.findRequiredViewAsType(source, R.id.album_selected, "field 'albumSelected'", TextView.class);
    target.albumCounter = Utils.findRequiredViewAsType(source, R.id.album_counter, "field 'albumCounter'", TextView.class);
    target.albumName = Utils.findRequiredViewAsType(source, R.id.album_name, "field 'albumName'", TextView.class);
    // The string names the method that needs this view; a required lookup fails if source has no
    // view with this id.
    View view = Utils.findRequiredView(source, R.id.gallery_root_item, "method 'onAlbumClick'");
    rootItemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onAlbumClick(v);
      }
    });
  }

  @Override
  public final void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.thumbnail = null;
    target.albumSelected = null;
    target.albumCounter = null;
    target.albumName = null;

    rootItemView.setOnClickListener(null);
    rootItemView = null;

    this.target = null;
  }
}
