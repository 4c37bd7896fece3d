package com.welbetia.setup;

import android.os.Bundle;
import android.view.View;

import com.welbetia.analytics.ContactEvents;
import com.welbetia.contacts2.InviteSuggestions;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;

/**
 * Setup screen of the people-you-know step that suggests contacts to invite to BBM.
 * Continue records the screen as shown (the key SetupManager reads) and moves on.
 */
public class PykInviteFriendsActivity extends SetupBaseActivity {

    ContactEvents contactEvents;
    InviteSuggestions inviteSuggestions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pyk_invite_friends);
        getComponent3().inject(this);
        findViewById(R.id.pyk_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alaska.getPreferences().edit().putBoolean("has_shown_pyk_invite", true).apply();
                replaceWithNextActivity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithCancel();
    }
}
