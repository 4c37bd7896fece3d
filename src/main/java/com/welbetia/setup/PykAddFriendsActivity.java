package com.welbetia.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welbetia.analytics.ContactEvents;
import com.welbetia.contacts2.InviteSuggestions;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;

/**
 * Setup screen offering to add the people the user may know who are already on the messenger (PYK). Continue records the screen as shown and moves on to the next setup screen.
 */
public final class PykAddFriendsActivity extends SetupBaseActivity {
    ContactEvents contactEvents;
    InviteSuggestions inviteSuggestions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent3().inject(this);
        setContentView(R.layout.activity_setup_pyk_friends);

        ((TextView) findViewById(R.id.pyk_title)).setText(R.string.pyk_add_friends_title);
        inviteSuggestions.loadAddSuggestions();
        ((TextView) findViewById(R.id.pyk_message)).setText(getString(R.string.pyk_add_friends_message, inviteSuggestions.getAddSuggestions().size()));

        Button continueButton = (Button) findViewById(R.id.pyk_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alaska.getPreferences().edit().putBoolean("has_shown_pyk_add", true).apply();
                startNextActivity();
            }
        });
    }
}
