/*
 * Connects a GlideWithProgressHelper to the photo preview and its progress indicator under a given
 * root, and later releases them. Both ids must be present; the preview must be an ImageView, and
 * the progress indicator may be any View. unbind nulls both fields and the target, so a repeated
 * unbind throws IllegalStateException.
 */
package com.welbetia.media.preview;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class MediaPreviewActivity$GlideWithProgressHelper_ViewBinding<T extends MediaPreviewActivity.GlideWithProgressHelper> implements Unbinder {
   protected T target;

   @Override
   public final void unbind() {
      T helper = this.target;
      if(helper == null) {
         throw new IllegalStateException("Bindings already cleared.");
      } else {
         helper.photoPreview = null;
         helper.photoProgress = null;
         this.target = null;
      }
   }

   public MediaPreviewActivity$GlideWithProgressHelper_ViewBinding(T target, View view) {
      this.target = target;
      target.photoPreview = Utils.findRequiredViewAsType(view, R.id.photo_preview, "field 'photoPreview'", ImageView.class);
      target.photoProgress = Utils.findRequiredView(view, R.id.photo_progress, "field 'photoProgress'");
   }
}
