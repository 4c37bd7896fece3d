/*
 * Shows the participants of one multi-party conversation, named by the "MPCUri" intent extra, in a
 * RecyclerView, and offers per-participant actions plus inviting more contacts. ParticipantAdapter
 * fills its list from a live group-member query, keeps only Active, Restricted and KeyExchange
 * members sorted by display name, and rebuilds the list on every query change. A background
 * poller, started in onResume and stopped in onPause, reads the conversation through a Loader to
 * follow its name and its canInvite flag. A long press, or a click while action mode is open, goes
 * to selectParticipant, which opens the action mode, shows menu items by participant role and
 * keeps one selected row. Invite More opens a contact picker with request code 1, and
 * onActivityResult turns the returned uris and pins into an invite request.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.GroupMember;
import com.welbetia.model.GroupMember2;
import com.welbetia.model.GroupMembersQuery;
import com.welbetia.model.KeyExchangeRecord;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.conversation.format.JsonConverter;
import com.welbetia.model.protocol.outgoing.MpcInviteRequest;
import com.welbetia.model.DataStore.AppRequestFactory;
import com.welbetia.invite.InviteHelper;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.ChangeListener;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ParticipantUtils;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.ContactNavigator;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;

import id.delta.utils.color.Warna;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity screen for one conversation's participants. It needs a non-empty "MPCUri" extra and
 * fails in onCreate without it.
 */
public final class MpcDetailsActivity extends BaseActivity {

	/**
	 * Loads the conversation for mpcUri on demand. The poller, the Invite More handler and
	 * onActivityResult read it, and get() can return null before it has loaded. It is disposed in
	 * both onPause and onDestroy.
	 */
	private Loader<Conversation> mpcLoader;
    private String mpcUri;
    private ParticipantAdapter adapter;
    private ActionMode actionMode;
    /**
     * Background refresh that runs only between onResume and onPause. It updates mpcName and
     * canInvite from the loaded conversation.
     */
    private BackgroundTask refreshPoller;
    /**
     * Copied from the conversation by the poller. It stays false until a poll finds a loaded
     * conversation, so invite checks made before then see false.
     */
    private boolean canInvite;

