/*
 * Shows the chat-history durations for a group conversation as a list of radio rows and saves the
 * chosen one. The conversation uri comes from the "groupConversationUri" extra; without it the
 * layout is never set. A background loader, started in onResume and stopped in onPause, reads the
 * stored duration into selectedOption and decides canEdit from the inherited group's existence and
 * admin flag. canEdit enables or disables every row and toggles an admin-only message. Save sends
 * SetGroupChatHistory only when canEdit is true, but closes the screen whenever an option is
 * selected.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/** Activity to show the list of group chat history options. */
public class GroupChatHistorySettingsActivity extends GroupUriActivity {

	/**
	 * The conversation uri from the intent, kept apart from the inherited groupUri used for the
	 * admin check.
	 */
	private String groupUri2;
	/**
	 * Null until the loader reads a stored value or the user taps a row; save does nothing while
	 * it is null.
	 */
	private ContactRecord.HistoryDuration selectedOption = null;
	/**
	 * False until the loader confirms the group exists and the user is an admin; read by the
	 * adapter and by save.
	 */
	private boolean canEdit;
	private TextView adminOnlyMessage;
	private HistoryAdapter historyAdapter;
	/**
	 * List order is row order, filled once in onCreate.
	 */
	private final List<HistoryOption> options = new ArrayList<>();

