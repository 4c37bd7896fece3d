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
 * Setup screen offering to invite the people the user may know who are not on the messenger yet (PYK). Continue records the screen as shown and moves on to the next setup screen.
 */
public final class PykInviteFriendsActivity extends SetupBaseActivity {
    ContactEvents contactEvents;
    InviteSuggestions inviteSuggestions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent3().inject(this);
        setContentView(R.layout.activity_setup_pyk_friends);

        ((TextView) findViewById(R.id.pyk_title)).setText(R.string.pyk_invite_friends_title);
        inviteSuggestions.loadInviteSuggestions();
        ((TextView) findViewById(R.id.pyk_message)).setText(getString(R.string.pyk_invite_friends_message, inviteSuggestions.getInviteSuggestionCount()));

        Button continueButton = (Button) findViewById(R.id.pyk_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alaska.getPreferences().edit().putBoolean("has_shown_pyk_invite", true).apply();
                startNextActivity();
            }
        });
    }
}
