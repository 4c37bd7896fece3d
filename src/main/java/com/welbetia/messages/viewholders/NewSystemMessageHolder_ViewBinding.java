/*
 * Binds NewSystemMessageHolder.messageBody to the message_body text view; unbind clears that field
 * and throws if the bindings are already cleared.
 */
package com.welbetia.messages.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class NewSystemMessageHolder_ViewBinding<T extends NewSystemMessageHolder> implements Unbinder {
    protected T target;
    
    
    public NewSystemMessageHolder_ViewBinding(T target, View source) {
        this.target = target;
        
        // Throws if the layout lacks message_body or that view is not a TextView.
        target.messageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field 'messageBody'", TextView.class);
    }
    
    @Override
    public void unbind() {
        T target = this.target;
        if(target == null) throw new IllegalStateException("Bindings already cleared.");
        
        target.messageBody = null;
        this.target = null;
    }
}
