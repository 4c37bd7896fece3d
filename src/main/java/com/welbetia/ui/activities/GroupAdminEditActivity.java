/*
 * Lists a group's administrators and lets the user add or remove them. The group's member result
 * is wrapped in a filter that keeps only entries whose isAdmin flag is set, and MemberAdapter
 * renders what remains. The add menu item opens GroupAdminAddActivity for the same group. Removal
 * runs through a contextual action mode driven by ContextualMenuHandler, which calls back into
 * itemKey, onItemClicked, populateMenu and onMenuItemClicked. Removal sends one RemoveGroupAdmin
 * request per selected member but refuses the current user. The action mode is ended on pause, and
 * the handler is released and cleared on destroy.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.calendar.GroupMemberInfo;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.AvatarUtil;
import com.welbetia.conversation.format.AdFilter;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public final class GroupAdminEditActivity extends GroupUriActivity implements
		ContextualMenuHandler.ActionCallback {

	/**
	 * Created in onCreate over the admin-only filtered result.
	 */
	MemberAdapter memberAdapter;

	/**
	 * Selection key required by ContextualMenuHandler.ActionCallback, taken from the member's
	 * toString; the adapter keys rows by userUri instead.
	 */
	@Override
	public String itemKey(Object item) {
		return ((GroupMemberInfo) item).toString();
	}

	/**
	 * Set in onCreate and cleared in onDestroy, which is why every use first checks for null.
	 */
	private ContextualMenuHandler<GroupMemberInfo> selectionHelper;

	/**
	 * A plain row click opens nothing; it only closes an open action mode.
	 */
	@Override
	public void onItemClicked(Object item) {
			if (this.selectionHelper != null) {
				this.selectionHelper.finishActionMode();
			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_edit);

		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, getResources().getString(
				R.string.group_settings_administrators));

		com.welbetia.model.ListStore.ListResult result = Alaska.getBbidModel()
				.getGroupMembers(groupUri);
		// Only the group's administrators are listed
		AdFilter filter = new AdFilter(result) {
			@Override
			protected boolean accept(Object object) throws TaskException {
				return ((GroupMemberInfo) object).isAdmin;
			}
		};

		memberAdapter = new MemberAdapter(filter);
		ListView listView = (ListView) findViewById(R.id.group_admin_list);
		listView.setAdapter(memberAdapter);

		// The handler gets this activity, which implements its ActionCallback, along with the list
		// view and the toolbar id.
		selectionHelper = new ContextualMenuHandler<GroupMemberInfo>(this, this, listView, R.id.main_toolbar);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_admin_edit_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		switch (itemId) {
		case R.id.group_admin_add: {
			AppLogger.logGestureEvent("menu add onAction", GroupAdminEditActivity.class);
			Intent groupBuilderIntent = new Intent(this,
					GroupAdminAddActivity.class);
			// The add screen reads the group under the extra key "groupUri".
			groupBuilderIntent.putExtra("groupUri", this.groupUri);
			startActivity(groupBuilderIntent);
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the action mode so it is not left open while the screen is in the background.
		if (selectionHelper != null) {
			selectionHelper.finishActionMode();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (selectionHelper != null) {
			selectionHelper.finishActionMode();
			// Released and nulled so any later callback sees null and skips its work.
			selectionHelper.release();
			selectionHelper = null;
		}
	}

	@Override
	public boolean onMenuItemClicked(MenuItem item,
			ArrayList selectedItems) {
		// With nothing selected, the item is reported as not handled.
		if (selectedItems.isEmpty()) {
			return false;
		}

		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.group_admin_remove: {
			AppLogger.logGestureEvent("menu trash onClick", GroupAdminEditActivity.class);
			// Each selected member is handled on its own, so one press can send several removal
			// requests.
			for (GroupMemberInfo gmi : (ArrayList<GroupMemberInfo>) selectedItems) {
			
				if (gmi != null && !TextUtils.isEmpty(gmi.userUri)) {
			
					String uri = gmi.userUri;
					// The user id is the text after the last '/', e.g. "a/b/42" gives "42"; with
					// no slash, lastIndexOf is -1 and the whole string is kept.
					int groupPhotoDelim = uri.lastIndexOf("/");
					String groupId = uri.substring(groupPhotoDelim + 1,
							uri.length());
				

					// The current user is never removed; a toast shows instead, and the remaining
					// selected members are still processed.
					if (!groupId.equals(Alaska.getMainModel().getMyUserId())) {
						Alaska.getBbidModel().send(
								new SyncScheduler.SyncRequests.RemoveGroupAdmin(gmi.userUri, this.groupUri));

					} else {
						UiUtils.showToast(
								this,
								getResources().getString(
										R.string.group_edit_admin_cannot_remove_self),
								-1);
					}
				}
			}
			
			return true;
		}
		default: {
			return false;
		}
		}
	}

	@Override
	public void populateMenu(ActionMode mode, Menu data,
			ArrayList selectedItems) {
		// Clearing first means each call rebuilds the menu; on a null mode or handler the menu
		// stays empty.
		data.clear();

		if (mode == null || selectionHelper == null) {
			return;
		}
		
		mode.getMenuInflater().inflate(R.menu.group_admin_edit_longpress_menu,
				data);

		// The header title comes from the first selected member's contact display name and is set
		// only when that name is non-empty.
		GroupMemberInfo member = (GroupMemberInfo) selectedItems.get(0);
		
		if (member != null) {
			String targetContactName = Alaska.getBbidModel().getContact(member.userUri).displayName;
			
			if (!targetContactName.isEmpty()) {
				selectionHelper.setHeaderTitle(targetContactName);
			}
		}

		selectionHelper.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	private final class ViewHolder {
		ImageView adminBar;
		TextView username;
		AvatarView avatar;
	}

	public final class MemberAdapter extends BaseListAdapter {
		public MemberAdapter(
				Result<List<GroupMemberInfo>> result) {
			super(result);
		}

		@Override
		protected View newView(int position, View convertView,
				ViewGroup parent) {

			// Inflates a fresh row and caches its child views in a ViewHolder stored as the view's
			// tag for bindView.
			final LayoutInflater li = LayoutInflater
					.from(getApplicationContext());
			View view = li.inflate(R.layout.list_item_group_member, parent,
					false);

			ViewHolder holder = new ViewHolder();
			holder.avatar = (AvatarView) view.findViewById(R.id.member_photo);
			holder.username = (TextView) view
					.findViewById(R.id.member_username);
			holder.adminBar = (ImageView) view.findViewById(R.id.admin_bar);

			view.setTag(holder);

			return view;
		}

		@Override
		protected Object getItemKey(Object object) {
			return ((GroupMemberInfo) object).userUri;
		}

		@Override
		protected void bindView(View view, Object object) throws TaskException {
			GroupMemberInfo info = (GroupMemberInfo) object;
			ViewHolder holder = (ViewHolder) view.getTag();
			// A row lacking the name or avatar view is left unbound.
			if (holder.username == null || holder.avatar == null) {
				return;
			}
			holder.adminBar.setVisibility(info.isAdmin ? View.VISIBLE : View.GONE);

			// Non-admin rows only get the admin bar hidden; their name and avatar are not touched.
			if (info.isAdmin) {
				String resolvedName = Alaska.getBbidModel()
						.getContact(info.userUri).displayName;

				com.google.common.base.Optional<Result<AvatarContent>> avatarOpt = AvatarUtil.getAvatar(
						getResources(), info);

				// When avatarOpt.isPresent() is false, the default avatar is shown instead.
				if (avatarOpt.isPresent()) {
					Result<AvatarContent> avatarContent = avatarOpt.get();
					holder.avatar.setContent(avatarContent.get());
				} else {
					holder.avatar.setContent(R.drawable.default_avatar);
				}

				holder.username.setText(resolvedName);

				TextView textView = holder.username;

			}
		}
	}
}
