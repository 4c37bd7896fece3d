/*
 * Lets the user pick one or more non-admin members of the group to become admins, then leaves the
 * group. The list adapter loads members through a filter that drops current admins, row taps
 * toggle each row's activated state and keep selectedMembers in step, and the OK button is enabled
 * only while that list is not empty. On OK, one make-admin request is sent per selected member,
 * then a single leave request, and the activity closes.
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
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.model.Contact2;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupMemberInfo;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.AvatarUtil;
import com.welbetia.conversation.format.AdFilter;
import com.welbetia.async.ListSource;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.LoaderAdapter;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectNewAdminActivity extends GroupUriActivity {
    private final ContactStore dataStore = Alaska.getBbidModel();
    private ButtonToolbar toolbar;
    private ListView memberList;
    private MemberAdapter memberAdapter;
    /**
     * Kept in step with row activation by the item click listener; its size drives the OK button
     * and the title.
     */
    private final List<GroupMemberInfo> selectedMembers = new ArrayList<>();

    public GroupSelectNewAdminActivity() {
        addLifecycleListener(new ActivityPlugin());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_select_new_admin);
        this.toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        this.toolbar.setTitle(getResources().getString(R.string.activity_select_new_admin_title));
        this.toolbar.setPositiveButtonLabel(getResources().getString(R.string.ok));
        // Disabled until at least one member is selected.
        this.toolbar.setPositiveButtonEnabled(false);
        this.toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppLogger.logGestureEvent("mButtonToolbar NegativeButton Clicked", GroupSelectNewAdminActivity.class);
                GroupSelectNewAdminActivity.this.finish();
            }
        });
        this.toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppLogger.logGestureEvent("mButtonToolbar PositiveButton Clicked", GroupSelectNewAdminActivity.class);
                // Each member is resolved to a contact whose URI goes into the make-admin request;
                // all promotions are sent before the leave request, in selection order.
                for (GroupMemberInfo member : GroupSelectNewAdminActivity.this.selectedMembers) {
                    Contact2 contact = GroupSelectNewAdminActivity.this.dataStore.getContact(member.userUri);
                    GroupSelectNewAdminActivity.this.dataStore.send(ContactStore.GroupRequestBuilder.makeAdmin(contact.uri, GroupSelectNewAdminActivity.this.groupUri));
                }
                // Leaving is sent once, after every promotion.
                GroupSelectNewAdminActivity.this.dataStore.send(ContactStore.GroupRequestBuilder.leaveGroup(GroupSelectNewAdminActivity.this.groupUri));
                GroupSelectNewAdminActivity.this.finish();
            }
        });
        setupToolbar(this.toolbar);
        this.memberList = (ListView) findViewById(R.id.activity_group_select_new_admin_list);
        // Only members who are not already admins are offered
        AdFilter adFilter = new AdFilter(this.dataStore.getGroupMembers(this.groupUri)) {
            @Override
            protected final boolean accept(Object obj) throws TaskException {
                return !((GroupMemberInfo) obj).isAdmin;
            }
        };
        this.memberAdapter = new MemberAdapter(adFilter);
        this.memberList.setAdapter(this.memberAdapter);
        this.memberList.setOnItemClickListener(this.itemClickListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Flips the tapped row's activated state and adds or removes its member to match; with three
     * members selected, the title is the selection string formatted with 3, and with none it falls
     * back to the plain title.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            view.setActivated(!view.isActivated());
            if (view.isActivated()) {
                GroupSelectNewAdminActivity.this.selectedMembers.add((GroupMemberInfo) GroupSelectNewAdminActivity.this.memberAdapter.getItem(i));
            } else {
                GroupSelectNewAdminActivity.this.selectedMembers.remove((GroupMemberInfo) GroupSelectNewAdminActivity.this.memberAdapter.getItem(i));
            }
            GroupSelectNewAdminActivity.this.toolbar.setPositiveButtonEnabled(GroupSelectNewAdminActivity.this.selectedMembers.size() > 0);
            GroupSelectNewAdminActivity.this.toolbar.setTitle(GroupSelectNewAdminActivity.this.selectedMembers.size() > 0 ? String.format(GroupSelectNewAdminActivity.this.getResources().getString(R.string.activity_select_new_admin_title_selection), GroupSelectNewAdminActivity.this.selectedMembers.size()) : GroupSelectNewAdminActivity.this.getResources().getString(R.string.activity_select_new_admin_title));
        }
    };

    /**
     * Row views come from newView with a holder cached in the view's tag; bindView fills a row
     * from the member and its contact, looked up through the data store.
     */
    public final class MemberAdapter extends LoaderAdapter {
        public MemberAdapter(ListSource<GroupMemberInfo> dataSource) {
            super(dataSource);
        }

        @Override
        protected final View newView(int position, View convertView, ViewGroup parent) {
            // Inflating with attachToRoot false leaves attaching the row to the list itself.
            View view = LayoutInflater.from(GroupSelectNewAdminActivity.this.getApplicationContext()).inflate(R.layout.list_item_group_member, parent, false);
            MemberViewHolder holder = new MemberViewHolder();
            holder.avatar = (AvatarView) view.findViewById(R.id.member_photo);
            holder.username = (TextView) view.findViewById(R.id.member_username);
            holder.adminBar = (ImageView) view.findViewById(R.id.admin_bar);
            view.setTag(holder);
            return view;
        }

        @Override
        protected final void bindView(View view, Object item) throws TaskException {
            GroupMemberInfo member = (GroupMemberInfo) item;
            MemberViewHolder holder = (MemberViewHolder) view.getTag();
            Contact2 contact = GroupSelectNewAdminActivity.this.dataStore.getContact(member.userUri);
            Optional<Result<AvatarContent>> avatarResultOpt = AvatarUtil.getAvatar(GroupSelectNewAdminActivity.this.getResources(), member);
            // Falls back to the default avatar when no avatar result is present.
            if (avatarResultOpt.isPresent()) {
                Result<AvatarContent> avatarResult = avatarResultOpt.get();
                holder.avatar.setContent(avatarResult.get());
            } else {
                holder.avatar.setContent(R.drawable.default_avatar);
            }
            holder.username.setText(contact.username);
            // With the filter above only non-admins reach this adapter, so here the admin bar
            // stays gone.
            holder.adminBar.setVisibility(member.isAdmin ? View.VISIBLE : View.GONE);
        }

        /**
         * Caches the row's child views so bindView skips repeated findViewById calls.
         */
        final class MemberViewHolder {
            AvatarView avatar;
            TextView username;
            ImageView adminBar;
        }
    }
}