    /**
     * Last conversation name the poller saw. A rename is detected against this value.
     */
    private String mpcName;
    /**
     * Contextual menu for a selected participant. selectParticipant sets which of its two items
     * are visible, and ending the mode clears the selection.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();

			// Clearing first means the mode's menu holds only the participant items from this
			// resource.
			menu.clear();
			inflater.inflate(R.menu.actionmode_mpc_participant, menu);

			// On Android L and on, make the status bar a dark color
            // to match the action mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The status bar color API exists only from Lollipop, which is why the version
                // check is needed.
                getWindow().setStatusBarColor(Alaska.getInstance().getResources().getColor(R.color.actionmode_background_dark));
            }

			return true;
		}

		@Override
		public boolean onPrepareActionMode( ActionMode mode, Menu menu ) {
			// Returning false reports the menu as unchanged. Item visibility is set directly in
			// selectParticipant instead.
			return false;
		}

		@Override
		public boolean onActionItemClicked( ActionMode unused, MenuItem item ) {
			// selectParticipant clears the selection before adding to it, so this copy holds at
			// most one member and index 0 is that member.
			List<GroupMember> selectedParticipants = new ArrayList<GroupMember>(adapter.selectedParticipants.values());
			if (selectedParticipants.size() > 0) {
				GroupMember selectedGroupMember = selectedParticipants.get(0);
				Contact2 selectedContact = Alaska.getMainModel().getContact(selectedGroupMember.contactUri);
				// A contact that is not registered consumes the click with no action, because the
				// method returns true without reaching the switch.
				if(selectedContact.registered != TriState.YES) {
				    return true;
				}
				switch (item.getItemId()) {
					case R.id.actionmode_add_participant_as_contact:
						InviteHelper.inviteByTag(MpcDetailsActivity.this, MessageFormatter.firstTag(selectedContact));
						return true;
					case R.id.actionmode_view_contact_profile:
					    Intent viewProfile = new Intent(MpcDetailsActivity.this, ViewProfileActivity.class);
					    viewProfile.putExtra("user_uri", selectedContact.uri);
					    startActivity(viewProfile);
					    return true;
				}
			}

			// Reached when nothing is selected or the item is not one of the two handled ids.
			return false;
		}

		@Override
		public void onDestroyActionMode( ActionMode mode ) {
			// Unselects the rows and redraws them. Nulling actionMode makes the next long press
			// start a new mode.
			adapter.updateSelection();
            actionMode = null;

            // Restore the status bar to its primary color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                Alaska.getInstance().getResources();
                window.setStatusBarColor(Warna.setWarnaPrimer());
            }

		}
	};

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_mpc_details );
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, getResources().getString(R.string.team_care_chat_participants));

        AppLogger.logLifecycle( "onCreateView", MpcDetailsActivity.class );

        // A null or empty uri throws at once, so later code can rely on mpcUri being set.
        mpcUri = getIntent().getStringExtra( "MPCUri" );
        if (mpcUri == null || mpcUri.isEmpty()) {
            throw new IllegalStateException( "MpcDetailsActivity invoked without MPC uri" );
        }

        // compute() runs whenever the loader evaluates, reading the conversation for the current
        // mpcUri.
        mpcLoader = new Loader<Conversation>() {
            @Override
            protected Conversation compute() throws TaskException {
                return Alaska.getMainModel().getConversation( mpcUri );
            }
        };

        refreshPoller = new BackgroundTask((byte) 0) {
            @Override
            protected void run() throws TaskException {
                // get() returns null while the conversation is still loading, and this poll then
                // changes nothing.
                if(mpcLoader.get() != null) {
                    String newMpcName = mpcLoader.get().name;
                    // An empty new name is ignored. Only a name that differs from mpcName, as
                    // judged by isNameChanged, triggers the re-sort and full redraw.
                    if (!TextUtils.isEmpty(newMpcName) && ParticipantUtils.isNameChanged( mpcName, newMpcName )) {
                        mpcName = newMpcName;
                        if (adapter != null) {
                            Collections.sort( adapter.participants, adapter.participantComparator );
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Refreshed on every poll, not only when the name changes.
                    canInvite = mpcLoader.get().canInvite;
                }
            }
        };
        
        RecyclerView participantList = (RecyclerView) findViewById(R.id.participant_list);
        adapter = new ParticipantAdapter( participantList, mpcUri );
        participantList.setLayoutManager(new LinearLayoutManager(this));

        // With no item animator, the notifyItemChanged calls for selection redraw rows immediately
        // without a change animation.
        participantList.setItemAnimator(null);
        participantList.setAdapter( adapter );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling is tied to the visible lifetime: started here and stopped in onPause.
        refreshPoller.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshPoller.stop();
        // The loader is released whenever the screen leaves the foreground.
        mpcLoader.dispose();
    }

    @Override
    public void onDestroy() {
        // The loader and the participants listener are released before the base class tears down.
        mpcLoader.dispose();
        // Removes the adapter's listener from the live query so that later changes no longer call
        // refreshParticipants on this adapter.
        adapter.participantsQuery.removeListener(adapter.changeListener);

        // now do rest of cleanup
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.menu_mpc_details, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch (item.getItemId()) {
            // Invite More opens the contact picker, but only once the conversation has loaded. The
            // item is consumed either way.
            case R.id.bbm_invitemore:
                AppLogger.logGestureEvent( "InviteMore onItemClick", MpcDetailsActivity.class );
                Intent selectContactIntent = new Intent(this, SelectContactActivity.class);
                if(mpcLoader.get() != null) {
                    // When inviting is allowed but the conversation is passphrase-locked, the lock
                    // dialog is shown instead of the picker.
                    if (canInvite && PassphraseUtil.isLocked(mpcLoader.get())) {
                        ParticipantUtils.showMpcLockedDialog(this, mpcUri);
                    } else {
                        // The current participant list is handed to the picker through
                        // ParticipantUtils before the display flags are added.
                        ParticipantUtils.putSelectedContacts(selectContactIntent, adapter.participants);
                        selectContactIntent.putExtra("com.welbetia.showifbusy", true);
                        // Protected conversations add extra picker flags and an explanatory
                        // message string.
                        if (PassphraseUtil.isProtected(mpcLoader.get())) {
                            selectContactIntent.putExtra("com.welbetia.showifprotected", true);
                            selectContactIntent.putExtra("com.welbetia.showprotectedcontacts", 3);
                            selectContactIntent.putExtra("com.welbetia.additionalmessage", getString(R.string.protected_mpc_invite_picker_message));
                        }

                        // Disable Contact PIN field on SelectContactActivity when Inviting More to a MPC
                        selectContactIntent.putExtra("com.welbetia.showStartChatFromPin", false);
                        // Request code 1 is the case handled in onActivityResult.
                        startActivityForResult(selectContactIntent, 1);
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Only the presence of data is checked. resultCode is not read, so any returned intent
        // with data is handled.
        if (data == null || mpcLoader == null) {
            return;
        }

        switch (requestCode) {
            case 1:
                ArrayList<String> selectedContactUris = data.getStringArrayListExtra( "com.welbetia.selectedcontactsuris" );
                ArrayList<String> selectedContactPins = data.getStringArrayListExtra( "com.welbetia.selectedcontactspins" );
                // A missing list counts as zero. For example, 2 uris and no pins give 2, so a
                // request is sent. If both lists are empty or missing, nothing is sent.
                int numUris = (selectedContactUris == null) ? 0 : selectedContactUris.size();
                int numPins = (selectedContactPins == null) ? 0 : selectedContactPins.size();
                if (numUris + numPins > 0) {
                    // Pins are passed before uris, and the converter merges them into one list of
                    // invitee objects.
                    List<JSONObject> inviteeObjects = JsonConverter.toJsonList(selectedContactPins, selectedContactUris);
                    // The invite is addressed with the conversation's own uri, as returned by the
                    // loader.
                    MpcInviteRequest request = AppRequestFactory.createMpcInviteRequest(mpcLoader.get().uri, inviteeObjects);
                    Alaska.getMainModel().send( request );
                }
                break;
        }
    }

	/**
	 * Backs the RecyclerView with the filtered, sorted members. It also holds the selection that
	 * the action mode works on.
	 */
	private final class ParticipantAdapter extends BaseListAdapter {

