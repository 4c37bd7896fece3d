/*
 * Shows a screen whose linked text comes from an HTML string resource, under a titled toolbar.
 */
package com.welbetia.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;

/**
 * Shows a page of generic text with a clickable link
 */
public final class GenericTextActivity extends BaliWatchedActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_guidlines);

        TextView term_and_condition = (TextView) findViewById(R.id.app_clickable_link);
        // The string resource is parsed as HTML, and LinkMovementMethod makes taps on its links
        // open them; without the movement method the links would show but not respond.
        term_and_condition.setText(Html.fromHtml(getString(R.string.custom_pin_terms_conditions)));
        term_and_condition.setMovementMethod(LinkMovementMethod.getInstance());

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, getResources().getString(R.string.subscription_generic_learn_more));
    }
}
