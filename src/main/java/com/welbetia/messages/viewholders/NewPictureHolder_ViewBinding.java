/*
 * Connects a NewPictureHolder to its message view: the picture attachment forwards taps to
 * onImageClicked and long presses to onImageLongClick. No fields of the holder are assigned, so
 * unbind only detaches the listeners and drops the target.
 */
package com.welbetia.messages.viewholders;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class NewPictureHolder_ViewBinding<T extends NewPictureHolder> implements Unbinder {
    protected T target;
    
    private View pictureAttachment;
    public NewPictureHolder_ViewBinding(final T target, View source) {
        this.target = target;
        
        View view;
        // Throws if the view has no picture attachment id; the description names the two handlers
        // that need it.
        view = Utils.findRequiredView(source, R.id.message_picture_attachment, "method 'onImageClicked' and method 'onImageLongClick'");
        pictureAttachment = view;
        // The debouncing listener drops rapid repeat taps, so one burst of taps starts a single
        // lookup task.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onImageClicked();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.onImageLongClick();
            }
        });
    }
    
    @Override
    public void unbind() {
        // Fails on a second call, because the first call clears target at its end.
        if(target == null) throw new IllegalStateException("Bindings already cleared.");
        
        
        pictureAttachment.setOnClickListener(null);
        pictureAttachment.setOnLongClickListener(null);
        pictureAttachment = null;
        
        this.target = null;
    }
}