        /**
         * Live query of this conversation's members. It is released in onDestroy by removing
         * changeListener.
         */
        private final QueryResult<GroupMember> participantsQuery;
        /**
         * Positions in the view index into this list. It is cleared and refilled in place, so the
         * activity's references to it stay valid.
         */
        final List<GroupMember> participants = new ArrayList<GroupMember>();
        /**
         * Selected members keyed by contactUri. After selectParticipant it holds at most one
         * entry.
         */
        Hashtable<String, GroupMember> selectedParticipants = new Hashtable<String, GroupMember>();

        /**
         * Each query change rebuilds the filtered list and then redraws every row.
         */
        private ChangeListener changeListener = new ChangeListener() {
            @Override
            public void onChange() {
                refreshParticipants();
                notifyDataSetChanged();
            }
        };

        /**
         * Looks up both contacts on every comparison and compares their display names ignoring
         * case, so "alice" sorts before "Bob".
         */
        Comparator<GroupMember> participantComparator = new Comparator<GroupMember>() {
            public int compare( GroupMember lhs, GroupMember rhs ) {
                Contact2 leftSideContact = Alaska.getMainModel().getContact(lhs.contactUri);
                Contact2 rightSideContact = Alaska.getMainModel().getContact(rhs.contactUri);
                return MessageFormatter.displayName( leftSideContact ).compareToIgnoreCase(MessageFormatter.displayName(rightSideContact));
            }
        };

        @Override
        public Object getItem( int position ) {
            return getParticipant( position );
        }

