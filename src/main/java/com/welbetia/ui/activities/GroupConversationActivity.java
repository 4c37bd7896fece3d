/*
 * The group chat screen: it shows one group conversation, sends text, sticker, quote, picture and
 * video messages to it, and offers per-message and per-chat actions. onCreate takes the
 * conversation URI from the intent or the saved state, builds the toolbar, input panel and message
 * list, and turns any picture paths in the intent into an attachment or an upload. onResume
 * activates the conversationState and isMember loaders first and then starts the tasks that read
 * them; onPause stops and disposes them, saves the draft and cancels the refresh timer. What
 * sendMessage sends depends on shared fields: pendingPicturePath, quotedMessage and
 * attachmentDeleted, together with the text in messageInput. Pictures and videos from the gallery
 * or camera go through MediaPreviewActivity, and its result (request 12) is what gets uploaded or
 * sent.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.activity.ActivityExtKt;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.main.groups.GroupsMainToolbar;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.calendar.GroupsProtocol;
import com.welbetia.calendar.GroupsProtocol.Requests.GroupMessage.MessageType;
import com.welbetia.calendar.ListItem;
import com.welbetia.model.Message2;
import com.welbetia.calendar.PictureAttachment;
import com.welbetia.calendar.TransferState;
import com.welbetia.contacts.ContactsUtil;
import com.welbetia.conversation.ConversationType;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.gallery.ui.GalleryActivity;
import com.welbetia.invite.InviteHelper;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.media.preview.CompressedMedia;
import com.welbetia.media.preview.MediaEntry;
import com.welbetia.media.preview.MediaPreviewActivity;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.analytics.EventTracker;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.StickerPack;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.store.CookieStore;
import com.welbetia.ui.AttachmentView;
import com.welbetia.ui.AvatarSetter;
import com.welbetia.ui.ConversationHeaderView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.StickerPicker;
import com.welbetia.ui.activities.helpers.MediaActivityHolder;
import com.welbetia.ui.adapters.GroupChatAdapter;
import com.welbetia.ui.dialogs.OptionsDialog;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.ui.messages.StickerHolder;
import com.welbetia.ui.share.SingleEntryShareActivity;
import com.welbetia.ui.views.BackgroundFrameLayout;
import com.welbetia.ui.views.BbmBubbleListView;
import com.welbetia.ui.views.MessageContextRecyclerView;
import com.welbetia.ui.views.SettingCompoundButton;
import com.welbetia.ui.widget.GroupHeaderTask;
import com.welbetia.ui.widget.GroupInfoAction;
import com.welbetia.ui.widget.GroupToolbarCallbacks;
import com.welbetia.ui.widget.GroupTutorialView;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.FileUtils;
import com.welbetia.util.FileUtils2;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.MediaRetrieverHelper;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.ScreenshotDetector;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.group.DeleteTopicDialog;
import com.welbetia.util.group.LeaveGroupDialog;
import com.welbetia.util.group.PictureUploadTask;
import com.welbetia.util.image.ImageCache;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.media.VideoMessage;
import com.welbetia.util.media2.MediaChooser;
import com.welbetia.util.upload.LegacyPictureUploadTask;
import com.google.common.base.Optional;

import id.delta.utils.chat.Autotext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupConversationActivity extends GroupUriActivity {
	/**
	 * The panel that owns the message input, the attachment view, the sticker picker and the lower
	 * panel; onDestroy detaches its listeners before releasing it.
	 */
	private EmoticonInputPanel inputPanel;
	private SendEditText messageInput;
	/**
	 * Length limit attached to messageInput in onCreate with a limit of 2000; onDestroy detaches
	 * it.
	 */
	private MaxLengthWatcher typingThrottle;
	private AlertDialog dialog;
	private InlineImageTextView typingIndicator;
	/**
	 * Target of the last camera capture, set when a photo (request 4) or video (request 6) capture
	 * starts. It is kept across recreation through onSaveInstanceState so that onActivityResult
	 * can still find the file.
	 */
	Uri cameraFileUri;
	private EmoticonPanelViewLayout conversationRoot;
	private BbmBubbleListView messageList;
	private LinearLayoutManager layoutManager;
	private GroupChatAdapter messageAdapter;
	/**
	 * Key for every request this screen sends; it comes from the intent extra, or from the saved
	 * state when the extra is missing or empty.
	 */
	String groupConversationUri;
	/**
	 * The one pending subtitle refresh; resetRefreshTimer cancels it and replaces it on every
	 * call.
	 */
	private TimerTask refreshTimerTask;
	/**
	 * Typing notifier for this conversation. typingWatcher schedules it at most once per 30
	 * seconds, each send resets it, and onPause cancels anything pending.
	 */
	private DelayedRequestScheduler typingState;
	private ImageLoader stickerImageLoader;
	private ImageLoader thumbnailLoader;
	private AttachmentView attachmentPreview;
	/**
	 * Path of a single picture attached but not yet sent. sendMessage uploads it with the typed
	 * text as its caption, and onSaveInstanceState stores it under the "pictureBatchPaths" key.
	 */
	private String pendingPicturePath;
	private BackgroundFrameLayout contentBackground;
	private GroupsMainToolbar mainToolbar;
	int maxMembers;
	/**
	 * Whether the group can be managed or is a topic. updateAdminState keeps it current, and the
	 * invite menu item is shown only while it is true.
	 */
	private boolean canManageGroup;
	private TaskRunner forwardTask;
	/**
	 * Set while lockOrientation holds the screen orientation, so a second lock does not overwrite
	 * savedOrientation.
	 */
	private boolean orientationLocked;
	private Optional<ConversationHeaderView> conversationHeader;
	ContactStore groupModel;
	AnalyticsTracker bbmTracker;
	SafeValidator config;
	SafeValidator featureFlags;
	RemoteConfig contactImages;
	final Handler handler = new Handler();

	/**
	 * Given to the adapter as its row listener. A tapped sticker row is played inside a TaskRunner
	 * task, and holder.play's result becomes the task's result.
	 */
	private final StickerHolder.StickerTapListener messageTapListener = new StickerHolder.StickerTapListener() {
		@Override
		public final void onStickerTapped(final StickerHolder holder) {
			final GroupConversationActivity activity = GroupConversationActivity.this;
			TaskRunner.run(new Task2() {
				@Override
				public boolean run() throws TaskException {
					return holder.play(activity);
				}
			});
		}
	};

	private final CopyChatTask copyChatTask = new CopyChatTask();

	/**
	 * Whether any group has calendar items; calendarPermissionTask asks for calendar permission
	 * only when this is true.
	 */
	final Loader<Boolean> hasCalendarItems = new Loader<Boolean>() {

		// Gives false when the calendar is disabled or the group list is pending. Otherwise it
		// walks the groups, skips those whose item list is pending, and stops at the first
		// non-empty list. For example, lists of [pending, 0 items, 2 items] give false and then
		// true, and the loop breaks.
		@Override
		protected final Boolean compute() throws TaskException {
			boolean result;
			if (UiUtils.isCalendarEnabled()) {
				QueryResult groupList = groupModel.getGroups();
				UiLogger.logDebug("mHasCalendarItems.compute: groupList.isPending()=" + groupList.isPending() + " groupList.get().size="
						+ ((List) groupList.get()).size());
				if (!groupList.isPending()) {
					result = false;
					for (Group group : (List<Group>) groupList.get()) {
						QueryResult calendarItems = groupModel.getCalendarItems(group.uri);
						if (!calendarItems.isPending()) {
							if (((List) calendarItems.get()).size() > 0) {
								result = true;
							} else {
								result = false;
							}
							if (result) {
								break;
							}
						}
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
			UiLogger.logDebug("mHasCalendarItems.compute: " + result);
			return result;
		}

	};

	EmailChatTask emailChatTask = new EmailChatTask();

	/**
	 * Registered in onResume and unregistered in onPause, so it only reacts while this chat is in
	 * front.
	 */
	private final ScreenshotDetector.Listener screenshotObserver = new ScreenshotDetector.Listener() {

		@Override
		public final void onScreenshot() {
			TaskRunner.run(new Task2() {

				// Returns false only while the group's active state or the own user's state is
				// still MAYBE. A System message of type Screencap, whose text names the own user,
				// is sent only when the group is active and PassphraseUtil allows screenshot
				// detection for it.
				@Override
				public final boolean run() throws TaskException {
					boolean detected = true;

					Group group = groupModel.getGroup(groupUri);
					Contact2 self = Alaska.getMainModel().getMyUser();

					if (group.activeState != TriState.MAYBE && self.resolved != TriState.MAYBE) {
						if (group.activeState == TriState.YES && PassphraseUtil.isScreenshotDetectable(group)) {
							try {
								JSONObject systemPayload = new JSONObject();
								systemPayload.put("systemType", Message2.SystemType.Screencap.name());
								String name = getString(R.string.screenshot_detected, MessageFormatter.displayName(self));
								groupModel.send(ContactStore.GroupRequestBuilder.forMessage(groupConversationUri, name)
										.withType(MessageType.System).withPayload(systemPayload));
							} catch (JSONException ex) {
								UiLogger.logError(ex);
							}
						}
					} else {
						detected = false;
					}

					return detected;
				}

			});
		}

	};

	private boolean scrolling = false;
	private Optional<Timer> refreshTimer = Optional.absent();

	/**
	 * Notifies typing on text change with a 30 second throttle; a lastRunTime of -1 means no
	 * notice has run yet. Example: a notice at 100000 ms blocks keystrokes until 130000 ms, and
	 * the next keystroke at 131000 ms schedules a new one.
	 */
	private final TextWatcher typingWatcher = new TextWatcher() {

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {
			if (typingState != null &&
					(typingState.lastRunTime == -1L || typingState.lastRunTime + 30000L < System.currentTimeMillis())) {
				typingState.schedule();
			}
		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public final void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Soft-delete flag for the attachment preview, which the undo action can clear. While it is
	 * set, sendMessage ignores both the pending picture and the quote, and clearAttachment
	 * dismisses the undo snackbar.
	 */
	private boolean attachmentDeleted = false;
	/**
	 * JSON with "text" and "senderName" of the message being quoted. The quote context action
	 * fills it in once the sender has loaded, and clearAttachment empties it.
	 */
	JSONObject quotedMessage = null;
	/**
	 * Cached contacts-provider row for this group, -1 until looked up. sendMessage fills it the
	 * first time it has contacts access.
	 */
	private long contactsProviderId = -1L;

	private final EmoticonInputPanel.ActionClickedListener inputPanelActions = new EmoticonInputPanel.ActionClickedListener.ActionClickedAdapter() {

		@Override
		public final boolean onPictureClicked() {
			UiLogger.userAction("quickshare attach picture clicked", GroupConversationActivity.class);
			openGallery();
			return true;
		}

		@Override
		public final void onCameraClicked() {
			showCameraChooser();
		}

		// Resets the input panel before opening the event editor for this group.
		@Override
		public final void onGroupEventClicked() {
			UiLogger.userAction("quickshare attach event clicked", ConversationActivity.class);
			GroupConversationActivity.this.inputPanel.resetAfterSend();
			Intent intent = new Intent(GroupConversationActivity.this, GroupEventsAddActivity.class);
			intent.putExtra("groupUri", GroupConversationActivity.this.groupUri);
			GroupConversationActivity.this.startActivity(intent);
		}

		@Override
		public final void onGroupListClicked() {
			UiLogger.userAction("quickshare attach list clicked", ConversationActivity.class);
			GroupConversationActivity.this.inputPanel.resetAfterSend();
			// Returns false while the group's lists are still pending. With no lists it opens
			// NewListActivity set to start a new list at once; otherwise the new item goes into
			// the first list.
			TaskRunner.run(new Task2() {
				@Override
				public final boolean run() throws TaskException {
					QueryResult lists = groupModel.getLists(groupUri);
					boolean result;
					if (lists.isPending()) {
						result = false;
					} else {
						if (((List) lists.get()).isEmpty()) {
							Intent intent = new Intent(GroupConversationActivity.this, NewListActivity.class);
							intent.putExtra("groupUri", GroupConversationActivity.this.groupUri);
							intent.putExtra(NewListActivity.autoStartExtra, true);
							GroupConversationActivity.this.startActivity(intent);
						} else {
							Intent intent = new Intent(GroupConversationActivity.this, NewListItemActivity.class);
							intent.putExtra("listUri", ((ListItem) ((List) lists.get()).get(0)).uri);
							intent.putExtra("groupUri", GroupConversationActivity.this.groupUri);
							GroupConversationActivity.this.startActivity(intent);
						}
						result = true;
					}
					return result;
				}
			});
		}

		@Override
		public final void onSendClicked() {
			GroupConversationActivity.this.sendMessage();
		}
	};

	/**
	 * Asks for calendar permission, without further prompting, only when the calendar is enabled
	 * and hasCalendarItems is true.
	 */
	private BackgroundTask calendarPermissionTask = new BackgroundTask((byte) 0) {

		@Override
		protected final void run() throws TaskException {
			if (UiUtils.isCalendarEnabled() && hasCalendarItems.get().booleanValue()) {
				PermissionUtils.requestCalendarPermission(GroupConversationActivity.this, false);
			}
		}
	};

	/**
	 * The conversation record that most of the screen reads: existence, owner, enabled flag,
	 * status text, member URIs and message counts. It is activated in onResume and disposed in
	 * onPause.
	 */
	private Loader<ContactRecord> conversationState = new Loader<ContactRecord>() {

		@Override
		protected final ContactRecord compute() throws TaskException {
			return groupModel.getGroupConversation(groupConversationUri);
		}

	};

	/**
	 * Returns false while the conversation's existence is MAYBE. When the conversation exists and
	 * its owner URI is the own account, a non-empty saved draft replaces whatever is in the input.
	 */
	private final TaskRunner draftRestoreTask = new TaskRunner() {
		@Override
		protected final boolean runUntilTrue() throws TaskException {
			ContactRecord conversation = GroupConversationActivity.this.conversationState.get();
			if (conversation.exists == TriState.MAYBE) {
				return false;
			}

			if (conversation.exists == TriState.YES && GroupConversationActivity.this.groupModel.isOwner(conversation.ownerUri)) {
				String draft = GroupConversationActivity.this.groupModel.getDraft(GroupConversationActivity.this.groupConversationUri);
				if (draft != null && !draft.isEmpty()) {
					GroupConversationActivity.this.messageInput.setText("");
					GroupConversationActivity.this.messageInput.append(draft);
				}
			}
			return true;
		}
	};

	/**
	 * Mirrors the conversation record's enabled flag. This flag decides the invite and start-chat
	 * menu items, the list and event attach buttons, the subtitle and the email subject.
	 */
	private Loader<Boolean> isMember = new Loader<Boolean>() {
		@Override
		protected final Boolean compute() throws TaskException {
			return GroupConversationActivity.this.conversationState.get().enabled;
		}
	};

	/**
	 * Refreshes canManageGroup and maxMembers. When isMember is false it also hands the
	 * conversation URI to the toolbar.
	 */
	private final BackgroundTask conversationUpdateTask = new BackgroundTask((byte) 0) {

		@Override
		protected final void run() {
			GroupConversationActivity.this.updateAdminState();
			GroupConversationActivity.this.maxMembers = (Integer) GroupConversationActivity.this.groupModel.getMaxGroupMembers().get();
			if (!isMember.get()) {
				mainToolbar.setGroupConversationUri(groupConversationUri);
			}
		}

	};

	/**
	 * In protected chats, which it learns from the toolbar's inlineImagesLoaded loader, it sets
	 * the protected hint and the secure window flag. It then refreshes the subtitle and restarts
	 * the 30 second refresh, and shows the list and event attach buttons only to members.
	 */
	private final BackgroundTask viewRefreshTask = new BackgroundTask((byte) 0) {

		@Override
		protected final void run() throws TaskException {
			if (GroupConversationActivity.this.mainToolbar.inlineImagesLoaded.get().booleanValue()) {
				GroupConversationActivity.this.setHintForProtectedChat();
				GroupConversationActivity.this.setProtectedWindowFlag();
			}
			GroupConversationActivity.this.updateSubtitle();
			GroupConversationActivity.this.resetRefreshTimer();

			EmoticonInputPanel panel = GroupConversationActivity.this.inputPanel;
			boolean member = GroupConversationActivity.this.isMember.get();

			panel.attachGroupListButton.setVisibility(member ? View.VISIBLE : View.GONE);
			panel.attachGroupEventButton.setVisibility(member ? View.VISIBLE : View.GONE);
		}
	};

	/**
	 * Size of the group's member list; invites are offered only while it is below maxMembers.
	 */
	Loader<Integer> memberCount = new Loader<Integer>() {
		@Override
		protected final Integer compute() throws TaskException {
			return ((List) GroupConversationActivity.this.groupModel.getGroupMembers(GroupConversationActivity.this.groupUri).get()).size();
		}
	};

	/**
	 * Requested orientation from before lockOrientation; -1 while unlocked.
	 */
	private int savedOrientation = -1;
	/**
	 * Chooses the upload path in uploadGroupImages: false uses PictureUploadTask, true uses
	 * LegacyPictureUploadTask with a per-picture send callback.
	 */
	private boolean legacyUploadEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.groupConversationUri = getIntent().getStringExtra("groupConversationUri");
		// The saved state is used only when the intent gives no conversation URI. When
		// checkFailed reports failure, onCreate returns before any view is set up.
		if ((this.groupConversationUri == null || this.groupConversationUri.isEmpty()) && savedInstanceState != null && !savedInstanceState.isEmpty()) {
			// The saved state only fills in a missing URI, so a URI in the intent always wins.
			this.groupConversationUri = savedInstanceState.getString("groupConversationUri");
		}
		if (UiUtils.checkFailed(this, this.groupConversationUri != null && !this.groupConversationUri.isEmpty(), "No conversation URI specified in Intent")) {
			return;
		}

		// A capture started before recreation still needs its file URI when the result arrives.
		if (this.cameraFileUri == null && savedInstanceState != null && !savedInstanceState.isEmpty()) {
			this.cameraFileUri = (Uri) savedInstanceState.getParcelable("cameraFileUri");
		}

		setContentView(R.layout.activity_group_conversation);
		Autotext.initAutoText(this);
		ActivityExtKt.initContentView(this);

		// The injected fields such as groupModel and config are read from here on, so this call
		// must come before the header, loaders and adapter use them.
		getComponent3().inject(this);

		this.conversationRoot = (EmoticonPanelViewLayout) findViewById(R.id.conversation_root);
		getWindow();

		this.mainToolbar = (GroupsMainToolbar) findViewById(R.id.main_toolbar);
		setToolbarTitle(this.mainToolbar, "");
		this.mainToolbar.setGroupUri(this.groupUri);
		this.mainToolbar.setIsInConversation(true);
		this.typingIndicator = this.mainToolbar.getBarGroupDescription();

		// The old group toolbar is hidden and the new toolbar container is shown in its place.
		findViewById(R.id.group_toolbar).setVisibility(View.GONE);
		final View mainToolbarContainer = findViewById(R.id.group_toolbar_new);
		mainToolbarContainer.setVisibility(View.VISIBLE);
		final Toolbar groupToolbar = (Toolbar) mainToolbarContainer.findViewById(R.id.main_toolbar_group);
		setToolbarTitle(groupToolbar, "");

		ConversationHeaderView header = new GroupToolbarCallbacks(this, this.groupUri, this.config, groupToolbar,
				(AppCompatActivity) this, this.groupUri, this.config, groupToolbar);
		header.setActionBarClickCallback(new GroupInfoAction(this, this.groupUri));
		this.conversationHeader = Optional.of(header);
		// The header presenter needs both URIs and the group model, so it can only be built after
		// injection and once the URI check has passed.
		this.conversationHeader.get().setPresenter(new GroupHeaderTask(this.groupUri, this.groupConversationUri,
				this.conversationHeader.get(), this.groupModel));

		// One cache configuration is shared by both image loaders and allows each up to a quarter
		// of memory.
		ImageCache.CacheParams cacheParams = new ImageCache.CacheParams();
		cacheParams.setMemoryFraction(0.25F);

		HttpFetcher fetcher = new HttpFetcher(this, this, true, 604800, HttpFetcher.Priority.MEDIUM);

		int stickerSize = getResources().getDimensionPixelSize(R.dimen.conversation_sticker_message_height);

		// Sticker images are loaded at twice the sticker height in width; for example, a 120 px
		// height gives a 240 x 120 request.
		this.stickerImageLoader = new ImageLoader(this, stickerSize * 2, stickerSize);
		this.stickerImageLoader.setFetcher(fetcher);
		this.stickerImageLoader.setPlaceholder(R.drawable.sticker_placeholder_thumbnail);
		this.stickerImageLoader.fadeIn = false;
		this.stickerImageLoader.setConfig(cacheParams);

		this.thumbnailLoader = new ImageLoader(this, 200);
		this.thumbnailLoader.fadeIn = false;
		this.thumbnailLoader.setConfig(cacheParams);

		this.inputPanel = (EmoticonInputPanel) findViewById(R.id.emoticon_input_panel);
		this.inputPanel.setHasStickerPicker(true);
		this.inputPanel.setStickerPickerListener(new StickerPicker.StickerSelectedListener() {
			@Override
			public final void onStickerSelected(StickerPack pack, int index) {
				UiLogger.userAction("Group Sticker clicked", GroupConversationActivity.class);
				ContactStore store = groupModel;
				String altText = getString(R.string.conversation_groups_alt_sticker_sent);
				store.send(new GroupsProtocol.Requests.SendSticker(altText, groupConversationUri, pack.packId));

				// A sticker counts as a send, so the typing notice is reset just as it is after a
				// text message.
				typingState.reset();
			}
		});
		this.inputPanel.setOnCartClickedListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				UiLogger.userAction("clicked on cart", GroupConversationActivity.class);
				CookieStore.openStore(GroupConversationActivity.this, 2, "Group Conversation");
			}
		});
		this.inputPanel.setKeyboardEnterAsNewLineOverrideAllowed(true);
		this.inputPanel.setOnActionClickedListener(inputPanelActions);
		this.conversationRoot.setEmoticonInputPanel(this.inputPanel);
		// In landscape (orientation 2), opening the lower panel hides the action bar except on
		// large screens, and closing it shows the bar again. In portrait nothing changes here.
		this.inputPanel.setLowerPanelVisibilityListener(new EmoticonInputPanel.LowerPanelVisibilityListener() {
			@Override
			public final void onLowerPanelVisibilityChanged(boolean isVisible) {
				ActionBar actionBar = getDelegate().getSupportActionBar();
				if (actionBar != null) {
					if (isVisible) {
						if (getResources().getConfiguration().orientation == 2 && !UiUtils.isLargeScreen(GroupConversationActivity.this)) {
							actionBar.hide();
						}
					} else if (getResources().getConfiguration().orientation == 2) {
						actionBar.show();
					}
				}
			}
		});

		this.messageInput = this.inputPanel.getMessageInput();
		this.messageInput.addTextChangedListener(this.typingWatcher);
		this.typingThrottle = MaxLengthWatcher.attachTo(this.messageInput, 2000);

		// The zoom factor defaults to 1.0; onDestroy writes the list's current factor back under
		// the same key.
		float defaultScale = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getFloat("conversation_zoom_factor", 1.0f);

		messageList = (BbmBubbleListView) findViewById(R.id.list_messages);
		contentBackground = (BackgroundFrameLayout) findViewById(R.id.content_background);

		if (this.messageList != null) {
			this.messageList.setScaleFactor(defaultScale);
			updateBubbleBackground();
		}

		// A vertical list stacked from the end, so the newest messages sit at the bottom and the
		// list opens there.
		this.layoutManager = new LinearLayoutManager(this);
		this.layoutManager.setOrientation(1);
		this.layoutManager.setStackFromEnd(true);
		this.layoutManager.setAutoMeasureEnabled(false);

		this.messageList.setLayoutManager(this.layoutManager);

		this.messageAdapter = new GroupChatAdapter(this, this.messageList, this.groupConversationUri, this.groupUri, this.config);
		// These three adapter callbacks hold this activity; onDestroy sets them back to null.
		this.messageAdapter.listener = new MediaActivityHolder.MediaSendCallback(this, this.bbmTracker, this.groupModel);
		this.messageAdapter.rowListener = this.messageTapListener;
		this.messageAdapter.setBubbleStyle(new MediaActivityHolder.ActivityMessageCallback(this, this.groupModel));
		messageList.setAdapter(this.messageAdapter);
		registerForContextMenu(this.messageList);

		// Releasing a touch on the list marks the conversation read only when the last message is
		// on screen.
		this.conversationRoot.setOnRootTouchListener(new EmoticonPanelViewLayout.RootTouchListener(this.messageList) {
			@Override
			public final void onRootTouchReleased() {
				if (GroupConversationActivity.this.isLastItemVisible()) {
					GroupConversationActivity.this.groupModel.markRead(GroupConversationActivity.this.groupConversationUri);
				}
			}

			@Override
			public final void onRootTouchCancelled() {
			}

			@Override
			public final void onRootTapped() {
				UiLogger.userAction("ListView tapped to dismiss keyboard", GroupConversationActivity.class);
				GroupConversationActivity.this.inputPanel.closeLowerPanel();
			}
		});
		// Only a scroll the user dragged, and that comes to rest with the last item visible, marks
		// the chat read; scrolls started by code do not.
		this.messageList.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public final void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
				if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
					GroupConversationActivity.this.scrolling = true;
				} else if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
					if (GroupConversationActivity.this.scrolling && GroupConversationActivity.this.isLastItemVisible()) {
						GroupConversationActivity.this.groupModel.markRead(GroupConversationActivity.this.groupConversationUri);
					}
					GroupConversationActivity.this.scrolling = false;
				}
			}

		});
		// Built here, after messageInput already has its watcher, so the watcher's null check
		// covers any text change that comes earlier.
		this.typingState = new DelayedRequestScheduler(this.groupConversationUri, 1);

		// A single path becomes a pending attachment that waits for the user to send it. Several
		// paths are uploaded at once with no caption. A null single path is ignored. The extra is
		// taken out, so a recreated screen does not attach or upload them again.
		String[] batchPaths = this.getIntent().getStringArrayExtra("pictureBatchPaths");
		this.getIntent().removeExtra("pictureBatchPaths");
		if ((batchPaths != null) && (batchPaths.length > 0)) {
			if (batchPaths.length == 1) {
				if (batchPaths[0] != null) {
					attachPicture(batchPaths[0]);
				}
			} else {
				uploadGroupImages(batchPaths, null);
			}
		}

		if ((savedInstanceState != null) && (!savedInstanceState.isEmpty())) {
			// A missing key gives null, and attachPicture returns early on an empty path after
			// clearing any attachment.
			attachPicture(savedInstanceState.getString("pictureBatchPaths"));

			Serializable mode = savedInstanceState.getSerializable("lowerPanelState");
			// The instanceof check also drops a missing or unexpected saved panel mode.
			if ((mode instanceof EmoticonInputPanel.PanelMode)) {
				inputPanel.setLowerPanel((EmoticonInputPanel.PanelMode) mode);
			}
		}

	}

	/**
	 * Builds the Photo message payload that the legacy upload callback sends, with keys path,
	 * thumbnailPath and caption.
	 */
	private static JSONObject createPictureJson(String path, String thumbnailPath, String caption) throws JSONException {
		PictureAttachment attachment = new PictureAttachment(path, thumbnailPath, caption);
		JSONObject picture = new JSONObject();
		picture.put("path", attachment.path);
		picture.put("thumbnailPath", attachment.thumbnailPath);
		picture.put("caption", attachment.caption);
		return picture;
	}

	private void showCameraChooser() {
		// The video option appears only when the device supports video sharing and the group
		// feature flag is on. Request codes 4 (photo) and 6 (video) match the cases in
		// onActivityResult.
		MediaChooser.showMediaChooser(this, UiUtils.isVideoSharingSupported() && isVideoSharingEnabled(), 4, 6,
				new MediaChooser.MediaClickListener() {
					@Override
					public void onPhotoClicked() {
						cameraFileUri = UiUtils.capturePhoto(GroupConversationActivity.this, 4);
					}

					@Override
					public void onVideoClicked() {
						cameraFileUri = UiUtils.captureVideo(GroupConversationActivity.this, 6);
					}
				});
	}

	private void setHintForProtectedChat() {
		this.messageInput.setHint(R.string.hint_protected_enabled_chat);
		this.messageInput.setHintTextColor(getResources().getColor(R.color.protected_text_color));
	}

	/**
	 * The flag is added on the UI thread because viewRefreshTask calls this from its task, and
	 * only when it is not already set.
	 */
	private void setProtectedWindowFlag() {
		// 0x2000 is WindowManager.LayoutParams.FLAG_SECURE
		if (Build.VERSION.SDK_INT >= 23 && (getWindow().getAttributes().flags & 0x2000) == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getWindow().addFlags(0x2000);
				}
			});
		}
	}

	/**
	 * Updates the typing line, then schedules one subtitle refresh 30 seconds later on the UI
	 * thread. The Timer is created lazily because onPause cancels it and drops it, and a cancelled
	 * java.util.Timer cannot accept new tasks.
	 */
	private void resetRefreshTimer() {
		updateTypingIndicator();
		if (!this.refreshTimer.isPresent()) {
			this.refreshTimer = Optional.of(new Timer());
		}
		if (this.refreshTimerTask != null) {
			this.refreshTimerTask.cancel();
		}
		this.refreshTimerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateSubtitle();
					}
				});
			}
		};
		this.refreshTimer.get().schedule(this.refreshTimerTask, 30000L);
	}

	private void lockOrientation() {
		if (!this.orientationLocked) {
			this.savedOrientation = getRequestedOrientation();
			// 9 and 1 are the platform's reverse-portrait and portrait orientation values, so the
			// tutorial stays in whichever portrait direction the device is in.
			if (UiUtils.getRotation(this) == 9) {
				setRequestedOrientation(9);
			} else {
				setRequestedOrientation(1);
			}
			this.orientationLocked = true;
		}
	}

	private void unlockOrientation() {
		if (this.orientationLocked) {
			// Restores the orientation saved by lockOrientation and clears the lock.
			setRequestedOrientation(this.savedOrientation);
			this.savedOrientation = -1;
			this.orientationLocked = false;
		}
	}

	public GroupConversationActivity() {
		super(MainActivity.class);
	}

	public final void updateAdminState() {
		boolean oldCanManage = this.canManageGroup;

		Group group = this.groupModel.getGroup(this.groupUri);
		// A topic counts as manageable just as a group with canManage does.
		this.canManageGroup = group.canManage || group.isTopic;

		// The menu is only rebuilt when the value changes, which lets onPrepareOptionsMenu
		// re-check invite visibility.
		if (oldCanManage != this.canManageGroup) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Uploads the pictures in the background; the caption goes only on the last entry. Example:
	 * three paths with caption "hi" put "hi" on index 2. An empty entry list sends nothing.
	 */
	private void uploadGroupImages(String[] pictureBatchPaths, String caption) {
		UiLogger.logInfo(new StringBuilder("Preparing group image uploads: ").append(pictureBatchPaths != null ? pictureBatchPaths.length : 0).toString());
		List<Pair<String, String>> attachments = PictureUploadTask.buildEntries(pictureBatchPaths);
		if (!attachments.isEmpty()) {
			if (!TextUtils.isEmpty(caption)) {
				PictureUploadTask.setCaption(attachments, attachments.size() - 1, caption);
			}

			if (!this.legacyUploadEnabled) {
				PictureUploadTask task = new PictureUploadTask(this, attachments, this.groupUri, this.groupConversationUri);
				Alaska.getInstance().getExecutor().execute(task);
			} else {
				LegacyPictureUploadTask task = new LegacyPictureUploadTask(attachments, new LegacyPictureUploadTask.Callback() {
					@Override
					public void onPictureUploaded(String path, String thumbnailPath, String pictureCaption) {
						try {
							JSONObject picture = createPictureJson(path, thumbnailPath, pictureCaption);
							// Each uploaded picture becomes its own Photo message, with the
							// caption as body or "" when there is none.
							groupModel.send(ContactStore.GroupRequestBuilder.forMessage(groupConversationUri, pictureCaption == null ? "" : pictureCaption)
									.withType(MessageType.Photo).withPayload(picture));
						} catch (JSONException ex) {
							UiLogger.logError(ex);
						}
					}
				});
				Alaska.getInstance().getExecutor().execute(task);
			}
		}
	}

	private void openGallery() {
		// Request code 27 is handled in onRequestPermissionsResult, which calls openGallery again
		// once permission is granted. The gallery's result comes back as request 3.
		if (PermissionUtils.checkOrRequestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 27,
				R.string.rationale_write_external_storage)) {
			startActivityForResult(GalleryActivity.createIntent(this, new GalleryActivity.IntentOptions(isVideoSharingEnabled(), false)), 3);
		}
	}

	private boolean isVideoSharingEnabled() {
		return featureFlags.check("enable_video_sharing_in_group");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		UiLogger.logDebug("GroupConversationActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Empty arrays are only logged; this happens when the permission request was interrupted.
		if (permissions.length == 0 && grantResults.length == 0) {
			UiLogger.logWarning("empty permissions and/or grantResults");
		} else if (requestCode == 27) {
			// gallery
			if (PermissionUtils.allGranted(grantResults)) {
				openGallery();
			} else {
				PermissionUtils.showDeniedDialog(this, "android.permission.WRITE_EXTERNAL_STORAGE", R.string.rationale_write_external_storage_denied);
			}
		} else if (requestCode == 23 || requestCode == 29) {
			// camera photo
			if (PermissionUtils.allGranted(grantResults)) {
				// Photo capture after a granted request 23 or 29. The denial dialog names the
				// camera for 23 and storage for 29; 42 and 41 below do the same for video.
				cameraFileUri = UiUtils.capturePhoto(this, 4);
			} else if (requestCode == 23) {
				PermissionUtils.showDeniedDialog(this, "android.permission.CAMERA", R.string.rationale_camera_denied);
			} else {
				PermissionUtils.showDeniedDialog(this, "android.permission.WRITE_EXTERNAL_STORAGE", R.string.rationale_write_external_storage_denied);
			}
		} else if (requestCode == 42 || requestCode == 41) {
			// camera video
			if (PermissionUtils.allGranted(grantResults)) {
				cameraFileUri = UiUtils.captureVideo(this, 6);
			} else if (requestCode == 42) {
				PermissionUtils.showDeniedDialog(this, "android.permission.CAMERA", R.string.rationale_camera_denied);
			} else {
				PermissionUtils.showDeniedDialog(this, "android.permission.WRITE_EXTERNAL_STORAGE", R.string.rationale_write_external_storage_denied);
			}
		} else if (requestCode == 17 || requestCode == 18) {
			// The only thing a granted 17 or 18 does here is refresh keep-alive; a denial shows
			// nothing.
			if (PermissionUtils.allGranted(grantResults)) {
				UiLogger.logDebug("initializing Group Calendar");
				Alaska.getInstance().refreshKeepAlive();
			}
		} else if (requestCode == 43) {
			if (!PermissionUtils.allGranted(grantResults)) {
				PermissionUtils.showDeniedDialog(this, "android.permission.WRITE_EXTERNAL_STORAGE", R.string.rationale_write_external_storage_denied);
			}
		}
	}

	/**
	 * Returns false while the conversation's existence is MAYBE. If the conversation exists,
	 * showKeyboardIfEmpty is asked to show the keyboard, and it is told whether the conversation's
	 * text is empty. The keyboard panel is selected only if it reports true.
	 */
	private void restoreKeyboardPanel() {
		TaskRunner.run(new Task2() {
			@Override
			public final boolean run() throws TaskException {
				boolean result = true;
				ContactRecord conversation = conversationState.get();

				if (conversation.exists == TriState.YES) {
					if (inputPanel != null && UiUtils.showKeyboardIfEmpty(GroupConversationActivity.this, messageInput, conversation.text.length() == 0)
							&& inputPanel != null) {
						inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
					}
				} else if (conversation.exists == TriState.MAYBE) {
					result = false;
				}
				return result;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Opens the group conversation on the model side each time the screen comes to the front.
		this.groupModel.send(new GroupsProtocol.Requests.OpenGroup(this.groupConversationUri));

		Alaska.getEventTracker().startTimer(EventTracker.Metric.TimeInGroupDiscussion);

		// The loaders are activated before the tasks that call get() on them, and onPause disposes
		// them again.
		this.conversationState.activate();
		this.isMember.activate();
		this.mainToolbar.stateTask.start();
		this.conversationUpdateTask.start();
		this.viewRefreshTask.start();
		this.draftRestoreTask.start();

		if (UiUtils.isCalendarEnabled()) {
			this.hasCalendarItems.activate();
			this.calendarPermissionTask.start();
		}

		// Caps the input at about 4.3 lines plus padding on both sides. Example: 8 px padding and
		// a 40 px line give 16 + 172 = 188 px.
		this.messageInput.setMaxHeight(
				getResources().getDimensionPixelSize(R.dimen.conversation_message_input_box_padding) * 2 + (int) (4.3f * this.messageInput.getLineHeight()));

		// Forwarded text is sent at once, without the user editing it, and the extra is then
		// removed so a later resume does not send it again.
		if (getIntent().getStringExtra("forwardMessageToConversation") != null) {
			String forwardedText = getIntent().getStringExtra("forwardMessageToConversation");
			if (!TextUtils.isEmpty(forwardedText)) {
				String text = StringUtils.trimForSend(forwardedText);
				if (!TextUtils.isEmpty(text)) {
					groupModel.send(ContactStore.GroupRequestBuilder.forMessage(groupConversationUri, text));
				}
			}

			getIntent().removeExtra("forwardMessageToConversation");

		} else if (getIntent().getStringExtra("sharedText") != null && !getIntent().getStringExtra("sharedText").isEmpty()) {
			this.messageInput.setText("");
			this.messageInput.append(getIntent().getStringExtra("sharedText"));
			getIntent().removeExtra("sharedText");
		}

		//Clear notification
		Alaska.getNotificationManager().cancelAll();
		// Marks this conversation as the active one; onPause sets it back to null.
		Alaska.getNotificationManager().setActiveConversation(this.groupConversationUri);
		this.groupModel.markRead(this.groupConversationUri);
		ScreenshotDetector.register(this.screenshotObserver);
		UiLogger.logError("close", "Group conversation");
	}

	@Override
	public void onPause() {
		// The conversation is marked read before the loaders it relies on are disposed below.
		this.groupModel.markRead(this.groupConversationUri);

		if (this.forwardTask != null) {
			this.forwardTask.stop();
		}

		this.viewRefreshTask.stop();
		this.emailChatTask.stop();
		this.mainToolbar.stateTask.stop();
		this.isMember.dispose();
		this.conversationState.dispose();
		this.draftRestoreTask.stop();

		if (UiUtils.isCalendarEnabled()) {
			this.calendarPermissionTask.stop();
			this.hasCalendarItems.dispose();
		}
		// The trimmed input becomes the draft that draftRestoreTask puts back on the next resume.
		String draft = StringUtils.trimForSend(this.messageInput.getText().toString());
		this.groupModel.saveDraft(this.groupConversationUri, draft);
		Alaska.getEventTracker().stopTimer(EventTracker.Metric.TimeInGroupDiscussion);
		super.onPause();
		if (this.refreshTimer.isPresent()) {
			this.refreshTimer.get().cancel();
		}
		// Absent again, so resetRefreshTimer builds a new Timer after the next resume.
		this.refreshTimer = Optional.absent();
		this.typingState.cancelPending();
		this.conversationUpdateTask.stop();
		Alaska.getNotificationManager().setActiveConversation((String) null);
		ScreenshotDetector.unregister(this.screenshotObserver);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// The tutorial is shown once per install, with the orientation locked until it is
			// dismissed; otherwise the keyboard panel is restored.
			if (!Alaska.getSettings().hasShownTutorial()) {
				Alaska.getSettings().markTutorialShown();
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						GroupConversationActivity.this.lockOrientation();
						GroupTutorialView tutorial = new GroupTutorialView(GroupConversationActivity.this);
						tutorial.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public final void onDismiss() {
								GroupConversationActivity.this.unlockOrientation();
							}
						});
						tutorial.showAt(GroupConversationActivity.this.getWindow().getDecorView());
					}
				});
			} else {
				restoreKeyboardPanel();
			}

			// The extra is removed right away so the jump happens only once. The adapter is
			// searched linearly by item id; a missing id leaves the scroll unchanged, and a
			// non-numeric id only logs a warning.
			String messageId = getIntent().getStringExtra("scrollToMessageId");
			getIntent().removeExtra("scrollToMessageId");

			try {
				if (!TextUtils.isEmpty(messageId)) {
					long anchorMessageId = Long.parseLong(messageId);
					if (this.messageList != null && this.messageAdapter != null) {
						GroupChatAdapter groupChatAdapter = this.messageAdapter;
						int position = 0;
						while (true) {
							if (position >= groupChatAdapter.getItemCount()) {
								position = -1;
								break;
							}
							if (groupChatAdapter.getItemId(position) == anchorMessageId) {
								break;
							}
							position++;
						}

						if (position >= 0) {
							this.messageList.scrollToPosition(position);
						}
					}
				}
			} catch (NumberFormatException e) {
				UiLogger.logWarning("Received non numerical initial message id");
			}
		}
	}

	@Override
	public void onDestroy() {
		UiLogger.logInfo("onDestroy", GroupConversationActivity.class);

		// Every release below checks for null first, because onCreate may have returned before
		// creating any of these objects.
		super.onDestroy();

		if (this.forwardTask != null) {
			this.forwardTask = null;
		}
		if (this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
		if (this.stickerImageLoader != null) {
			this.stickerImageLoader.release(this);
			this.stickerImageLoader = null;
		}
		if (this.thumbnailLoader != null) {
			this.thumbnailLoader.release(this);
			this.thumbnailLoader = null;
		}

		if (attachmentDeleted) {
			UiUtils.dismissSnackbar();
		}

		// The adapter's callbacks, loaders and list reference are cleared and its refresh task
		// stopped, since they point back at this activity.
		if (this.messageAdapter != null) {
			GroupChatAdapter adapter = this.messageAdapter;
			adapter.listener = null;
			adapter.rowListener = null;
			adapter.setBubbleStyle(null);
			if (adapter.mediaLoader != null) {
				adapter.mediaLoader.release(adapter.activity);
				adapter.mediaLoader = null;
			}
			if (adapter.thumbnailLoader != null) {
				adapter.thumbnailLoader.cancelPending();
				adapter.thumbnailLoader.release(adapter.activity);
				adapter.thumbnailLoader = null;
			}
			adapter.listView = null;
			adapter.refreshTask.stop();
			this.messageAdapter = null;
		}

		if (this.mainToolbar != null) {
			this.mainToolbar.release();
			this.mainToolbar = null;
		}

		// onCreate returned before the views were set up, so there is nothing more to release.
		if (this.messageList == null) {
			return;
		}

		final SharedPreferences.Editor editor = Alaska.getPreferences().edit();
		// Stores the current zoom for the next conversation opened, which reads it in onCreate.
		editor.putFloat("conversation_zoom_factor", messageList.getScaleFactor().get());
		editor.apply();

		this.messageList.setOnScrollListener(null);
		this.messageList.removeAllViews();
		this.messageList = null;

		this.layoutManager.removeAllViews();
		this.layoutManager = null;

		this.typingIndicator = null;
		this.typingThrottle.detach();
		this.typingThrottle = null;
		this.messageInput.addTextChangedListener(null);
		this.messageInput.setOnKeyListener(null);
		this.messageInput = null;

		this.inputPanel.setStickerPickerListener(null);
		this.inputPanel.setOnCartClickedListener(null);
		this.inputPanel.setLowerPanelVisibilityListener(null);
		this.inputPanel.release();
		this.inputPanel.removeAllViews();
		this.inputPanel = null;

		this.conversationRoot.setEmoticonInputPanel(null);
		this.conversationRoot.setOnRootTouchListener(null);
		this.conversationRoot.removeAllViewsInLayout();
		this.conversationRoot = null;

		// The process-wide Glide memory cache is cleared as the screen goes away.
		com.bumptech.glide.Glide.get((Context) this).clearMemory();
	}

	/**
	 * Precedence: a pending picture first, then a quote, then plain text. Example: a picture with
	 * " hi " uploads with caption "hi" and the quote is ignored. Empty text with no picture
	 * returns at once and keeps any quote. After a send, the attachment, input and typing notice
	 * are all cleared.
	 */
	protected final void sendMessage() {
		boolean hasAttachment = !attachmentDeleted && !TextUtils.isEmpty(pendingPicturePath);
		boolean hasQuote = !attachmentDeleted && (quotedMessage != null);

		String text = StringUtils.trimForSend(messageInput.getText().toString());
		// Do not send an empty message to the other side.
		if (text.trim().length() == 0 && !hasAttachment) {
			return;
		}

		if (hasAttachment) {
			// With blank text the caption is "", which uploadGroupImages treats as no caption.
			uploadGroupImages(new String[] { pendingPicturePath }, text.trim());
		} else if (hasQuote) {
			groupModel.send(
					ContactStore.GroupRequestBuilder.forMessage(groupConversationUri, text)
							.withType(MessageType.Quote)
							.withQuote(quotedMessage));
		} else if (messageInput.getText().length() != 0) {
			groupModel.send(
					ContactStore.GroupRequestBuilder.forMessage(groupConversationUri, text));
		}

		clearAttachment();

		messageInput.setText("");
		typingState.reset();

		if (PermissionUtils.hasContactsAccess((Context) this)) {
			// The lookup runs only while no positive id is cached, so a group that has no provider
			// row is looked up again on each send.
			if (contactsProviderId <= 0L) {
				String uri = this.groupUri;
				long providerId;
				if (uri != null) {
					providerId = ContactsUtil.getContactsProviderIdForUri(this, "vnd.android.cursor.item/com.welbetia.contact.user", uri);
				} else {
					UiLogger.logWarning("Can not get ContactsProviderId for Null groupUri");
					providerId = -1L;
				}
				contactsProviderId = providerId;
			}
			if (contactsProviderId > 0L) {
				ContactsUtil.updateLastContactedTime(this, contactsProviderId);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// These two are overridden further down; for the invite item the last call, which also
		// needs canManageGroup, decides.
		setMenuItemVisible(menu.findItem(R.id.group_chat_invite), isMember.get().booleanValue());
		setMenuItemVisible(menu.findItem(R.id.group_chatlist_menu_start_chat), isMember.get().booleanValue());

		ContactRecord record = this.conversationState.get();

		MenuItem item = menu.findItem(R.id.group_chat_menu_history);
		// History is hidden only when the record exists and is marked hidden.
		if (record.exists == TriState.YES && record.hidden) {
			if (item != null) {
				item.setVisible(false);
			}
		} else if (item != null) {
			item.setVisible(true);
		}

		MenuItem copyItem = menu.findItem(R.id.group_chat_menu_copy);
		MenuItem emailItem = menu.findItem(R.id.group_chat_menu_email);
		// Protected groups hide copy and email of the whole chat, just as the context menu drops
		// per-message copy, share and forward.
		if (isProtectedChat()) {
			if (copyItem != null && copyItem.isVisible()) {
				copyItem.setVisible(false);
			}
			if (emailItem != null && emailItem.isVisible()) {
				emailItem.setVisible(false);
			}
		} else {
			if (copyItem != null && !copyItem.isVisible()) {
				copyItem.setVisible(true);
			}
			if (emailItem != null && !emailItem.isVisible()) {
				emailItem.setVisible(true);
			}
		}

		Group group = this.groupModel.getGroup(groupUri);
		// Non-members can delete a topic conversation but never see leave; members never see
		// delete-topic.
		if (!isMember.get().booleanValue()) {
			if (group.isTopic) {
				menu.findItem(R.id.group_chat_menu_delete_topic).setVisible(true);
			} else {
				menu.findItem(R.id.group_chat_menu_delete_topic).setVisible(false);
			}
			menu.findItem(R.id.group_chat_menu_leave).setVisible(false);
		} else {
			menu.findItem(R.id.group_chat_menu_delete_topic).setVisible(false);
		}

		if (isMember.get().booleanValue() && canManageGroup) {
			setMenuItemVisible(menu.findItem(R.id.group_chat_invite), true);
		} else {
			setMenuItemVisible(menu.findItem(R.id.group_chat_invite), false);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_chat_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.group_chat_invite:
			// Invites are offered only below maxMembers; otherwise a toast explains the limit. An
			// empty group URI logs an error and shows neither the options nor the toast.
			if (memberCount.get().intValue() < maxMembers) {
				List<OptionsDialog.Option> options = new ArrayList<>();
				final String groupUri = this.groupUri;
				if (TextUtils.isEmpty(groupUri)) {
					UiLogger.logError("Cannot send group invite because the groupUri is empty", new Object[0]);
					break;
				}
				options.add(new OptionsDialog.Option(R.string.invite_menu_invite_barcode, R.drawable.ic_barcode_grey, new Runnable() {
					@Override
					public void run() {
						InviteHelper.openGroupBarcodePage(GroupConversationActivity.this, groupUri);
					}
				}));
				options.add(new OptionsDialog.Option(R.string.invite_menu_invite_pin, R.drawable.ic_invite_by_pin, new Runnable() {
					@Override
					public void run() {
						InviteHelper.openInvitePinSendActivity(GroupConversationActivity.this, groupUri);
					}
				}));
				options.add(new OptionsDialog.Option(R.string.invite_bbm_contact, R.drawable.ic_invite_by_pin, new Runnable() {
					@Override
					public void run() {
						InviteHelper.selectBBMContactsPage(GroupConversationActivity.this, groupUri);
					}
				}));
				options.add(new OptionsDialog.Option(R.string.invite_menu_invite_email, R.drawable.ic_invite_email, new Runnable() {
					@Override
					public void run() {
						InviteHelper.openInviteEmailPage(GroupConversationActivity.this, groupUri);
					}
				}));
				InviteHelper.getInstance((Context) this);
				InviteHelper.showInviteOptions(this, options);
				break;
			}
			UiUtils.showToast((Context) this, getString(R.string.group_max_members));
			break;
		case R.id.group_chatlist_menu_start_chat:
			ChatLogUtils.startChat(this, this.groupUri);
			break;
		case R.id.group_chat_menu_copy:
			UiLogger.userAction("Group Copy Chat Clicked", GroupConversationActivity.class);
			this.copyChatTask.start();
			break;
		case R.id.group_chat_menu_email:
			UiLogger.userAction("Group Email Chat Clicked", GroupConversationActivity.class);
			this.emailChatTask.start();
			break;
		case R.id.group_chat_menu_history: {
			UiLogger.userAction("Group Chat History Clicked", GroupConversationActivity.class);
			Intent intent = new Intent(this, GroupChatHistorySettingsActivity.class);
			intent.putExtra("groupConversationUri", this.groupConversationUri);
			intent.putExtra("groupUri", this.groupUri);
			startActivity(intent);
			break;
		}
		case R.id.group_chat_menu_setting:
			UiLogger.userAction("Group Setting Clicked", GroupConversationActivity.class);
			ChatLogUtils.openGroupSettings(this, this.groupUri);
			break;
		case R.id.group_chat_menu_delete_topic: {
			UiLogger.userAction("Group Topic delete Clicked", GroupConversationActivity.class);
			ContactRecord conversation = this.conversationState.get();
			new DeleteTopicDialog(this, conversation, LeaveGroupDialog.Mode.DELETE_TOPIC, this.groupModel).dialog.showDialog(this);
			break;
		}
		case R.id.group_chat_menu_leave: {
			Group group = this.groupModel.getGroup(this.groupUri);
			new LeaveGroupDialog(this, group, LeaveGroupDialog.Mode.LEAVE_GROUP, this.groupModel).dialog.showDialog(this);
			break;
		}
		// Ending the chat asks first. Confirming sends clearChat for this conversation and closes
		// the screen.
		case R.id.group_chat_menu_end_chat: {
			UiLogger.userAction("Group Clear Chat Clicked", GroupConversationActivity.class);
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog);
			builder.setTitle(R.string.chats_end_chat)
				.setMessage(R.string.conversation_activity_end_chat_warning_message)
				.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							UiLogger.userAction("endchat Dialog LeftButton Clicked", GroupConversationActivity.class);
							dialog.dismiss();
						}
					})
				.setPositiveButton(R.string.chats_end_chat,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							UiLogger.userAction("endchat Dialog RightButton Clicked", GroupConversationActivity.class);
							GroupConversationActivity.this.groupModel.send(ContactStore.GroupRequestBuilder.clearChat(GroupConversationActivity.this.groupConversationUri));
							dialog.dismiss();
							GroupConversationActivity.this.finish();
						}
					});
			builder.create().show();
			break;
		}
		default:
			break;
		}

		// Reports every item as handled, including those no case matches.
		return true;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("groupConversationUri")) {
			final String newConvUri = intent.getStringExtra("groupConversationUri");
			// A different, non-empty conversation opens in a fresh screen and this one finishes.
			// The same or an empty URI keeps this screen.
			if (!TextUtils.isEmpty(newConvUri) && !newConvUri.equals(this.groupConversationUri)) {
				ChatLogUtils.switchConversation(this, this.groupUri, newConvUri);
				finish();
			}
		}
		// Always replaces the intent, so later reads of forward, shared-text and scroll extras in
		// onResume and onWindowFocusChanged see the new one.
		setIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ActionBar actionBar = getDelegate().getSupportActionBar();

		if (actionBar != null) {
			// In landscape (2) the action bar follows the lower panel, as in the onCreate
			// listener; portrait (1) always shows it.
			if (newConfig.orientation == 2) {
				if (inputPanel.isLowerPanelOpen()) {
					actionBar.hide();
				} else {
					actionBar.show();
				}
			} else if (newConfig.orientation == 1) {
				actionBar.show();
			}
		}

		// A hardware keyboard that has just been exposed, with an empty input, brings the keyboard
		// panel back.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO && messageInput != null
				&& messageInput.getText().toString().isEmpty()) {
			restoreKeyboardPanel();
		}
		updateBubbleBackground();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("groupConversationUri", this.groupConversationUri);

		if (!TextUtils.isEmpty(this.pendingPicturePath)) {
			// The single pending picture uses the same key as the intent's batch extra. onCreate
			// reads it back with getString, which keeps it apart from the intent's string array.
			outState.putString("pictureBatchPaths", this.pendingPicturePath);
		}
		outState.putSerializable("lowerPanelState", this.inputPanel.getLowerPanelMode());
		outState.putParcelable("cameraFileUri", this.cameraFileUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		UiLogger.userAction("AssetSharing: onActivityResult with request code : " + requestCode + " result code :" + resultCode,
				GroupConversationActivity.class, new Object[0]);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case 2: {
			// A sticker pack bought in the store (request 2) is looked up in the emoticon panel.
			String packId = data.getStringExtra("purchasedStickerPackId");
			inputPanel.searchEmoticons(packId);
			break;
		}
		case 3: {
			if (data == null) {
				UiLogger.logWarning("No image data or video data, intent was null)");
				break;
			}

			// Gallery picks (request 3) go to the preview screen as not recorded; the preview's
			// result comes back as request 12.
			String[] pictureUris = data.getStringArrayExtra("all_path");

			MediaPreviewActivity.PreviewParams.PreviewParamsBuilder builder = new MediaPreviewActivity.PreviewParams.PreviewParamsBuilder();
			builder.paths = pictureUris;
			builder.isRecorded = false;
			builder.deleteOriginal = false;
			builder.fromFilePicker = false;
			launchMediaPreview(builder);
			break;
		}
		case 4:
		case 6: {
			// Camera results (4 photo, 6 video) carry no data of their own, so the path comes from
			// cameraFileUri; a null URI skips the preview.
			final Uri selectedImageUri = this.cameraFileUri;
			UiLogger.logVerbose("AssetSharing" + (requestCode == 4 ? " selectedImageUri " : " selectedVideoUri ")
					+ StringUtils.describeUri(selectedImageUri));
			if (selectedImageUri != null) {
				MediaPreviewActivity.PreviewParams.PreviewParamsBuilder builder = new MediaPreviewActivity.PreviewParams.PreviewParamsBuilder();
				builder.paths = new String[] { selectedImageUri.getPath() };
				builder.isRecorded = true;
				builder.deleteOriginal = false;
				builder.fromFilePicker = false;
				launchMediaPreview(builder);
			}
			break;
		}
		case 5: {
			// The crop result (request 5) is applied as the avatar only when it carries a bitmap
			// under "data".
			Bundle extras = data.getExtras();
			if (extras != null) {
				AvatarSetter.setAvatar(this, (Bitmap) extras.getParcelable("data"));
			}
			break;
		}
		case 12: {
			MediaPreviewActivity.PreviewResult result = MediaPreviewActivity.PreviewResult.fromIntent(data);
			MediaEntry[] entries = result.getItems();
			String caption = result.caption;

			CompressedMedia compressed = result.compressed;
			// A result counts as a picture when it has entries and as a video when the compressed
			// media is playable. The caption goes with the pictures only when there is no video.
			boolean isPicture = entries.length > 0;
			boolean isVideo = compressed.isPlayable();
			boolean isRecorded = result.isRecorded;

			if (isPicture || isVideo) {
				this.messageInput.setText("");
				this.inputPanel.closeLowerPanel();
			}
			if (isPicture) {
				String messageCaption = !isVideo ? caption : null;
				String[] paths = result.getPaths();
				if (paths.length != 0) {
					uploadGroupImages(paths, messageCaption);
				}
				// Only a single picture taken with the camera is also saved to storage; gallery
				// picks are not copied.
				if (isRecorded && entries.length == 1 && !isVideo) {
					saveMedia(Uri.parse(entries[0].originalPath));
				}
			}

			if (isVideo) {
				String compressedVideoPath = compressed.sourcePath;
				int durationSeconds = compressed.position;
				String originalVideoPath = compressed.targetPath;
				boolean isRecord = compressed.isCompressed;

				// A non-empty source path that is not a video file shows a toast and sends
				// nothing. An empty path sends nothing and shows no toast.
				boolean isInvalidVideo = !TextUtils.isEmpty(compressed.sourcePath) && !VideoFileUtil.isVideoFile(compressed.sourcePath);
				if (isInvalidVideo) {
					UiLogger.logError("AssetSharing compressedVideoPath = " + compressedVideoPath, new Object[0]);
					UiLogger.logError("AssetSharing originalVideoPath = " + originalVideoPath, new Object[0]);
					UiLogger.logError("AssetSharing durationSeconds = " + durationSeconds, new Object[0]);
					UiLogger.logError("AssetSharing isRecord = " + isRecord, new Object[0]);
					showToast(getString(R.string.compression_invalid_video_toast));
				} else if (!TextUtils.isEmpty(compressedVideoPath)) {
					this.inputPanel.closeLowerPanel();

					try {
						// The video comes from the resolved source path and the thumbnail from the
						// source path itself, both encoded to strings and placed in the Video
						// message payload.
						String videoData = FileUtils2.encodeFile(FileUtils.toAbsolutePath(MediaRetrieverHelper.resolveVideoPath(compressedVideoPath)), FileUtils2.Encoding.DEFAULT);
						String thumbnailData = FileUtils2.encodeFileWithPrefix(FileUtils.toAbsolutePath(compressedVideoPath),
								FileUtils2.Encoding.DEFAULT);

						JSONObject jsonData = new VideoMessage.Builder()
								.setVideoData(videoData)
								.setThumbnailData(thumbnailData)
								.setCaption(caption)
								.setDuration(durationSeconds)
								.build();

						// The message body is a legacy text for receivers that cannot show the
						// video payload.
						String legacyText = StringUtils.prepareLegacyText(getString(R.string.group_video_sharing_legacytext));

						Alaska.getBbidModel()
								.send(ContactStore.GroupRequestBuilder.forMessage(groupConversationUri, legacyText)
										.withType(MessageType.Video)
										.withVideoData(jsonData));

						Alaska.getEventTracker().recordVideoDuration(durationSeconds);

					} catch (Throwable t) {
						UiLogger.logError(t, "AssetSharing Failed sending video", new Object[0]);
					}

					if (isRecord) {
						saveMedia(Uri.parse("file://" + originalVideoPath));
					}
				}
			}
			break;
		}
		case 10022: {
			Group group = this.groupModel.getGroup(this.groupUri);
			// The invite extras are added only below maxMembers and only for topics or manageable
			// groups; the invite helper handles the result either way.
			if (memberCount.get().intValue() < this.maxMembers && (group.isTopic || group.canManage)) {
				data.putExtra("group_invite", true);
				data.putExtra("group_uri", this.groupUri);
				data.putExtra("group_name", group.name);
			}
			InviteHelper.getInstance(getApplicationContext()).handle(data, this);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Moves any typed text into the preview as its starting caption and clears the input. The
	 * preview's result arrives as request 12.
	 */
	private void launchMediaPreview(MediaPreviewActivity.PreviewParams.PreviewParamsBuilder builder) {
		Group group = this.groupModel.getGroup(this.groupUri);
		String enteredText = StringUtils.trimForSend(this.messageInput.getText().toString());
		if (!TextUtils.isEmpty(enteredText)) {
			this.messageInput.setText("");
		}
		builder.enteredText = enteredText;
		builder.conversationId = this.groupConversationUri;
		builder.recipient = group.name;
		builder.conversationType = ConversationType.GROUP_CHAT;
		builder.allowVideo = isVideoSharingEnabled();
		MediaPreviewActivity.startPreview(this, builder.build(), 12);
	}

	// save file if it's recorded
	private void saveMedia(Uri uri) {
		StorageUtil.saveMediaToStorage(
				this,
				uri,
				R.string.saving_media_control_dialog_title,
				R.string.saving_media_control_dialog_body);
	}

	/**
	 * clearAttachment runs first, so any earlier picture, quote or soft delete is dropped even
	 * when the new path is empty or missing. A file that does not exist attaches nothing and
	 * leaves pendingPicturePath null.
	 */
	private void attachPicture(String pictureUri) {
		clearAttachment();
		if (TextUtils.isEmpty(pictureUri)) {
			UiLogger.logInfo("GroupConversationActivity, trying to attach empty picture path, ignore");
			return;
		}
		File imageFile = new File(pictureUri);
		if (imageFile.exists()) {
			UiLogger.logInfo("GroupConversationActivity:Length: " + imageFile.length());

			// The panel's old attachment view is hidden before a new preview is built for this
			// file.
			this.inputPanel.hideAttachmentView();
			this.attachmentPreview = new AttachmentView(this);
			this.attachmentPreview.setCancelButtonOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					deleteAttachment();
				}
			});
			this.pendingPicturePath = pictureUri;
			int placeholder = FileUtils.getFileIcon(pictureUri);
			this.thumbnailLoader.setPlaceholder(placeholder);
			this.thumbnailLoader.loadImage(Uri.encode(pictureUri), this.attachmentPreview.getThumbnail());

			this.attachmentPreview.setPrimaryText(imageFile.getName());
			this.attachmentPreview.setSecondaryText(FileUtils.formatFileSize(this, imageFile.length()));
			setAttachmentPreviewVisible(true);
		}
	}

	/**
	 * Resets all attachment state to nothing pending and hides the preview. The undo snackbar is
	 * dismissed only if a soft delete was active.
	 */
	protected final void clearAttachment() {
		if (this.attachmentDeleted) {
			UiUtils.dismissSnackbar();
		}
		pendingPicturePath = null;
		quotedMessage = null;
		this.attachmentDeleted = false;
		setAttachmentPreviewVisible(false);
	}

	private void setAttachmentPreviewVisible(boolean visible) {
		if (this.inputPanel != null) {
			if (visible) {
				this.inputPanel.showAttachmentView(this.attachmentPreview);
			} else {
				this.inputPanel.hideAttachmentView();
			}
		}
	}

	/**
	 * A soft delete: pendingPicturePath and quotedMessage are kept, so the snackbar's undo can
	 * bring the same preview back. sendMessage skips them while the flag is set.
	 */
	protected final void deleteAttachment() {
		this.attachmentDeleted = true;

		setAttachmentPreviewVisible(false);

		this.inputPanel.closeLowerPanel();

		UiUtils.showActionToast(this, getString(R.string.conversation_button_toast_attachment_deleted),
				getString(R.string.conversation_button_toast_undo),
				new View.OnClickListener() {

					@Override
					public final void onClick(View view) {
						attachmentDeleted = false;
						GroupConversationActivity.this.setAttachmentPreviewVisible(true);
						GroupConversationActivity.this.inputPanel.closeLowerPanel();
					}
				});
	}

	/**
	 * True when the last adapter position is at or below the last visible position. An empty list,
	 * missing views or any exception from the layout manager give false.
	 */
	private boolean isLastItemVisible() {
		if (this.messageList != null && this.layoutManager != null && this.messageAdapter != null
				&& this.messageAdapter.getItemCount() > 0) {
			try {
				if (layoutManager.findLastVisibleItemPosition() >= messageAdapter.getItemCount() - 1) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Builds the subtitle from conversation.memberUris: each contact's formatted name joined by ",
	 * ", then the singular or plural suffix. Example: two URIs give "A, B" plus the plural string.
	 * A null or empty list falls back to updateSubtitle.
	 */
	final void updateTypingIndicator() {
		ContactStore store = this.groupModel;
		ContactRecord conversation = this.conversationState.get();

		if (conversation.exists == TriState.YES && this.typingIndicator != null) {
			StringBuilder display = new StringBuilder();
			List<String> typingContacts = conversation.memberUris;
			if (typingContacts != null && !typingContacts.isEmpty()) {
				boolean leadingComma = false;
				for (String typingContactUri : typingContacts) {
					if (leadingComma) {
						display.append(", ");
					}
					Contact2 typingContact = store.getContact(typingContactUri);
					display.append(MessageFormatter.formatStatus(MessageFormatter.displayName(typingContact), typingContact));
					leadingComma = true;
				}
				display.append(getResources().getString((typingContacts.size() > 1)
						? R.string.group_conversation_are_writing_messages
						: R.string.group_conversation_is_writing_a_message));
				this.typingIndicator.setText(display.toString());
			} else {
				updateSubtitle(); // No member is typing
			}
		}
	}

	// Refresh subtitle [status] of the group chat.
	private void updateSubtitle() {
		// Members get the line hidden; others see the conversation's status text.
		if (typingIndicator != null) {
			if (isMember.get().booleanValue()) {
				typingIndicator.setVisibility(View.GONE);
			} else {
				typingIndicator.setText(this.conversationState.get().statusText);
			}
		}
	}

	@Override
	protected final boolean isReadyToFinish() throws TaskException {
		// True once the conversation is known to exist; MAYBE and NO both give false.
		return this.groupModel.getGroupConversation(this.groupConversationUri).exists == TriState.YES;
	}

	private boolean isProtectedChat() {
		return PassphraseUtil.isProtectedGroup(this.groupModel.getGroup(groupUri));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int type = ((MessageContextRecyclerView.MessageContextInfo) menuInfo).viewType;
		DecoratedMessage listItem = this.messageAdapter.getMessageViewModel(((MessageContextRecyclerView.MessageContextInfo) menuInfo).position);
		boolean isProtectedChat = isProtectedChat();
		Message2 message = listItem.message;

		// No menu is built for a video whose transfer is still running.
		if (isRetractableOrVideoReady(message)) {
			boolean recalledMessage = listItem.message.chatItemType == Message2.ChatItemType.Recalled;
			GroupChatAdapter.ViewType viewType = GroupChatAdapter.ViewType.values()[type];
			switch (viewType) {
				// don't allow delete for a system message, not deletable.
				case ITEM_VIEW_TYPE_SYSTEM_MESSAGE:
				case ITEM_VIEW_TYPE_DATA_NOT_AVAILABLE:
				case ITEM_VIEW_TYPE_DATA_DELETED:
					break;
				default:
					if (UiUtils.canRetract(message)) {
						menu.add(0, R.id.slide_menu_item_options_retract_message, 0, R.string.positive_btn_delete_retract_confirmation);
					}

					menu.add(0, R.id.slide_menu_item_options_delete_message, 0,
							R.string.context_menu_option_delete);
					break;
			}

			switch (viewType) {
				case ITEM_VIEW_TYPE_PHOTO_INCOMING:
				case ITEM_VIEW_TYPE_PHOTO_OUTGOING:
					if (!TextUtils.isEmpty(listItem.message.mediaId)) {
						Alaska.getAppModels();
						// Picture options appear only when the message has a media id and the
						// picture can be viewed. Saving also needs the message's canSave flag, and
						// sharing is withheld in protected groups.
						if (Alaska.getBbidModel().getGroupPicture(message.mediaId, this.groupUri).canView == TriState.YES) {
							if (message.canSave) {
								menu.add(0, R.id.slide_menu_item_options_save_picture, 0,
										R.string.context_menu_option_save_picture);
							}

							menu.setHeaderTitle(R.string.picture);
							menu.add(0, R.id.slide_menu_item_options_set_as_bbm_display, 0,
									R.string.slide_menu_set_as_bbm_display).setIcon(
									R.drawable.ic_navigationbar_profile);
							if (!isProtectedChat) {
								menu.add(0, R.id.slide_menu_item_options_share, 0,
										R.string.slide_menu_share);
							}
						}
					}
					break;
				case ITEM_VIEW_TYPE_TEXT_OUTGOING:
					// Outgoing text adds edit and then falls through to the incoming cases, so it
					// also gets the title, copy and quote.
					if (!recalledMessage) {
						menu.add(0, R.id.slide_menu_item_options_edit, 0, R.string.context_menu_option_edit);
					}
				case ITEM_VIEW_TYPE_TEXT_INCOMING:
				case ITEM_VIEW_TYPE_QUOTE_OUTGOING:
				case ITEM_VIEW_TYPE_QUOTE_INCOMING:
					menu.setHeaderTitle(R.string.message);
					if (!recalledMessage) {
						if (!isProtectedChat) {
							menu.add(0, R.id.slide_menu_item_options_copy_message, 0, R.string.context_menu_option_copy);
						}
						menu.add(0, R.id.slide_menu_item_options_quote_message,
								0, R.string.context_menu_quote_message);
					}
					break;
				case ITEM_VIEW_TYPE_VIDEO_OUTGOING:
					if (listItem.message.mediaData != null) {
						menu.setHeaderTitle(R.string.video);
					}
					break;
				case ITEM_VIEW_TYPE_VIDEO_INCOMING:
					if (listItem.message.mediaData != null) {
						menu.setHeaderTitle(R.string.video);
					}
					break;
				default:
					break;
			}

			switch (viewType) {
				case ITEM_VIEW_TYPE_TEXT_OUTGOING:
				case ITEM_VIEW_TYPE_TEXT_INCOMING:
					// Forwarding is offered only for text rows that are neither recalled nor in a
					// protected group.
					if (!isProtectedChat && !recalledMessage) {
						menu.add(0, R.id.context_menu_item_options_forward_message,
								0, R.string.context_menu_forward_message);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns false only for a video message whose transfer is still in progress.
	 */
	private static boolean isRetractableOrVideoReady(Message2 message) {
		boolean ready = true;
		if (message.contentType == Message2.ContentType.Video) {
			Message2 storedMessage = Alaska.getBbidModel().getMessage(message.getPrimaryKey());
			try {
				// mediaData that fails to parse leaves the message counted as ready.
				if (new TransferState(storedMessage.mediaData).status == TransferState.Result.InProgress) {
					ready = false;
				}
			} catch (JSONException e) {
			}
		}
		return ready;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position comes from the list's context info and is read once here for every action.
		int position = ((MessageContextRecyclerView.MessageContextInfo) item.getMenuInfo()).position;
		final Message2 message = this.messageAdapter.getMessageViewModel(position).message;

		switch (item.getItemId()) {
		case R.id.context_menu_item_options_forward_message: {
			UiLogger.userAction("forward message", ConversationActivity.class);

			final Intent intent = new Intent(this, SingleEntryShareActivity.class);

			// Stored in forwardTask so onPause can stop it. The share screen receives the
			// formatted body under forwardMessageToConversation, the extra that onResume sends at
			// once in the chosen chat.
			this.forwardTask = new TaskRunner() {
				@Override
				protected boolean runUntilTrue() throws TaskException {
					intent.putExtra("forwardMessageToConversation", ChatLogUtils.formatMessageBody(getResources(), message.text));
					startActivity(intent);
					return true;
				}
			};
			this.forwardTask.start();
			break;
		}
		case R.id.slide_menu_item_options_copy_message:
			UiLogger.userAction("copy message", GroupConversationActivity.class);
			UiUtils.copyToClipboard(this, ClipData.newPlainText("simple text", ChatLogUtils.formatMessageBody(getResources(), message.text)));
			UiUtils.showToast((Context) this, getString(R.string.message_copied));
			break;
		case R.id.slide_menu_item_options_delete_message: {
			Group group = this.groupModel.getGroup(groupUri);
			// A picture that can be saved, in a topic, gets the dialog with a remote-delete
			// checkbox. When the box is checked the remote copy is deleted by media id before the
			// local message. Other messages get a plain confirmation.
			if (message.canSave && group.isTopic && message.contentType == Message2.ContentType.Photo) {
				dialog = ChatLogUtils.showDeleteConfirmation(this, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						if (which == DialogInterface.BUTTON_POSITIVE && dialog instanceof Dialog) {
							View checkbox = ((Dialog) dialog).findViewById(R.id.group_picture_delete_remote);
							boolean shouldRemoteDelete = checkbox instanceof SettingCompoundButton
									&& ((SettingCompoundButton) checkbox).isChecked();

							if (shouldRemoteDelete) {
								groupModel.send(ContactStore.GroupRequestBuilder.deleteRemote(false, message.mediaId));
							}
							groupModel.send(ContactStore.GroupRequestBuilder.deleteMessage(groupConversationUri, message.messageKey));
						}
					}
				});
				break;
			}
			dialog = UiUtils.showConfirmDialog(this, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						groupModel.send(ContactStore.GroupRequestBuilder.deleteMessage(groupConversationUri, message.messageKey));
					}
				}
			});
			break;
		}
		case R.id.slide_menu_item_options_edit: {
			UiLogger.userAction("edit message", ConversationActivity.class);
			// Reject with a toast if the editing is not allowed.
			if (!UiUtils.canEditOrRetract(this, true, true)) {
				return false;
			}

			// Editing sends a recall of the original right away and places its text in the input.
			// Cancelling the preview only hides it, because the recall has already been sent.
			clearAttachment();

			final String plainText = ChatLogUtils.formatMessageBody(getResources(), message.text);

			this.attachmentPreview = new AttachmentView(this);
			this.attachmentPreview.setPrimaryText(Alaska.getInstance().getString(R.string.conversation_message_editing, plainText));
			this.attachmentPreview.setCancelButtonOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View view) {
					clearAttachment();
				}
			});

			this.messageInput.setText(plainText);
			Alaska.getAppModels();
			Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.recallMessage(getString(R.string.conversation_message_recalled),
					this.groupConversationUri, message.messageKey));

			this.messageInput.setSelection(this.messageInput.getText().length());

			this.inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);

			this.setAttachmentPreviewVisible(true);
			break;
		}
		case R.id.slide_menu_item_options_quote_message: {
			UiLogger.userAction("quote message", GroupConversationActivity.class);

			clearAttachment();

			// The preview and keyboard are set up at once. The task returns false while the sender
			// is MAYBE, and shows the preview only after it has filled in quotedMessage, so
			// sendMessage never sees a half-built quote.
			this.attachmentPreview = new AttachmentView(this);
			this.attachmentPreview.setCancelButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					clearAttachment();
				}
			});

			String label = getString(R.string.quote_message_label,
					ChatLogUtils.formatMessageBody(getResources(), message.text));
			this.attachmentPreview.setPrimaryText(label);

			this.messageInput.setSelection(this.messageInput.getText().length());

			if (this.inputPanel != null) {
				this.inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
			}

			TaskRunner.run(new Task2() {
				@Override
				public boolean run() throws TaskException {
					Contact2 sender = groupModel.getContact(message.senderUri);
					if (sender.exists == TriState.MAYBE) {
						return false;
					}
					try {
						JSONObject quote = new JSONObject();
						quote.put("text", message.text);
						quote.put("senderName", sender.displayName);
						GroupConversationActivity.this.quotedMessage = quote;
					} catch (JSONException e) {
						UiLogger.logError(e);
					}
					setAttachmentPreviewVisible(true);
					return true;
				}
			});
			break;
		}
		case R.id.slide_menu_item_options_retract_message:
			// Retract happens only after the dialog's positive button.
			dialog = UiUtils.showConfirmDialog(this, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						UiUtils.retractMessage(message, groupConversationUri);
					}
				}
			});
			break;
		case R.id.slide_menu_item_options_save_picture: {
			UiLogger.userAction("save picture", ConversationActivity.class);
			Alaska.getAppModels();
			// Saving needs a local media path; an empty path returns false without a toast.
			String mediaPath = Alaska.getBbidModel().getGroupPicture(message.mediaId, this.groupUri).mediaPath;
			if (TextUtils.isEmpty(mediaPath)) {
				return false;
			}
			String mimeType = ImageUtil.getMimeTypeFromPath(mediaPath);
			ImageUtil.saveToGallery(mediaPath, this, mimeType == null ? "" : mimeType);
			break;
		}
		case R.id.slide_menu_item_options_set_as_bbm_display: {
			UiLogger.userAction("set as bbm display", GroupConversationActivity.class);
			Alaska.getAppModels();

			GroupConversation convo = Alaska.getBbidModel().getGroupPicture(message.mediaId, this.groupUri);
			if (TextUtils.isEmpty(convo.mediaPath)) {
				return false;
			}

			String path = convo.mediaPath;
			String mimeType = ImageUtil.getMimeTypeFromPath(convo.mediaPath);
			if (mimeType == null) {
				mimeType = "";
			}

			// An animated picture is copied to a new file before it is used as avatar.
			if (mimeType.equals("image/gif") && !TextUtils.isEmpty(path)) {
				try {
					File f = new File(path);
					byte[] b = new byte[(int) f.length()];

					try {
						BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
						bis.read(b, 0, b.length);
						bis.close();
					} catch (IOException ex) {
						UiLogger.logError("No Image data retrieved", ex);
						break;
					}

					path = ImageUtil.newImageFilePath(this, mimeType.equals("image/gif"));

					FileOutputStream fos = new FileOutputStream(new File(path));
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					bos.write(b);
					bos.flush();
					bos.close();
				} catch (Exception ex) {
					UiLogger.logError("No Image data retrieved", ex);
				}
			}

			try {
				// The crop started for request 5 sets the cropped picture as the avatar itself
				// (AvatarSetter.CropActivity); onActivityResult then gets no bitmap to apply.
				AvatarSetter.startAvatarCrop(this, 5, Uri.fromFile(new File(path)), false);
				break;
			} catch (IOException e) {
				UiUtils.showToast(getApplicationContext(), getResources().getString(R.string.avatar_file_not_support), 0);
				UiLogger.logError(e);
				break;
			}
		}
		case R.id.slide_menu_item_options_share: {
			UiLogger.userAction("share picture", GroupConversationActivity.class);
			Alaska.getAppModels();

			GroupConversation convo = Alaska.getBbidModel().getGroupPicture(message.mediaId, this.groupUri);

			if (TextUtils.isEmpty(convo.mediaPath)) {
				return false;
			}

			// Sharing also needs the picture's local path; without it the action returns false.
			ImageViewerActivity.shareImage(this, convo.mediaPath);
			break;
		}
		default:
			break;
		}

		// Every handled action except the early false returns ends here with the superclass
		// result.
		return super.onContextItemSelected(item);
	}

	private void updateBubbleBackground() {
		// Redraws the background only when the new bubble style is enabled; it runs at creation
		// and on configuration changes.
		if (config != null && config.check("chat_new_bubble_enabled")) {
			this.contentBackground.invalidate();
		}
	}

	/**
	 * Puts the transcript on the clipboard as plain text and confirms with a toast.
	 */
	private final class CopyChatTask extends ChatExportTask {

		@Override
		protected final void deliverChat(StringBuilder transcript) {
			ClipData clip = ClipData.newPlainText("simple text", transcript.toString());
			UiUtils.copyToClipboard(GroupConversationActivity.this, clip);
			UiUtils.showToast((Context) GroupConversationActivity.this, GroupConversationActivity.this.getString(R.string.chat_copied));
		}
	}

	private final class EmailChatTask extends ChatExportTask {

		@Override
		protected final void deliverChat(StringBuilder transcript) {
			// The email subject is the group name for members; for others it is formatted from the
			// name and the conversation's status text.
			ContactRecord record = GroupConversationActivity.this.conversationState.get();
			Group group = GroupConversationActivity.this.groupModel.getGroup(record.groupUri);

			final Intent i = new Intent("android.intent.action.SEND");
			i.setType("message/rfc822");
			i.putExtra("android.intent.extra.SUBJECT", GroupConversationActivity.this.isMember.get().booleanValue() ? group.name :
					String.format(GroupConversationActivity.this.getResources().getString(R.string.group_conversation_email_chat_subject), group.name, record.statusText));
			i.putExtra("android.intent.extra.TEXT", transcript.toString());
			GroupConversationActivity.this.startActivity(Intent.createChooser(i,
					GroupConversationActivity.this.getResources().getString(R.string.group_conversation_slide_menu_email_chat)));
		}
	}

	/**
	 * Builds a plain-text transcript of the conversation and hands it to deliverChat. runUntilTrue
	 * returns false and delivers nothing while any message is missing or still downloading, while
	 * any sender is still pending, or while the group is not active. It delivers only once
	 * everything has loaded.
	 */
	private abstract class ChatExportTask extends TaskRunner {

		@Override
		protected final boolean runUntilTrue() throws TaskException {

			ContactRecord conversation = GroupConversationActivity.this.conversationState.get();
			List<Message2> messages = new ArrayList<>();
			Map<String, Contact2> senders = new HashMap<>();
			final long last = conversation.messageCount;

			// lastMessageId must parse as a number; messages are fetched by key from
			// lastMessageNum - messageCount + 1 up to lastMessageNum. Example: id "120" and count
			// 20 fetch 101 to 120.
			final long lastMessageNum = Long.parseLong(conversation.lastMessageId);

			for (long x = 1L; x <= last; x = 1L + x) {
				Message2 message = GroupConversationActivity.this.groupModel.getMessage(String.valueOf(DataStore.messageKey(
						MessageFormatter.lastPathSegment(GroupConversationActivity.this.groupConversationUri), lastMessageNum - last + x)));
				// Message needs to be loaded
				if (message == null || message.downloadState == TriState.MAYBE) {
					return false;
				}

				// Videos, deleted and recalled messages are left out of the transcript. The rest
				// get a readable substitute: formatted updates, alt text for stickers and photos,
				// and a screenshot line when the sender is resolved.
				if (message.contentType != Message2.ContentType.Video && message.chatItemType != Message2.ChatItemType.Deleted
						&& message.chatItemType != Message2.ChatItemType.Recalled) {
					Context context = GroupConversationActivity.this;
					String originalText = message.text;
					String text = null;
					if (message != null && context != null) {
						if (message.chatItemType == Message2.ChatItemType.Recalled) {
							text = context.getString(R.string.conversation_message_recalled);
						} else if (message.chatItemType == Message2.ChatItemType.Deleted) {
							text = Alaska.getInstance().getString(R.string.conversation_message_deleted);
						} else {
							switch (message.contentType) {
								case Update:
									text = ChatLogUtils.formatUpdate(context, message);
									break;
								case Text:
									text = message.text;
									break;
								case Sticker:
									text = context.getString(R.string.conversation_groups_alt_sticker_sent);
									break;
								case Photo:
									text = context.getString(R.string.conversation_groups_alt_picture_sent);
									break;
								case Video:
									text = context.getString(R.string.conversation_groups_alt_video_sent);
									break;
								case System:
									if (message.systemType == Message2.SystemType.Screencap) {
										Contact2 sender = Alaska.getBbidModel().getContact(message.senderUri);
										if (sender.exists == TriState.YES) {
											text = context.getString(R.string.screenshot_detected, sender.displayName);
										}
									}
									break;
								default:
									break;
							}
						}
					}
					// When no substitute was found, the original text is kept. The result is
					// written back into the message object's text.
					if (TextUtils.isEmpty(text)) {
						text = originalText;
					}
					message.text = text;
					messages.add(message);
				}
			}

			// Every sender has to be loaded before the transcript is built.
			for (int x = 0; x < messages.size(); x++) {
				Contact2 sender = GroupConversationActivity.this.groupModel.getContact(messages.get(x).senderUri);
				if (sender.exists == TriState.MAYBE) {
					return false;
				}
				senders.put(sender.uri, sender);
			}

			// The transcript waits until the group is active, because its name goes into the
			// header.
			Group g = GroupConversationActivity.this.groupModel.getGroup(conversation.groupUri);
			if (g.activeState != TriState.YES) {
				return false;
			}

			// A header line with the group name and a blank line, then one formatted
			// sender-and-text line per message, separated by newlines.
			StringBuilder transcript = new StringBuilder(
					String.format(GroupConversationActivity.this.getResources().getString(R.string.group_conversation_email_chat_message_header),
							g.name));
			transcript.append("\n\n");
			boolean firstMessage = true;
			for (int x = 0; x < messages.size(); x++) {
				if (firstMessage) {
					firstMessage = false;
				} else {
					transcript.append("\n");
				}
				Contact2 senderContact = senders.get(messages.get(x).senderUri);
				transcript.append(
						String.format(GroupConversationActivity.this.getString(R.string.copy_chat_sender_message), senderContact.displayName, messages.get(x).text));
			}
			deliverChat(transcript);

			return true;
		}

		protected abstract void deliverChat(StringBuilder transcript);
	}

    /**
     * Lets menu code skip items that the inflated menu may not contain.
     */
    private static void setMenuItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

	/**
	 * Shows the preview of the quote once quotedMessage is filled in (QuoteTask calls it when
	 * the quoted message's sender has loaded).
	 */
	void updateQuote() {
		setAttachmentPreviewVisible(true);
	}

	/**
	 * The data of an asset picture message, as the chat screen sends it: the picture's path and
	 * extension, its thumbnail and its caption.
	 */
	static JSONObject buildAssetJson(String path, String thumbnailPath, String caption) throws JSONException {
		com.welbetia.models.AssetMedia media = new com.welbetia.models.AssetMedia(path, thumbnailPath, caption);
		// Unlike createPictureJson, this payload uses the keys path, extension, thumbnail and
		// caption.
		JSONObject object = new JSONObject();
		object.put("path", media.path);
		object.put("extension", media.extension);
		object.put("thumbnail", media.thumbnail);
		object.put("caption", media.caption);
		return object;
	}
}
