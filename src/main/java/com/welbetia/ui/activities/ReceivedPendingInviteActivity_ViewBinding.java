/*
 * Fills the five view fields of ReceivedPendingInviteActivity from a layout and clears them again
 * on unbind.
 */
package com.welbetia.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.AvatarView;

public class ReceivedPendingInviteActivity_ViewBinding<T extends ReceivedPendingInviteActivity> implements Unbinder {
   /**
    * Held until unbind, which uses it to reach the fields and then drops it.
    */
   protected T target;

   public ReceivedPendingInviteActivity_ViewBinding(T target, View source) {
      this.target = target;
      // findRequiredViewAsType fails if the id is missing or the view has another type; the quoted
      // field name is used in that error.
      target.mAvatar = Utils.findRequiredViewAsType(source, R.id.received_pending_avatar, "field 'mAvatar'", AvatarView.class);
      target.mName = Utils.findRequiredViewAsType(source, R.id.received_pending_name, "field 'mName'", TextView.class);
      target.mPin = Utils.findRequiredViewAsType(source, R.id.received_pending_pin, "field 'mPin'", TextView.class);
      target.mMessage = Utils.findRequiredViewAsType(source, R.id.received_pending_message, "field 'mMessage'", TextView.class);
      target.mDate = Utils.findRequiredViewAsType(source, R.id.received_pending_date, "field 'mDate'", TextView.class);
   }

   @Override
   public final void unbind() {
      T target = this.target;
      // A second unbind finds target already null and throws instead of clearing again.
      if(target == null) {
         throw new IllegalStateException("Bindings already cleared.");
      } else {
         target.mAvatar = null;
         target.mName = null;
         target.mPin = null;
         target.mMessage = null;
         target.mDate = null;
         // Dropping target is what makes any later unbind call throw.
         this.target = null;
      }
   }
}