        public ParticipantAdapter( RecyclerView recyclerView, String mpcUri ) {
            super( MpcDetailsActivity.this, recyclerView );
            // Query scoped to the members of the conversation with this uri.
            participantsQuery = Alaska.getMainModel().getGroupMembers(new GroupMembersQuery().forConversation( mpcUri ));

            // The list is filled once before the listener is added, so the first bind has data
            // without waiting for a change.
            refreshParticipants();
            participantsQuery.addListener( changeListener );
        }

        void refreshParticipants() {
            participants.clear();
            for (GroupMember gm : participantsQuery.get()) {
                // Members in any state other than these three are left out of the list.
                switch (gm.state) {
                    case Active:
                    case Restricted:
                    case KeyExchange:
                        participants.add( gm );
                        break;
                    default:
                        break;
                }
            }
            // Sorting after every rebuild keeps row order alphabetical whatever order the query
            // returns.
            Collections.sort( participants, participantComparator );
        }

        public GroupMember getParticipant( int position ) {
            // Out-of-range positions return null instead of throwing.
            if (position >= 0 && position < participants.size())
                return participants.get( position );
            return null;
        }

        @Override
        public long getItemId( int position ) {
            // The id is the row position, so ids follow the sorted order and not the member.
            return position;
        }

        @Override
        public int getItemCount() {
            return participants.size();
        }

        @Override
        public int getItemViewType( int position ) {
            // Every row uses the same layout.
            return 0;
        }

        @Override
        public BindableItem<GroupMember> createItem( int viewType ) {
            return new ParticipantViewHolder();
        }

        /**
         * One participant row. position records the last bound index, and the click handlers use
         * it to find the member again.
         */
        private final class ParticipantViewHolder implements View.OnClickListener, View.OnLongClickListener, BindableItem<GroupMember> {

            private ImageView retryKeyExchangeButton;
            private TextView nameView;
            private ImageView addContactButton;
            private TextView statusView;
            private int position;
            private AvatarView avatarView;
            private View itemView;

            @Override
            public void bind( GroupMember data, int position ) throws TaskException {               
                // The contact is read on each bind, so name, avatar and role reflect the model's
                // current data.
                Contact2 contact = Alaska.getMainModel().getContact(data.contactUri);

                //Get the most recent kxrecord
                KeyExchangeRecord latestKXRecord = null;
                // Scans all key exchange records for this contact and keeps the one with the
                // largest timestamp. If timestamps are equal, the first record found is kept.
                QueryResult<KeyExchangeRecord> keyExchangeRecords = Alaska.getMainModel().getKeyExchangeRecords();
                if (!keyExchangeRecords.isEmpty()) {
                    for (KeyExchangeRecord keyExchangeRecord : keyExchangeRecords.get()) {
                        if(data.contactUri.equals(keyExchangeRecord.contactUri)) {
                            if(latestKXRecord == null || latestKXRecord.timestamp < keyExchangeRecord.timestamp) {
                                latestKXRecord = keyExchangeRecord;
                            }
                        }
                    } 
                }

                // A contact that is not registered is drawn as a blank row with the default avatar
                // and all extras hidden.
                if(contact.registered != TriState.YES){
                    avatarView.setContent(R.drawable.default_avatar);
                    nameView.setText("");
                    statusView.setVisibility(View.GONE);
                    addContactButton.setVisibility(View.GONE);
                    retryKeyExchangeButton.setVisibility(View.GONE);
                }else{
                    int actionType = getParticipantRole(contact);
                  
                    avatarView.setContent(contact);
                    nameView.setText(MessageFormatter.displayName(contact));

                    // Status text appears only for KeyExchange and Restricted members. It is built
                    // from the member and its latest key exchange record.
                    if (data.state == GroupMember.ParticipantState.KeyExchange || data.state == GroupMember.ParticipantState.Restricted ) {
                        statusView.setText(ParticipantUtils.getStatusText(data,latestKXRecord));
                        statusView.setVisibility(View.VISIBLE);
                    } else {
                        statusView.setVisibility(View.GONE);
                    }

                    // Show the retry button if the key exchange is stale
                    if (data.state == GroupMember.ParticipantState.KeyExchange && ParticipantUtils.isKeyExchangeStale(latestKXRecord) ) {
                        // Retry and add-contact are never both visible: a stale key exchange shows
                        // only the retry button.
                        retryKeyExchangeButton.setVisibility(View.VISIBLE);
                        addContactButton.setVisibility(View.GONE);
                    } else {
                        retryKeyExchangeButton.setVisibility(View.GONE);
                        String firsttag = MessageFormatter.firstTag(contact);

                        // The add button needs both the UNREGISTERED role and a first tag that
                        // InviteHelper accepts.
                        if (actionType == ParticipantUtils.ParticipantActionType.UNREGISTERED
                                && InviteHelper.isInvitable(firsttag)) {
                            addContactButton.setVisibility(View.VISIBLE);
                        } else {
                            addContactButton.setVisibility(View.GONE);
                        }
                    }
                    }

                // The saved position is used by onClick and onLongClick. The activated state marks
                // the selected row.
                this.position = position;
                itemView.setActivated( isSelected( data ) );
            }

