/*
 * Generated ButterKnife binding that fills the activity's view fields from a root view and clears
 * them again. The constructor resolves each id within the given view. findRequiredView and
 * findRequiredViewAsType throw when a view is missing or has the wrong type, so a layout change
 * fails at bind time. unbind nulls the fields and the target, so a second call throws
 * IllegalStateException.
 */
package com.welbetia.ui.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class CustomPinCreateActivity_ViewBinding<T extends CustomPinCreateActivity> implements Unbinder {
    protected T target;

    public CustomPinCreateActivity_ViewBinding(T t, View view) {
        this.target = t;
        t.mToolbar = Utils.findRequiredViewAsType(view, R.id.main_toolbar, "field 'mToolbar'", Toolbar.class);
        t.mInfoTextView = Utils.findRequiredViewAsType(view, R.id.info_textview, "field 'mInfoTextView'", TextView.class);
        t.mErrorTextView = Utils.findRequiredViewAsType(view, R.id.error_textview, "field 'mErrorTextView'", TextView.class);
        t.mSaveButton = Utils.findRequiredViewAsType(view, R.id.custom_pin_sign_in_button, "field 'mSaveButton'", Button.class);
        t.mCustomPinEditView = Utils.findRequiredViewAsType(view, R.id.custom_pin_edit_text, "field 'mCustomPinEditView'", EditText.class);
        // The progress view is bound as a plain View, since the activity only shows and hides it.
        t.mProgressBar = Utils.findRequiredView(view, R.id.custom_pin_progress, "field 'mProgressBar'");
    }

    @Override
    public final void unbind() {
        T t = this.target;
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.mToolbar = null;
        t.mInfoTextView = null;
        t.mErrorTextView = null;
        t.mSaveButton = null;
        t.mCustomPinEditView = null;
        t.mProgressBar = null;
        this.target = null;
    }
}