	public GroupChatHistorySettingsActivity() {
		super(GroupConversationActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras() != null) {
			groupUri2 = getIntent().getStringExtra(
					"groupConversationUri");
		}

		// The body runs only when the uri is non-empty; otherwise no views or adapter are built.
		if (!UiUtils.checkFailed(this, groupUri2 != null && !groupUri2.isEmpty(),
				"GroupChatHistorySettingsActivity invoked without group conversation uri")) {
			setContentView(R.layout.activity_group_chat_history_setting);
			adminOnlyMessage = (TextView) findViewById(R.id.admin_only_message);

			ButtonToolbar headerActionBar = (ButtonToolbar) findViewById(R.id.button_toolbar);
			headerActionBar.setTitle(getResources().getString(
					R.string.group_chat_history_title));
			headerActionBar
					.setNegativeButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AppLogger
									.logGestureEvent(
											"headerActionBar Negative Button Clicked",
											GroupChatHistorySettingsActivity.class);
							finishIfClassSet();
						}
					});

			headerActionBar.setPositiveButtonEnabled(true);
			headerActionBar
					.setPositiveButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AppLogger
									.logGestureEvent(
											"headerActionBar Positive Button Clicked",
											GroupChatHistorySettingsActivity.class);
							// With no selection, save is ignored; with a selection but no edit
							// rights, the screen closes without sending anything.
							if (selectedOption != null) {
								if (canEdit) {
									// Converts between the two duration types through the selected
									// value's toString text.
									Alaska.getBbidModel()
											.send(new SyncScheduler.SyncRequests.SetGroupChatHistory(
													groupUri2,
													SyncScheduler.SyncRequests.SetGroupChatHistory.Duration
															.fromString(selectedOption
																	.toString())));
								}
								GroupChatHistorySettingsActivity.this.finish();
							}
						}
					});

			// Eight options, ordered from one day up to forever.
			options.add(new HistoryOption(getResources().getString(
					R.string.group_chat_history_days_1), 
					ContactRecord.HistoryDuration._1Day));
			options.add(new HistoryOption(getResources().getString(
					R.string.group_chat_history_days_2),
					ContactRecord.HistoryDuration._2Days));
			options.add(new HistoryOption(getResources().getString(
					R.string.group_chat_history_days_3), 
					ContactRecord.HistoryDuration._3Days));
			options.add(new HistoryOption(getResources().getString(
					R.string.group_chat_history_weeks_1), 
					ContactRecord.HistoryDuration._1Week));
			options.add(new HistoryOption(getResources().getString(
					R.string.group_chat_history_weeks_2), 
					ContactRecord.HistoryDuration._2Weeks));
			options.add(new HistoryOption(getResources().getString(
					R.string.group_chat_history_weeks_3), 
					ContactRecord.HistoryDuration._3Weeks));
			options.add(new HistoryOption(getResources().getString(
					R.string.group_chat_history_months_1), 
					ContactRecord.HistoryDuration._1Month));
			options.add(new HistoryOption(getResources().getString(
					R.string.group_chat_history_forever),
					ContactRecord.HistoryDuration.Forever));

			this.historyAdapter = new HistoryAdapter(this);
			((ListView) findViewById(R.id.history_list))
					.setAdapter(this.historyAdapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so edit rights and the stored selection are refreshed on
		// return.
		loader.start();
	}

	@Override
	public void onPause() {
		loader.stop();
		super.onPause();
	}
	
	private final class HistoryOption {
		public final String label;
		public final ContactRecord.HistoryDuration value;

		public HistoryOption(String label, ContactRecord.HistoryDuration value) {
			this.label = label;
			this.value = value;
		}
	}

	final class RadioHolder {
		RadioButton radioButton;
	}

	private final class HistoryAdapter extends BaseAdapter implements ListAdapter {

		private final LayoutInflater inflater;

		public HistoryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public boolean isEnabled(int position) {
			// All rows share one enabled state, taken from canEdit.
			return canEdit;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RadioHolder holder;

			if (convertView == null) {
				holder = new RadioHolder();
				convertView = inflater.inflate(R.layout.list_item_group_chat_history_setting,
						parent, false);

				holder.radioButton = (RadioButton) convertView
						.findViewById(R.id.historyRadioButton);

				convertView.setTag(holder);
			} else {
				holder = (RadioHolder) convertView.getTag();
			}

			final HistoryOption option = getOption(position);
			// The radio button mirrors the row's enabled state because it handles clicks itself.
			holder.radioButton.setEnabled(isEnabled(position));
			holder.radioButton.setText(option.label);
			holder.radioButton
					.setChecked(selectedOption != null
							&& selectedOption == option.value);

			// A new listener is attached on each bind because a recycled row may now show a
			// different option.
			holder.radioButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// handles clicks of the radio button themselves
					AppLogger.logGestureEvent(
							"historyRadioButton Positive Button Clicked",
							GroupChatHistorySettingsActivity.class);
					// Tapping the current option does nothing; any other tap updates the selection
					// and rebinds all rows, so only one stays checked.
					if (selectedOption != option.value) {
						selectedOption = option.value;
						historyAdapter.notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}

		@Override
		public int getCount() {
			return options.size();
		}

		@Override
		public Object getItem(int position) {
			return getOption(position);
		}

		private HistoryOption getOption(int position) {
			return options.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}
	}

	/**
	 * Loader to get the group record and current history settings.
	 */
	private final BackgroundTask loader = new BackgroundTask((byte) 0) {

		@Override
		protected void run() throws TaskException {
			// Reads the conversation record by groupUri2; its existence decides whether the stored
			// duration is used.
			ContactRecord groupContact = Alaska.getBbidModel().getGroupConversation(groupUri2);

			// Edit rights are computed only when the inherited groupUri is set; otherwise canEdit
			// stays false.
			if (groupUri != null) {
				Group group = Alaska.getBbidModel().getGroup(groupUri);
				// Both conditions are needed: a group not known to exist, or one where the user is
				// not an admin, leaves the list read-only.
				canEdit = group.exists == TriState.YES && group.isAdmin;
				adminOnlyMessage.setVisibility(canEdit ? View.GONE : View.VISIBLE);
			}

			if (groupContact.exists == TriState.YES) {
				// Each run replaces any choice made on screen with the stored duration when the
				// record exists.
				selectedOption = groupContact.historyDuration;
			}

			// Null when onCreate skipped building the views.
			if (historyAdapter != null) {
				historyAdapter.notifyDataSetChanged();
			}
		}
	};
}