            @Override
            public View createView( LayoutInflater inflater, ViewGroup parent ) {
                View v = inflater.inflate( R.layout.list_item_mpc_participant, parent, false );
                avatarView = (AvatarView) v.findViewById( R.id.member_photo );
                nameView = (TextView) v.findViewById( R.id.member_username );
                statusView = (TextView) v.findViewById( R.id.member_status );
                addContactButton = (ImageView) v.findViewById( R.id.add_as_contact );
                retryKeyExchangeButton = (ImageView) v.findViewById( R.id.retry_key_exchange );
                itemView = v;
                // The whole row receives both click and long click, so the buttons have no
                // handlers of their own here.
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                return v;
            }

            @Override
            public void recycle() {
                // no-op
            }

            @Override
            public void onClick( View v ) {
                GroupMember gm = adapter.getParticipant( position );
                // While action mode is open, clicking the selected row ends the mode and clicking
                // another row moves the selection to it.
                if(actionMode != null) {
                    if(adapter.isSelected(gm)) {
                        actionMode.finish();
                    } else {
                        selectParticipant(position);
                    }
                } else {
                    final Contact2 contact = Alaska.getMainModel().getContact(gm.contactUri);
                    // A KeyExchange member that ParticipantUtils allows to be invited retries the
                    // key exchange instead of taking the role action.
                    if(gm.state == GroupMember.ParticipantState.KeyExchange && ParticipantUtils.canInviteParticipant(gm, canInvite)) {
                        ParticipantUtils.retryKeyExchange(contact, mpcUri);
                    } else {
                        // A NONE role matches no case, so the click does nothing.
                        switch (getParticipantRole(contact)) {
                            case ParticipantUtils.ParticipantActionType.REGISTERED:
                                ContactNavigator.openProfile(MpcDetailsActivity.this, contact.uri);
                                break;
                            case ParticipantUtils.ParticipantActionType.MEMBER:
                                InviteHelper.inviteContact(MpcDetailsActivity.this, contact);
                                break;
                            case ParticipantUtils.ParticipantActionType.UNREGISTERED:
                                if (InviteHelper.isInvitable(MessageFormatter.firstTag(contact))) {
                                    InviteHelper.inviteByTag(MpcDetailsActivity.this, MessageFormatter.firstTag(contact));
                                }
                                break;
                        }
                    }
                }
            }

            @Override
            public boolean onLongClick( View view ) {
                // A long press starts action mode if needed and selects this row. Returning true
                // consumes the event.
                selectParticipant(position);
                return true;
            }
        }

        public boolean isSelected( GroupMember groupMember ) {
            // Hashtable.contains searches values, not keys, so this matches the member object
            // itself rather than its contactUri.
            return selectedParticipants.contains( groupMember );
        }

