/*
 * Lets the user pick group members who are not yet administrators. On the positive toolbar button
 * it sends one makeAdmin request per picked user for the inherited groupUri, then closes.
 * memberLoader computes the non-admin members, and MemberRowAdapter binds each row inside a
 * MemberListAdapter. The list's click handler toggles a row's activated state together with its
 * URI in selectedUris. That list drives the toolbar: the done button is enabled and the title
 * shows the count only while something is picked, and the adapter is resumed and paused with the
 * activity.
 */
package com.welbetia.ui.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.ListLoader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupMemberInfo;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.AvatarUtil;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.LoaderAdapter;
import com.welbetia.ui.MemberListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen for adding a set of users as new administrators of an existing
 * group.
 * 
 */
public class GroupAdminAddActivity extends GroupUriActivity {

    /** Adapter for the group member list */
    MemberListAdapter userAdapter;

    /** An instance of the model */
    private final ContactStore contacts = Alaska.getBbidModel();

    /** ListView containing the group's members */
    private ListView userList;

    /** ActionBar used in this screen */
    private ButtonToolbar toolbar;

    /** Holds the currently selected users */
    private final ArrayList<String> selectedUris = new ArrayList<String>();

    /* Activity lifecycle ------------------------------------- */

    /** Default constructor */
    public GroupAdminAddActivity() {
        // Registered in the constructor, so the plugin is attached before any lifecycle callback
        // runs.
        addLifecycleListener(new ActivityPlugin());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_add);

        /* Initialise header */
        toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        toolbar.setTitle(getResources().getString(R.string.group_settings_select_members));
        toolbar.setPositiveButtonLabel(getResources().getString(R.string.group_done));
        // Nothing is picked yet, so done starts disabled; the item click handler below enables it
        // once a user is picked.
        toolbar.setPositiveButtonEnabled(false);

        /* Close without changes */
        toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mHeaderActionBar Negative Button Clicked", GroupAdminAddActivity.class);
                finish();
            }
        });

        /* Make the selected members administrators and close */
        toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mHeaderActionBar Positive Button Clicked", GroupAdminAddActivity.class);
                // One request is sent per URI in selection order, and finish is called right after
                // the last send; no reply is checked here.
                for (String user : selectedUris) {
                    contacts.send(ContactStore.GroupRequestBuilder.makeAdmin(user, groupUri));
                }
                finish();
            }
        });
        setupToolbar(toolbar);

        /* Initialise list */
        userAdapter = new MemberListAdapter(this, new MemberRowAdapter(memberLoader));
        userList = (ListView) findViewById(R.id.group_user_list);
        userList.setAdapter(userAdapter);

        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                GroupMemberInfo user = (GroupMemberInfo) userList.getItemAtPosition(position);
                // Selection is read from the row's activated state, which bindView keeps in line
                // with selectedUris, so a URI is added only when absent and removed when present.
                boolean selected = !view.isActivated();
                view.setActivated(selected);

                if (selected) {
                    selectedUris.add(user.userUri);
                }
                else {
                    selectedUris.remove(user.userUri);
                }

                // With three picked users the title is group_settings_admin_add formatted with 3;
                // dropping back to zero restores the first title and disables done.
                if (selectedUris.size() > 0) {
                    toolbar.setPositiveButtonEnabled(true);
                    toolbar.setTitle(getResources().getString(R.string.group_settings_admin_add, selectedUris.size()));
                }
                else {
                    toolbar.setPositiveButtonEnabled(false);
                    toolbar.setTitle(getResources().getString(R.string.group_settings_select_members));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is resumed after the base class and paused before it, so it is active only
        // while the screen is in front.
        userAdapter.resume();
    }

    @Override
    protected void onPause() {
        userAdapter.pause();
        super.onPause();
    }

    /* Helper classes and delegates ------------------------------------- */

    /**
     * ViewHolder containing pre-computed views
     */
    protected final class ViewHolder {

        /** User avatar image */
        AvatarView avatar;

        /** Name of the user */
        TextView username;

        /** Indicates whether the user is an administrator */
        ImageView adminBar;
    }

    /**
     * Adapter for rows in the group member view
     */
    public final class MemberRowAdapter extends LoaderAdapter {

        @Override
        protected final void bindView(final View rowView, final Object item) throws TaskException {
            // Every bind sets all three views and the activated state, so a row view bound again
            // for another member keeps nothing from the last one; the holder comes from the tag
            // that newView set.
            GroupMemberInfo userInfo = (GroupMemberInfo) item;
            ViewHolder holder = (ViewHolder) rowView.getTag();
            String localUserName = contacts.getContact(userInfo.userUri).displayName;
            com.google.common.base.Optional<Result<AvatarContent>> avatarResult = AvatarUtil.getAvatar(getResources(), userInfo);

            // When no avatar result is present, the default avatar drawable is shown instead.
            if (avatarResult.isPresent()) {
                Result<AvatarContent> result = avatarResult.get();
                holder.avatar.setContent(result.get());
            }
            else {
                holder.avatar.setContent(R.drawable.default_avatar);
            }

            holder.username.setText(localUserName);
            holder.adminBar.setVisibility(userInfo.isAdmin ? View.VISIBLE : View.GONE);

            // Picked rows are drawn activated in the listItemTitle colour; the others are not
            // activated and use black.
            if (selectedUris.contains(userInfo.userUri)) {
                rowView.setActivated(true);
                holder.username.setTextColor(getResources().getColor(R.color.listItemTitle));
            }
            else {
                rowView.setActivated(false);
                holder.username.setTextColor(getResources().getColor(R.color.black));
            }
        }

        /**
         * Construct a new row adapter
         * 
         * @param loader
         *            Loader for each group member row
         */
        public MemberRowAdapter(ListLoader<GroupMemberInfo> loader) {
            super(loader);
        }

        @Override
        protected final View newView(final int position, final View convertView, final ViewGroup parent) {
            // Inflated against parent for its layout parameters but not attached, since the list
            // adds the returned view itself.
            View rowView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_group_member, parent,
                    false);
            ViewHolder holder = new ViewHolder();

            holder.avatar = (AvatarView) rowView.findViewById(R.id.member_photo);
            holder.username = (TextView) rowView.findViewById(R.id.member_username);
            holder.adminBar = (ImageView) rowView.findViewById(R.id.admin_bar);

            rowView.setTag(holder);
            return rowView;
        }
    }

    /**
     * Loader to retrieve the group members that are not yet administrators
     */
    private final ListLoader<GroupMemberInfo> memberLoader = new CachedLoader<GroupMemberInfo>() {

        @Override
        protected final List<GroupMemberInfo> compute() {
            // While the member query is still pending, an empty list is returned. Otherwise only
            // non-admins are kept, so members A (admin), B and C give B and C.
            QueryResult member_list = contacts.getGroupMembers(groupUri);

            ArrayList<GroupMemberInfo> users;
            if (member_list.isPending()) {
                users = new ArrayList<GroupMemberInfo>();
            }
            else {
                users = new ArrayList<GroupMemberInfo>();
                for (GroupMemberInfo user : (List<GroupMemberInfo>) member_list.get()) {
                    if (!user.isAdmin) {
                        // A new GroupMemberInfo built from the queried one is added, not the
                        // queried object itself.
                        users.add(new GroupMemberInfo(user));
                    }
                }
            }

            return users;
        }
    };
}
