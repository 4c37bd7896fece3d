/*
 * Connects an EmoticonPanelHolder to views under a given root and later releases them. The
 * constructor looks up the root layout and the emoticon input panel by id, and fails if either is
 * missing or has the wrong type. unbind nulls both fields and the held target, so a second unbind
 * throws IllegalStateException.
 */
package com.welbetia.media.preview;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonPanelViewLayout;

public class MediaPreviewActivity$EmoticonPanelHolder_ViewBinding<T extends MediaPreviewActivity.EmoticonPanelHolder> implements Unbinder {
   protected T target;

   @Override
   public final void unbind() {
      T holder = this.target;
      if(holder == null) {
         throw new IllegalStateException("Bindings already cleared.");
      } else {
         holder.rootView = null;
         holder.emoticonInputPanel = null;
         this.target = null;
      }
   }

   public MediaPreviewActivity$EmoticonPanelHolder_ViewBinding(T target, View view) {
      this.target = target;
      target.rootView = Utils.findRequiredViewAsType(view, R.id.viewRoot, "field 'rootView'", EmoticonPanelViewLayout.class);
      target.emoticonInputPanel = Utils.findRequiredViewAsType(view, R.id.emoticon_input_panel, "field 'emoticonInputPanel'", EmoticonInputPanel.class);
   }
}