        void updateSelection(){
            // Positions are collected before clearing. indexOf gives -1 for members no longer in
            // the list, and those are skipped when redrawing.
            final List<Integer> removePositions = new ArrayList<Integer>(selectedParticipants.size());
            for(GroupMember p : selectedParticipants.values()){
                removePositions.add(participants.indexOf(p));
            }
            selectedParticipants.clear();
            for(Integer i : removePositions){
                if(i != -1)
                    notifyItemChanged( i );
            }
        }
    }

    /**
     * Opens action mode on first use, shows menu items for the member's role, sets a header with
     * the member's name and makes this row the only selection.
     */
    public boolean selectParticipant( int position ) {
        if(actionMode == null) {
            actionMode = startActionMode(actionModeCallback);
        }
        GroupMember gm = adapter.getParticipant(position);
        Contact2 contact = Alaska.getMainModel().getContact(gm.contactUri);
        // The menu comes from the current mode, so visibility changes here apply to the bar that
        // is showing.
        Menu menu = actionMode.getMenu();

        // Determine which option to show in the menu
        MenuItem addAsContact = menu.findItem(R.id.actionmode_add_participant_as_contact);
        MenuItem viewContactProfile = menu.findItem(R.id.actionmode_view_contact_profile);
        int actionType = getParticipantRole(contact);
        
        // For example, a REGISTERED contact shows only View Profile. A NONE role matches no case,
        // and both items keep their previous visibility.
        switch (actionType) {
	        case ParticipantUtils.ParticipantActionType.UNREGISTERED:
	            addAsContact.setVisible(ParticipantUtils.canInviteParticipant(gm, canInvite));
	            viewContactProfile.setVisible(false);
	        	break;
	        case ParticipantUtils.ParticipantActionType.MEMBER:
	        	addAsContact.setVisible(false);
	            viewContactProfile.setVisible(false);
	        	break;
	        case ParticipantUtils.ParticipantActionType.REGISTERED:
	        	addAsContact.setVisible(false);
	            viewContactProfile.setVisible(true);
	        	break;
        }

        // The custom header is inflated each time and replaces the previous one, showing the
        // selected member's display name.
        View headerView = LayoutInflater.from(MpcDetailsActivity.this).inflate(R.layout.actionmode_header, null);
        ((InlineImageTextView) headerView.findViewById( R.id.actionmode_name )).setText(MessageFormatter.displayName(contact));
        actionMode.setCustomView(headerView);

        // De-select any existing selected item.
        adapter.updateSelection();

        // Select new item.
		GroupMember groupMember = adapter.getParticipant(position);
		
        // Keyed by contactUri, which keeps at most one entry per contact.
        adapter.selectedParticipants.put(groupMember.contactUri, groupMember);
        adapter.notifyItemChanged(position);
        return true;
    }
    
	/**
	 * Works out how a contact relates to the local user. The result is NONE for an empty uri, for
	 * the local user or when there are no member records. It is MEMBER if any record that is not
	 * removed matches. Otherwise it is REGISTERED or UNREGISTERED from the registration state.
	 */
	private static int getParticipantRole(Contact2 selectedContact) {
		final String ownContactUri = Alaska.getMainModel().localUri();
		final String contactUri = selectedContact.uri;
		QueryResult<GroupMember2> groupMembers = Alaska.getMainModel().getGroupMemberRecords();
		
		// No role for an empty uri, for ourself or when there are no group member records
		if (contactUri.isEmpty() || ownContactUri.equals(contactUri) || groupMembers.isEmpty())
		    return ParticipantUtils.ParticipantActionType.NONE;
		
		// The first matching record that is not removed decides MEMBER. A removed record for the
		// same uri is skipped and the scan goes on to the rest.
		for (GroupMember2 groupMember : groupMembers.get())
		    if (groupMember.contactUri.equals(contactUri) && !groupMember.removed)
		        return ParticipantUtils.ParticipantActionType.MEMBER;
		
		return (Alaska.getMainModel().getRegistrationState(contactUri) == TriState.YES ?
		        ParticipantUtils.ParticipantActionType.REGISTERED : ParticipantUtils.ParticipantActionType.UNREGISTERED);
	}
}
