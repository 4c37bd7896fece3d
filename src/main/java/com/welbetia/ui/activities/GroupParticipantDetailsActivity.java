/*
 * Shows the members of one group in a sectioned list and lets the user act on each member.
 * onCreate reads the group URI from the launching intent, builds a group loader, and connects a
 * SectionedListAdapter to the list view; that adapter wraps MemberListAdapter, which reads
 * sections from memberListLoader. A tap opens a GroupMemberAction popup. A long press builds a
 * context menu whose entries depend on the member's kind and on the user's admin rights, and it
 * keeps the pressed member in selectedMember until onContextItemSelected reads it. adminRefresher
 * keeps isAdmin current so the options menu can show or hide the invite item, and onResume and
 * onPause start and stop the observers that onDestroy releases.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.main.groups.GroupsMainToolbar;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Contact2;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupInvite2;
import com.welbetia.calendar.GroupMemberInfo;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.InviteDialogs;
import com.welbetia.ui.ListHeaderView;
import com.welbetia.ui.Section;
import com.welbetia.ui.SectionedListAdapter;
import com.welbetia.ui.StickyGridAdapter;
import com.welbetia.ui.groupmembers.GroupMember;
import com.welbetia.ui.groupmembers.GroupMemberAction;
import com.welbetia.ui.groupmembers.MemberKind;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupParticipantDetailsActivity extends GroupUriActivity
{
    /**
     * Created in onCreate only when the intent carries a group URI. It is read by adminRefresher,
     * the context menu and the invite option, and disposed in onDestroy.
     */
    private Loader<Group> groupLoader;
    /**
     * Group URI from the intent extra "groupUri"; when it is null or empty, onCreate finishes the
     * activity.
     */
    protected String groupUri3;
    /**
     * Wraps MemberListAdapter for the list view; stays null when the layout has no member list,
     * and is set back to null in onDestroy.
     */
    private SectionedListAdapter memberAdapter;


    /**
     * Image loader that bindItemView uses for member avatars; cleared and released in onDestroy.
     */
    private ImageLoader contactImages;
    private GroupsMainToolbar toolbar;
    /**
     * We are saving the selected member option from the ContextMenu
     * to be able to access it in onContextItemSelected()
     */
    private GroupMember selectedMember;

    /**
     * Popup for the most recently tapped row; replaced on each tap and dismissed on pause and on
     * destroy.
     */
    private GroupMemberAction memberMenu;

    /**
     * True when the group reports isAdmin or allowNonAdminToInvite; onPrepareOptionsMenu uses it
     * to show or hide the invite item.
     */
    private boolean isAdmin;

    /**
     * Used for group, contact and member lookups and for sending group requests, both here and
     * inside the loaders.
     */
    public ContactStore repository;

    /**
     * Source that MessageFormatter.getUser reads to resolve the inviter's contact for rows that
     * are sent group invites.
     */
    public DataStore avatarSource;

    /**
     * Any popup still showing is closed before a new one is built, so memberMenu always refers to
     * the popup for the latest tapped member.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            AppLogger.logDebug("mOnItemClickListener onItemClick", GroupParticipantDetailsActivity.class);

            if (memberMenu != null && memberMenu.isShowing)
            {
                memberMenu.dismiss();
                memberMenu = null;
            }

            memberMenu = new GroupMemberAction(GroupParticipantDetailsActivity.this,
                                               (GroupMember)memberAdapter.getItem(position));
            memberMenu.show();
        }
    };

    /**
     * Each run re-reads the group and acts only if the group exists (TriState.YES).
     * invalidateOptionsMenu is called only when the rights change. For example, with isAdmin
     * false, group.isAdmin false and allowNonAdminToInvite true, isAdmin becomes true and the menu
     * is rebuilt with the invite item showing.
     */
    private BackgroundTask adminRefresher = new BackgroundTask((byte) 0)
    {

        @Override
        protected void run() throws TaskException
        {
            final Group group = groupLoader.get();
            if (group != null && group.exists == TriState.YES)
            {
                final boolean isNowAdmin = group.isAdmin || group.allowNonAdminToInvite;
                if (isAdmin != isNowAdmin)
                {
                    isAdmin = isNowAdmin;
                    invalidateOptionsMenu();
                }
            }
        }
    };

    /**
     * Member count used for the size limit, taken as the number of entries getGroupMembers
     * returns for the group. It is compared with getMaxGroupMembers before a barcode invite.
     */
    private Loader<Integer> memberCountLoader = new Loader<Integer>()
    {
        @Override
        protected Integer compute() throws TaskException
        {
            // The count includes every entry the member query returns, whatever its kind.
            List<?> list = repository.getGroupMembers(groupUri).get();
            return list.size();
        }
    };

    /**
     * Builds the data the adapter shows: one section holding the group's members, converted by
     * GroupMember.fromMembers and sorted by display name.
     */
    private final CachedLoader<Section<GroupMember, List<GroupMember>>> memberListLoader;

    {
        // Assigned in an instance initializer, so the loader exists before onCreate passes it to
        // MemberListAdapter. It reads repository and groupUri only when compute runs.
        memberListLoader = new CachedLoader<Section<GroupMember, List<GroupMember>>>()
        {
            @Override
            protected List<Section<GroupMember, List<GroupMember>>> compute() throws TaskException
            {
                List<Section<GroupMember, List<GroupMember>>> sections = new ArrayList<Section<GroupMember, List<GroupMember>>>();
                List<GroupMember> activeMemberList =
                    GroupMember.fromMembers(repository, repository.getGroupMembers(groupUri).get());
                // The same list object is passed as both Section arguments.
                Section<GroupMember, List<GroupMember>> activeMemberSection = new Section<GroupMember, List<GroupMember>>(
                        activeMemberList, activeMemberList);
                sections.add(activeMemberSection);

                // sort the members of the section in place by display name
                Collections.sort(activeMemberSection.items, new Comparator<GroupMember>()
                {
                    @Override
                    public int compare(GroupMember groupOneItem, GroupMember groupTwoItem)
                    {
                        // Sorting ignores case, so "alice" comes before "Bob", because 'a' is
                        // compared with 'b'.
                        return groupOneItem.displayName.compareToIgnoreCase(groupTwoItem.displayName);
                    }
                });

                return sections;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_members);
        getComponent3().inject(this);
        AppLogger.logInfo("onCreateView", GroupParticipantDetailsActivity.class);

        getIntent().getStringExtra("groupUri");
        groupUri3 = getIntent().getStringExtra("groupUri");

        // When the URI is missing, the else branch is skipped, so groupLoader, toolbar,
        // contactImages and memberAdapter stay null.
        if (groupUri3 == null || groupUri3.isEmpty())
        {
            AppLogger.logError("GroupMembersFragment invoked without group uri", getClass());
            finish();
        }
        else
        {
            groupLoader = new Loader<Group>((byte) 0)
            {
                @Override
                protected Group compute() throws TaskException
                {
                    // Looks the group up by the URI from the intent each time the loader computes.
                    return repository.getGroup(groupUri3);
                }
            };

            toolbar = (GroupsMainToolbar) findViewById(R.id.main_toolbar);
            setToolbarTitle(toolbar, "");
            toolbar.setup(groupUri);
            contactImages = ChatLogUtils.createImageLoader(GroupParticipantDetailsActivity.this);
            ListView membersListView = (ListView) findViewById(R.id.group_members_list);
            // The adapter, the tap listener and the context menu are attached only when the layout
            // contains the member list view.
            if (membersListView != null)
            {
                // SectionedListAdapter wraps the sticky adapter; item positions in the click and
                // context-menu handlers index into this outer adapter.
                memberAdapter = new SectionedListAdapter(this, new MemberListAdapter(this, memberListLoader));
                membersListView.setOnItemClickListener(mOnItemClickListener);
                membersListView.setAdapter(memberAdapter);
                // Registering the list means long presses on rows reach onCreateContextMenu.
                registerForContextMenu(membersListView);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
    {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;

        // Saved so onContextItemSelected can tell which member the chosen action applies to, since
        // the selected MenuItem does not carry the member.
        selectedMember = (GroupMember)memberAdapter.getItem(info.position);

        // Load the header based on group member context header
        ViewGroup header =
                (ViewGroup)getLayoutInflater().inflate(R.layout.context_menu_header, null, false);
        InlineImageTextView contextHeader = (InlineImageTextView)header.findViewById(R.id.context_header);
        String headerText = selectedMember.displayName;

      // The custom header is used only when the header view exists and the member has a display
      // name.
      if (contextHeader != null && headerText != null)
        {
            contextHeader.setText(headerText);

            contextMenu.setHeaderView(header);
        }

        // Load the appropriate context menu based on group member corresponding
        // menu
        GroupMember member = selectedMember;

        // Actions are added only when isReadyToFinish() returns true and the URI is non-empty;
        // otherwise the menu has only the header.
        if (isReadyToFinish() && groupUri3 != null && !groupUri3.isEmpty())
        {
            final Group group = groupLoader.get();
            final boolean isGroupAdmin = group.isAdmin;
            // Counts as a member for every exists value other than NO and MAYBE.
            final boolean isGroupMember = group.exists != TriState.NO && group.exists != TriState.MAYBE;

            if (isGroupMember && contextMenu != null)
            {
                // Add group member specific sub menu.
                switch(member.kind)
                {
                // BBMContact, Me and Default get no kind-specific entry; NonContact gets invite,
                // pending app invites get view-invitation, and GroupInviteSent gets cancel.
                case BBMContact:
                    break;
                case NonContact:
                    contextMenu.add(0,
                                    R.id.actionmode_menu_item_groups_member_invite,
                                    0,
                                    R.string.slide_menu_invite_to_bbm);
                    break;
               case Me:
                case Default:
                    break;
                case BbmdsInviteSent:
                case BbmdsInviteReceived:
                    contextMenu.add(0,
                                    R.id.actionmode_menu_item_groups_member_pendinginvite,
                                    0,
                                    R.string.slide_menu_view_pending_invitation);
                    break;
                case  GroupInviteSent:
                    contextMenu.add(0,
                            R.id.actionmode_menu_item_groups_member_groupsentinvite,
                            0,
                            R.string.cancel_invite);
                    break;
                }

                // Admins also get remove for every kind except Me and GroupInviteSent. For
                // example, an admin long-pressing a NonContact row sees both invite and remove.
                if (isGroupAdmin && member.kind != MemberKind.Me && member.kind != MemberKind.GroupInviteSent)
                {
                    contextMenu.add(0,
                                    R.id.actionmode_menu_item_groups_member_remove,
                                    0,
                                    R.string.slide_menu_remove_from_group);
                }


            }
        }
    }

    /**
     * Handles group member context menu actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Relies on selectedMember having been set by the onCreateContextMenu call that built this
        // menu.
        GroupMember member = selectedMember;
        MemberKind memberType = member.kind;

        switch(menuItem.getItemId())
        {
        case R.id.actionmode_menu_item_groups_member_groupsentinvite:
        {
            // Only GroupInviteSent rows get this item, so data holds a GroupInvite2 here; the
            // invite is cancelled by its inviteId.
            GroupInvite2 groupInvite = (GroupInvite2) selectedMember.data;
            AppLogger.logDebug("sent group invite cancel onItemClick", GroupParticipantDetailsActivity.class);
            repository.send(ContactStore.GroupRequestBuilder.cancelGroupInvite(groupInvite.inviteId));
        }
            break;
        case R.id.actionmode_menu_item_groups_member_remove:
        {
            final Contact2 contactToBeRemoved = repository.getContact(selectedMember.contactUri);

            // Removing yourself is refused with a toast, even though the menu never offers remove
            // for Me.
            if (memberType == MemberKind.Me)
            {
                UiUtils.showToast(this, getString(R.string.group_edit_admin_cannot_remove_self));
            }
            else if(memberType == MemberKind.BbmdsInviteSent || memberType == MemberKind.BbmdsInviteReceived)
            {
                // remove pending invite
                try
                {
                    // Pending app invites are removed by sending a one-element list holding the
                    // contact's uri with the "groupContactInactive" update for this group. This
                    // differs from the member-removal request used for other kinds.
                    List<JSONObject> list = new ArrayList<>();
                    JSONObject json = new JSONObject().put("uri", contactToBeRemoved.uri);
                    list.add(json);
                    repository.send(ContactStore.GroupRequestBuilder.updateList(list, "groupContactInactive").withGroupUri(groupUri3));
                }
                catch (JSONException e)
                {
                    // JSONObject.put declares JSONException; when it is thrown, the error is only
                    // logged and no request is sent.
                    AppLogger.logError(e);
                }
            }
            else
            {
                // All other kinds are removed as group members by contact uri and group uri.
                repository.send(new SyncScheduler.SyncRequests.RemoveMemberRequest(contactToBeRemoved.uri, groupUri3));
            }

        }
            break;
        case R.id.actionmode_menu_item_groups_member_invite:
        {
            final Contact2 nonContactToInvite = repository.getContact(selectedMember.contactUri);
            AppLogger.logDebug("non-contact onItemClick", GroupParticipantDetailsActivity.class);

            // The invitation goes to the contact's pin and carries its display name.
            InviteHelper.inviteToBbm(GroupParticipantDetailsActivity.this, nonContactToInvite
                    .pin, nonContactToInvite.displayName);
        }
            break;
        case R.id.actionmode_menu_item_groups_member_pendinginvite:
        {
            final Contact2 contactToInvite = repository.getContact(selectedMember.contactUri);
            AppLogger.logDebug("pending invite onItemClick", GroupParticipantDetailsActivity.class);

            // The last argument is true for an invite the user sent and false for one the user
            // received.
            if (memberType == MemberKind.BbmdsInviteReceived)
            {
                InviteDialogs.showPendingInvite(this, contactToInvite, false);
            }
            else if (memberType == MemberKind.BbmdsInviteSent)
            {
                InviteDialogs.showPendingInvite(this, contactToInvite, true);
            }
            else
            {
                AppLogger.logError("the item on click in not a pending group invite", this);
            }
        }
            break;
        default:
        }

        // Every item, handled here or not, is also passed to the superclass, whose return value is
        // used.
        return super.onContextItemSelected(menuItem);
    }


    /**
     * Updates the options menu depending whether the current user has administrative rights to modify the group.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu optionsMenu)
    {
        if (optionsMenu == null)
            return false;

        MenuItem inviteMenuItem = optionsMenu.findItem(R.id.group_profile_menu_invite);
        // The invite item is hidden unless isAdmin is set; setMenuItemVisible ignores a menu
        // without that item.
        setMenuItemVisible(inviteMenuItem, isAdmin);

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Inflate group menu for rendering.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.profile_group_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        case R.id.group_profile_menu_barcode:
            AppLogger.logDebug("Group Profile Barcode Clicked", ViewGroupProfileActivity.class);
            // The scan starts only while the member count is below the group maximum. For example,
            // with a maximum of 30 and 30 members, the toast is shown instead.
            if (memberCountLoader.get() < repository.getMaxGroupMembers().get())
            {
                // 10022 is the request code checked in onActivityResult
                InviteHelper.startGroupBarcodeScan(this, 10022, groupUri);
            }
            else
            {
                UiUtils.showToast(this, getString(R.string.group_max_members));
            }
            return true;

        case R.id.group_profile_menu_setting:
            AppLogger.logDebug("Group Profile Setting Clicked", ViewGroupProfileActivity.class);

            ChatLogUtils.openGroupSettings(this, groupUri);
            return true;

        case R.id.group_profile_menu_invite:
            // The invite dialog receives the current group and member count.
            InviteDialogs.showGroupInvite(this, groupLoader.get(), memberCountLoader.get());
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * This is used here to process the scanned group QR code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to a successful, non-null result from the scan started with request code
        // 10022.
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == 10022)
        {
            final Group group = repository.getGroup(groupUri);

            // Group-invite extras are added only if there is still room and the user may invite.
            // Otherwise the scan data goes to InviteHelper unchanged.
            if (memberCountLoader.get() < repository.getMaxGroupMembers().get())
            {
                if (group.isAdmin || group.allowNonAdminToInvite)
                {
                    data.putExtra("group_invite", true);
                    data.putExtra("group_uri", groupUri);
                    data.putExtra("group_name", group.name);
                }
            }

            // The scan result is always passed on to InviteHelper, with or without the group
            // extras.
            InviteHelper.getInstance(getApplicationContext()).handle(data, this);
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        AppLogger.logInfo("onResume", GroupParticipantDetailsActivity.class);

        // Starts the toolbar's group updater, the admin check and the adapter's observation, so
        // the list and menu follow group changes while the activity is visible.
        toolbar.groupUpdater.start();
        adminRefresher.start();
        memberAdapter.startObserving();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        AppLogger.logInfo("onPause", GroupParticipantDetailsActivity.class);

        // Stops list observation and the admin check while paused.
        memberAdapter.stopObserving();
        adminRefresher.stop();

        if (memberMenu != null)
        {
            // The popup is dismissed but the reference is kept, so onDestroy checks isShowing
            // before dismissing again.
            memberMenu.dismiss();
        }

    }

    @Override
    public void onDestroy()
    {
        // Each resource is null-checked because onCreate may have finished before creating it;
        // every field is set to null after it is released.
        if (memberAdapter != null)
        {
            memberAdapter.release();
            memberAdapter = null;
        }

        if (memberMenu != null && memberMenu.isShowing)
        {
            memberMenu.dismiss();
            memberMenu = null;
        }

        if (toolbar != null)
        {
            toolbar.release();
            toolbar = null;
        }

        if (groupLoader != null)
        {
            groupLoader.dispose();
            groupLoader = null;
        }

        if (contactImages != null)
        {
            contactImages.clear();
            contactImages.release(this);
            contactImages = null;
        }

        if (adminRefresher != null)
        {
            adminRefresher.stop();
            adminRefresher = null;
        }

        // The superclass is called only after every resource this class owns has been released.
        super.onDestroy();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // List Item UI and adapter logic
    // ////////////////////////////////////////////////////////////////////////////////////////////

    // Row views keep their child views in a ViewHolder so that
    // findViewById is only called when a row is created
    private final class MemberListAdapter extends StickyGridAdapter
    {
        /**
         * Gives StickyGridAdapter the section loader and the shared HandlerExecutor instance.
         */
        public MemberListAdapter(Context context,
                                 Result<List<Section<GroupMember, List<GroupMember>>>> items)
        {
            super(context, items, HandlerExecutor.getInstance());
        }

        @Override
        public View newHeaderView()
        {
            return new ListHeaderView(GroupParticipantDetailsActivity.this);
        }

        @Override
        public Object getItemKey(Object item)
        {
            // determine the group the list item belongs to
            // all the information should be cached in the UI
            // do not call to the backend to get the objects on this method

            int sectionType = 0;
            // The section key comes from memberType: ACTIVE_MEMBER gives 1, INACTIVE_MEMBER gives
            // 2, and any other value gives 0.
            switch(((GroupMember)item).memberType)
            {
            case ACTIVE_MEMBER:
                sectionType = 1;
                break;
            case INACTIVE_MEMBER:
                sectionType = 2;
                break;
            default:
                break;
            }
                 return sectionType;
        }

        @Override
        public void bindHeaderView(View view, Object item) throws TaskException
        {
            // The item is one section's member list; its first entry chooses the label, so the
            // list must not be empty.
            List<GroupMember> groupMemberList = (List<GroupMember>)item;
            ListHeaderView headerView = (ListHeaderView)view;

            GroupMember header = groupMemberList.get(0);
            switch(header.memberType)
            {
            case ACTIVE_MEMBER:
                headerView.setLeftLabel(getResources().getString(R.string.groups_members_title));
                break;
            case INACTIVE_MEMBER:
                headerView.setLeftLabel(getResources().getString(R.string.groups_inactive_members_title));
                break;
            default:
                break;
            }
            // The right label shows how many members the section holds, for example 12 for a
            // twelve-member list.
            headerView.setRightLabel(groupMemberList.size());


        }

        @Override
        public void bindItemView(View view, Object item) throws TaskException
        {
            final GroupMember groupMember = (GroupMember)item; // the item
                                                               // that we are
                                                               // dealing with
            ViewHolder holder = (ViewHolder)view.getTag();
            Contact2 memberContact;
            holder.username.setText(groupMember.displayName);

            // The add-contact icon is hidden for the six listed kinds; of the kinds handled in
            // this file, only NonContact shows it.
            boolean isVisible = groupMember.kind != MemberKind.BBMContact && groupMember.kind != MemberKind.GroupInviteSent && groupMember.kind != MemberKind.BbmdsInviteSent
                     && groupMember.kind != MemberKind.BbmdsInviteReceived && groupMember.kind != MemberKind.Default && groupMember.kind != MemberKind.Me;

            holder.addContactIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);

            // A sent group invite shows the inviter's avatar and the invite status line, and never
            // the admin bar.
            if (groupMember.kind == MemberKind.GroupInviteSent)
            {
                final GroupInvite2 groupInvite = (GroupInvite2) groupMember.data;

                if (groupInvite != null)
                {
                    holder.status.setText(ChatLogUtils.getInviteStatus(GroupParticipantDetailsActivity.this, groupInvite, groupMember.displayName));

                    // Read avatar for inviteUser
                    String inviteUser = ChatLogUtils.getInviterUri(groupInvite);
                    Contact2 inviter = MessageFormatter.getUser(inviteUser, avatarSource);

                    holder.avatar.setContent(inviter);
                    holder.status.setVisibility(View.VISIBLE);
                }

                holder.adminBar.setVisibility(View.GONE);

            }
                else
            {
                // Other rows show the member's own contact avatar through contactImages and hide
                // the status line.
                memberContact = repository.getContact(groupMember.contactUri);
                holder.avatar.setContent(memberContact, contactImages);
                holder.status.setVisibility(View.GONE);

                // The admin bar shows only for active members whose GroupMemberInfo marks them as
                // admin. The && stops the cast from being evaluated for rows that are not active
                // members.
                holder.adminBar.setVisibility(
                                  groupMember.memberType == GroupMember.MemberType.ACTIVE_MEMBER
                                          && ((GroupMemberInfo)groupMember.data).isAdmin ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public View newItemView(ViewGroup parent, int viewType)
        {
            // Inflating with the parent but attachToRoot false gives correct layout params and
            // leaves attaching to the list.
            View view =
                LayoutInflater.from(parent.getContext())
                              .inflate(R.layout.list_item_group_member, parent, false);

            // bind the holder to the row's views once, when the row is created
            ViewHolder holder = new ViewHolder();
            holder.avatar = (AvatarView)view.findViewById(R.id.member_photo);
            holder.adminBar = view.findViewById(R.id.admin_bar);
            holder.username = (InlineImageTextView)view.findViewById(R.id.member_username);
            holder.status = (TextView)view.findViewById(R.id.member_status);
            holder.addContactIcon = (ImageView)view.findViewById(R.id.add_contact_photo);
             view.setTag(holder);
            return view;
        }

        /**
         * Holds one row's child views; newItemView fills it and bindItemView reads it from the
         * view tag.
         */
        private final class ViewHolder
        {
            AvatarView avatar;
            View adminBar;
            InlineImageTextView username;
            TextView status;

            ImageView addContactIcon;
        }
    }

    /**
     * Does nothing when the item is missing from the menu.
     */
    private static void setMenuItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }
}
