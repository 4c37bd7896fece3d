/*
 * Shows the updated terms and privacy message with tappable links. Continue records acceptance of
 * the terms and moves to the next setup step, while Back finishes with a cancel result.
 */
package com.welbetia.setup;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.util.LinkifyUtils;
import com.welbetia.util.StringUtils;

public class TermsAndPrivacyUpdateActivity extends SetupBaseActivity {
    @BindView(R.id.terms_and_privacy_update_message_textview)
    protected TextView mNewTermsTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_privacy_update);
        // Binding has to follow setContentView, because the bound views are looked up in the
        // content just set.
        ButterKnife.bind(this);

        // The message resource is turned into spanned text and then linkified. LinkMovementMethod
        // is what makes those links respond to taps.
        mNewTermsTxt.setText(StringUtils.toSpanned(getString(R.string.terms_and_privacy_update_message)));
        mNewTermsTxt.setMovementMethod(LinkMovementMethod.getInstance());
        LinkifyUtils.linkify(mNewTermsTxt);
    }

    @OnClick(R.id.terms_and_privacy_update_continue_button)
    public void onContinueButtonClicked() {
        // Terms are accepted before navigating, so the next step already sees them as accepted.
        Alaska.getSettings().acceptTerms();
        startNextActivity();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default Back behaviour with a finish that reports cancellation.
        finishWithCancel();
    }

}
