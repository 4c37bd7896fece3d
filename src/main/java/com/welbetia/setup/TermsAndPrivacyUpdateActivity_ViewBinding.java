/*
 * Butter Knife binding for TermsAndPrivacyUpdateActivity. The constructor looks up the required
 * message text view and the continue button in the source view, stores the text view on the target
 * and wires the button to onContinueButtonClicked. unbind reverses all of this and refuses a
 * second call.
 */
package com.welbetia.setup;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class TermsAndPrivacyUpdateActivity_ViewBinding<T extends TermsAndPrivacyUpdateActivity> implements Unbinder {
    protected T target;

    private View continueButtonView;

    public TermsAndPrivacyUpdateActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Throws if the view is missing or has the wrong type, and names the field in the message.
        target.mNewTermsTxt = Utils.findRequiredViewAsType(source, R.id.terms_and_privacy_update_message_textview, "field 'mNewTermsTxt'", TextView.class);
        view = Utils.findRequiredView(source, R.id.terms_and_privacy_update_continue_button, "method 'onContinueButtonClicked'");
        continueButtonView = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so a double tap calls
        // onContinueButtonClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onContinueButtonClicked();
            }
        });
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mNewTermsTxt = null;

        continueButtonView.setOnClickListener(null);
        continueButtonView = null;

        this.target = null;
    }
}
