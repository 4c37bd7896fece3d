/*
 * Builds the screen in code: a toolbar above two frames of equal height, one for each blocked-list
 * fragment. The frames' ids are generated on first creation and saved in the instance state. A
 * recreated activity therefore reuses the same ids, and the fragments that the fragment manager
 * restores find their containers again.
 */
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

    private static final String STATE_INVITES_ID = "invites_container_id";
    private static final String STATE_UPDATES_ID = "updates_container_id";

    private int mInvitesId;
    private int mUpdatesId;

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
        // Generated only on first creation; after recreation the saved id is read back, matching
        // the container the restored invites fragment is attached to.
        mInvitesId = savedInstanceState == null
                ? View.generateViewId() : savedInstanceState.getInt(STATE_INVITES_ID);
        invites.setId(mInvitesId);
        FrameLayout updates = new FrameLayout(this);
        mUpdatesId = savedInstanceState == null
                ? View.generateViewId() : savedInstanceState.getInt(STATE_UPDATES_ID);
        updates.setId(mUpdatesId);
        // Height 0 with weight 1 on both frames splits the space below the toolbar evenly.
        layout.addView(invites, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(updates, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        // After recreation the fragment manager restores both fragments itself; adding them again
        // would stack duplicates in the same containers.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(invites.getId(), new BlockedInvitesFragment())
                    .add(updates.getId(), new BlockedUpdatesFragment())
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_INVITES_ID, mInvitesId);
        outState.putInt(STATE_UPDATES_ID, mUpdatesId);
    }
}
