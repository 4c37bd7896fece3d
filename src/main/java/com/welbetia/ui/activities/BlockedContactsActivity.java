package com.welbetia.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.ui.fragments.BlockedInvitesFragment;
import com.welbetia.ui.fragments.BlockedUpdatesFragment;
import com.zennonix.app.R;

/**
 * What the user blocked, opened from the contacts settings: the blocked invitations, then the
 * people whose updates are blocked; each list lets the user unblock.
 */
public final class BlockedContactsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        android.support.v7.widget.Toolbar toolbar = new android.support.v7.widget.Toolbar(this);
        // the lists' selection bar starts on the toolbar they name (BlockedItemsFragment)
        toolbar.setId(R.id.main_toolbar);
        layout.addView(toolbar);
        setToolbarTitle(toolbar, getString(R.string.blocked_contacts_title));
        FrameLayout invites = new FrameLayout(this);
        invites.setId(View.generateViewId());
        FrameLayout updates = new FrameLayout(this);
        updates.setId(View.generateViewId());
        layout.addView(invites, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(updates, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(invites.getId(), new BlockedInvitesFragment())
                    .add(updates.getId(), new BlockedUpdatesFragment())
                    .commit();
        }
    }
}
