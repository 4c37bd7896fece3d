/*
 * Shows a contact's profile page, or the local user's own page when there is no "user_uri" extra
 * or the extra equals the local uri. onCreate finds the views and wires the click, touch and
 * editor listeners, the adapter for the profile-update list and the scroll listener. onResume
 * starts two background monitors that read the contact from the main model and refresh the name,
 * status, local time, pin state and directory section, and onPause stops them. On your own profile
 * the status editor is a PersonalStatusBar switched by setEditMode; an attached image comes back
 * through onActivityResult and is passed to an image share together with the typed status text.
 * For another user, directory details come from a ProfileFeedLoader that feedLoadTask polls; the
 * result is stored in cloudDirectoryInfo and drawn by showCloudDirectoryInfo.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.Messages;
import com.welbetia.model.SharedPhoto;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.network.ConfigEntries;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.PersonalStatusBar;
import com.welbetia.ui.ProfilePinView;
import com.welbetia.ui.dialogs.ConfirmDialog;
import com.welbetia.ui.dialogs.OptionsDialog;
import com.welbetia.util.ContactNavigator;
import com.welbetia.util.ShareHelper;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.directory.ProfileFeedItem;
import com.welbetia.util.directory.ProfileFeedLoader;

import id.delta.utils.avatar.Avatar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class ViewProfileActivity extends BaseActivity {
    /**
     * Request code that handleImageUri passes to UiUtils.startImageShare. When that share returns
     * RESULT_OK, onActivityResult empties the status input so the text that went with the image is
     * not left behind.
     */
    private static final int PIN_SHARE_REQ_CODE = 201;

    private TextView displayNameText;
    private TextView statusView;
    private View emptyFeedView;
    private View cloudDirectoryView;
    private TextView cloudDirectoryName;
    private TextView cloudDirectoryUserInfo;
    private TextView cloudDirectoryUserEmail;
    private TextView cloudDirectoryAttributesMessage;
    private ImageButton editCloudDirectoryButton;
    private ImageButton clearStatusButton;

    private LinearLayout descriptionEditButton;

    /**
     * Uri of the profile being shown. onCreate sets it from the intent, and onRestoreInstanceState
     * overwrites it with the saved value; every model lookup in the monitors and listeners uses
     * it.
     */
    private String userUri;
    /**
     * True when the shown profile is the local user's. It decides which buttons, menu and monitor
     * branches apply, so it must be set before the monitors start in onResume.
     */
    private boolean isSelf;
    private PersonalStatusBar statusBar;
    private AvatarView avatarView;

    private ImageView displayNameEditIcon;

    /**
     * Remembered state of the policies menu item. profileUpdateMonitor calls invalidateOptionsMenu
     * only when this value changes, and onPrepareOptionsMenu reads it.
     */
    private boolean policiesVisible = false;

    /**
     * Recomputed on each profileUpdateMonitor run. It is true only on your own profile when the
     * personal message is not empty. A tap on statusView passes it to setEditMode, so the inline
     * editor opens only in that case.
     */
    private boolean canEditStatus;

    private TextView pinText;
    private TextView statusText;
    private ProfilePinView pinView;
    private View subscriptionsArea;
    private InlineImageTextView toolbarSubtitle;
    /**
     * Taken from the "conversation_on_stack" extra, which start() sets to true. When true, the
     * start-chat menu item finishes this activity instead of opening a new chat.
     */
    private boolean conversationOnStack;
    private ScrollView scrollView;

    /**
     * Output file uri from UiUtils.capturePhoto. It is saved and restored with the instance state
     * so that the result for request 101 can still find the photo after the activity is recreated.
     */
    private Uri cameraFileUri;
    /**
     * Absent until feedLoadTask stores the first feed item's data. Only another user's profile
     * reads it; your own directory details come from protectedInfo.
     */
    private com.google.common.base.Optional<JSONObject> cloudDirectoryInfo = com.google.common.base.Optional.absent();

    private View locationContainer;
    private InlineImageTextView locationTimezoneView;

    /**
     * Set the first time a directory request or feed load starts. profileUpdateMonitor may run
     * many times, and this flag keeps that work to once per activity instance.
     */
    private boolean feedRequested = false;

    /**
     * Created only inside profileUpdateMonitor, for another user with directory info, just before
     * feedLoadTask.start(). feedLoadTask reads it, so the task must never start before this is
     * assigned.
     */
    private ProfileFeedLoader feedLoader;

    /**
     * Not assigned anywhere in this class. The pin view's share button calls share with true, and
     * the share pin button calls it with false.
     */
    public ShareHelper imagePicker;

    /**
     * Polls the directory feed loader. While its state is 1 runUntilTrue returns false; for any
     * other state only the first item is used, its data becomes cloudDirectoryInfo and fills the
     * directory views, and the loader is closed whether or not any items came back.
     */
    private TaskRunner feedLoadTask = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            switch(feedLoader.getState()) {
                case 1:
                    return false;
                default:
                    if(feedLoader.getCount() > 0) {
                        ProfileFeedItem info = (ProfileFeedItem) feedLoader.getItems().get(0);
                        cloudDirectoryInfo = com.google.common.base.Optional.of(info.getData());
                        showCloudDirectoryInfo();
                    }
                    feedLoader.close();
                    return true;
            }
        }
    };

    /**
     * List of profile updates backed by the adapter built in onCreate. It shares touchListener
     * with the scroll view, so touching an update also closes the status editor.
     */
    private ListView feedsList;

    // The toolbar subtitle is shown only while the name area is scrolled out of view.
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

        @Override
        public void onScrollChanged() {
            if (scrollView != null && descriptionEditButton != null) {
                Rect scrollBounds = new Rect();
                // The hit rect is only a buffer here: getLocalVisibleRect overwrites it and
                // returns true while any part of the name button is on screen. The subtitle
                // therefore appears only after that row has fully scrolled away.
                scrollView.getHitRect(scrollBounds);
                if (descriptionEditButton.getLocalVisibleRect(scrollBounds)) {
                    toolbarSubtitle.setVisibility(View.GONE);
                } else {
                    toolbarSubtitle.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private BaseListAdapter adapter;

    /**
     * Any touch-down on the content closes the lower panel, hides the keyboard and leaves edit
     * mode. It returns false so the scroll view and list still receive the touch and keep
     * scrolling.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                statusBar.closeLowerPanel();
                UiUtils.hideKeyboard(ViewProfileActivity.this, true);
                setEditMode(false);
            }
            return false;
        }
    };

    /**
     * Redraws the header for userUri from the main model's contact each time it runs; onResume
     * starts it and onPause stops it. If the contact is not yet known, it only logs and leaves the
     * views unchanged.
     */
    BackgroundTask profileUpdateMonitor = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {

            Contact2 user = Alaska.getMainModel().getContact(userUri);
            if(user.exists != TriState.YES) {
                // A contact whose exists value is NO is logged as "Missing"; any other value that
                // is not YES is logged as "Waiting".
                AppLogger.logWarning("ViewProfileActivity.mProfileUpdateMonitor" + ((user.exists == TriState.NO) ? " Missing" : " Waiting") + " User information for " + userUri);
                return;
            }

            // Reset on every run so the value follows the current message. After the message is
            // cleared, a tap on the status no longer opens the editor.
            canEditStatus = false;
            if (isSelf && !user.personalMessage.isEmpty()) {
                canEditStatus = true;
            }

            boolean hideDescText;
            if (Alaska.getMainModel().isCloudDirectoryEnabled()) {
                if(isSelf) {
                    // On your own profile, when isLocked is true for protectedInfo, a
                    // ProtectedProfileRequest is sent once (guarded by feedRequested) and the edit
                    // button is hidden. When isLocked is false, the edit button is shown instead.
                    boolean keypairExists = PassphraseUtil.isLocked(user.protectedInfo);
                    if(keypairExists && !feedRequested) {
                        feedRequested = true;
                        Alaska.getMainModel().send(new Messages.ChannelKind.ProtectedProfileRequest());
                    }

                    editCloudDirectoryButton.setVisibility(!keypairExists ? View.VISIBLE : View.GONE);
                    cloudDirectoryView.setVisibility(View.VISIBLE);

                    // This check runs on every pass. showInfoDialog does nothing while a dialog is
                    // already held, so repeated runs do not stack dialogs.
                    if(PassphraseUtil.needsInfoPrompt(user)) {
                        showInfoDialog();
                    }
                } else {
                    editCloudDirectoryButton.setVisibility(View.GONE);
                    // For another user, the feed is loaded only once and only when
                    // hasDirectoryInfo is true. Until feedLoadTask fills cloudDirectoryInfo, the
                    // else branch below keeps the directory section hidden.
                    if (!feedRequested && PassphraseUtil.hasDirectoryInfo(user)) {
                        feedRequested = true;
                        feedLoader = new ProfileFeedLoader();
                        feedLoader.load(user);
                        feedLoadTask.start();
                    }

                    if(cloudDirectoryInfo.isPresent()) {
                        showCloudDirectoryInfo();
                    } else {
                        cloudDirectoryView.setVisibility(View.GONE);
                    }
                }

                if (isSelf) {
                    // This local String has the same name as the Optional field, but it holds the
                    // name read from your own protectedInfo, not from the feed.
                    String cloudDirectoryInfo = PassphraseUtil.getName(user.protectedInfo);
                    cloudDirectoryName.setText(cloudDirectoryInfo.trim());

                    String attributes = PassphraseUtil.getAttributes(user.protectedInfo);
                    // Blank attributes hide the info row and show the fields prompt. Non-blank
                    // attributes are shown with the attributes message instead. Either way the
                    // message row becomes visible just below.
                    if(StringUtils.isBlank(attributes)) {
                        cloudDirectoryUserInfo.setVisibility(View.GONE);
                        cloudDirectoryAttributesMessage.setText(R.string.cloud_directory_fields_info);
                    } else {
                        cloudDirectoryUserInfo.setText(attributes);
                        cloudDirectoryUserInfo.setVisibility(View.VISIBLE);
                        cloudDirectoryAttributesMessage.setText(R.string.cloud_directory_attributes_info);
                    }

                    cloudDirectoryAttributesMessage.setVisibility(View.VISIBLE);
                }

                // The name edit area is disabled either on your own profile when protectedInfo is
                // locked, or on another user's profile when MessageFormatter reports that the
                // display name is locked. With the directory feature off it always stays editable.
                hideDescText = (isSelf && PassphraseUtil.isLocked(user.protectedInfo))
                        || (!isSelf && MessageFormatter.isDisplayNameLocked(user.uri));
            } else {
                cloudDirectoryView.setVisibility(View.GONE);
                hideDescText = false;
            }

            // The policies item is shown only on your own profile when PassphraseUtil.hasPolicies
            // is true. The menu is rebuilt only when that answer changes.
            boolean canEdit = isSelf && PassphraseUtil.hasPolicies();
            if(policiesVisible != canEdit) {
                policiesVisible = canEdit;
                invalidateOptionsMenu();
            }

            if(hideDescText) {
                descriptionEditButton.setClickable(false);
                displayNameEditIcon.setVisibility(View.GONE);
            } else {
                descriptionEditButton.setClickable(true);
                displayNameEditIcon.setVisibility(View.VISIBLE);
            }

            if (toolbarSubtitle != null) {
                toolbarSubtitle.setText(MessageFormatter.displayName(user));
            }

            if (user.showsLocation) {
                locationContainer.setVisibility(View.VISIBLE);

                InlineImageTextView timezoneView = locationTimezoneView;
                // The time is computed for the contact's timezoneId. java.util.TimeZone falls back
                // to GMT for an id it does not recognise, so an unknown id shows GMT time rather
                // than failing.
                TimeZone timeZone = TimeZone.getTimeZone(user.timezoneId);
                Calendar calendar = new GregorianCalendar(timeZone);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                String minutes;
                // Only the minutes are zero-padded. At 9:05 the text starts "9:05", and at 14:30
                // it starts "14:30".
                if(calendar.get(Calendar.MINUTE) < 10) {
                    minutes = "0" + String.valueOf(calendar.get(Calendar.MINUTE));
                } else {
                    minutes = String.valueOf(calendar.get(Calendar.MINUTE));
                }

                // The short zone name takes the daylight-saving form when the current instant
                // falls in daylight time for that zone.
                String timezoneName = calendar.getTimeZone().getDisplayName(timeZone.inDaylightTime(calendar.getTime()),
                        TimeZone.SHORT);

                // With no location the text is the time, a space and the zone name, for example
                // "9:05 " followed by the name. With a location "Home" it becomes "*Home*9:05 "
                // followed by the name.
                String timeDisplay = user.location.isEmpty() ?
                        hour + ":" + minutes + " " + timezoneName :
                        "*" + user.location + "*" + hour + ":" + minutes + " " + timezoneName;
                timezoneView.setText(timeDisplay);
            } else {
                locationContainer.setVisibility(View.GONE);
            }

            displayNameText.setText(MessageFormatter.displayName(user));


            statusView.setText(MessageFormatter.getPersonalMessage(ViewProfileActivity.this, user));

            // The raw status values "Busy" and "Available" are swapped for localized strings, and
            // an empty value shows the unknown-status string. Any other value is displayed exactly
            // as stored.
            String statusText = user.status;
            if (statusText.equals("Busy")) {
                statusText = ViewProfileActivity.this.getString(R.string.main_status_busy);
            }
            else if (statusText.equals("Available")) {
                statusText = ViewProfileActivity.this.getString(R.string.main_status_available);
            }
            else if (statusText.isEmpty()) {
                statusText = ViewProfileActivity.this.getString(R.string.main_status_unknown);
            }

            ViewProfileActivity.this.statusText.setText(statusText);
            // The first tag is shown in upper case. The copy button copies whatever this view
            // holds.
            pinText.setText(MessageFormatter.firstTag(user).toUpperCase());

            avatarView.setContent(user);

            // The empty-feed view appears only when the update list has no items. A null list
            // leaves its visibility unchanged.
            List<SharedPhoto> items = (List<SharedPhoto>) Alaska.getMainModel().getProfileUpdates(userUri).get();
            if (emptyFeedView != null && items != null) {
                emptyFeedView.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * Sets the pin view state. On your own profile with subscriptions enabled: RESTORING shows
     * restoring; ENTITLED with a non-empty custom pin shows that pin as created; ENTITLED with no
     * pin shows not created; any other entitlement shows not subscribed. checkAutoRenew runs for
     * every case except RESTORING. With subscriptions disabled, your own pin view is DISABLE.
     */
    private BackgroundTask pinMonitor = new BackgroundTask((byte) 0) {

        @Override
        protected void run() throws TaskException {
            if (isSelf && pinView != null) {
                if(!Alaska.getMainModel().isSubscriptionsDisabled()) {
                    DataStore.Entitlement entitlement = Alaska.getMainModel().getCustomPinEntitlement();
                    if(entitlement == DataStore.Entitlement.RESTORING) {
                        pinView.setState(ProfilePinView.PinState.OWN_CUSTOM_PIN_RESTORING);
                    } else {
                        UiUtils.checkAutoRenew();
                        if (entitlement == DataStore.Entitlement.ENTITLED) {
                            String pin = Alaska.getMainModel().getCustomPin();
                            if (pin != null && !pin.isEmpty()) {
                                pinView.setState(ProfilePinView.PinState.OWN_CUSTOM_PIN_SUBSCRIBED_CREATED);
                                pinView.setPin(pin);
                            } else {
                                pinView.setState(ProfilePinView.PinState.OWN_CUSTOM_PIN_SUBSCRIBED_NOT_CREATED);
                            }
                        } else {
                            pinView.setState(ProfilePinView.PinState.OWN_CUSTOM_PIN_NOT_SUBSCRIBED);
                        }
                    }
                } else {
                    DataStore.Entitlement entitlement = DataStore.Entitlement.NOT_ENTITLED;
                    pinView.setState(ProfilePinView.PinState.DISABLE);
                }
            }
            else if (!isSelf) {
                // DISABLE is set first so that a friend without a custom pin, or a contact not yet
                // known, keeps the view disabled. The friend state replaces it only when customPin
                // is non-empty.
                pinView.setState(ProfilePinView.PinState.DISABLE);
                Contact2 user = Alaska.getMainModel().getContact(userUri);
                if (user.exists == TriState.YES) {

                    // The subscriptions area is shown only when the friend has the subscriber
                    // badge and subscriptions are enabled. The main model's contact supplies both
                    // facts on each run.
                    if (user.hasBadge(Contact2.Badge.SubscriberBadge) && !Alaska.getMainModel().isSubscriptionsDisabled()) {
                        subscriptionsArea.setVisibility(View.VISIBLE);
                    } else {
                        subscriptionsArea.setVisibility(View.GONE);
                    }

                    String friendPin = user.customPin;

                    if (!TextUtils.isEmpty(friendPin)) {
                        pinView.setState(ProfilePinView.PinState.FRIEND_CUSTOM_PIN_NO_ADD);
                        pinView.setPin(friendPin);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Avatar.setProfileLayout());

        getComponent3().inject(this);

        EmoticonPanelViewLayout stickerAndEmoticonInputLayout = (EmoticonPanelViewLayout) findViewById(R.id.view_profile_emoticon_input_panel_layout);
        scrollView = (ScrollView) findViewById(R.id.view_profile_root);
        feedsList = (ListView) findViewById(R.id.feeds_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        emptyFeedView = findViewById(R.id.empty_feedlist_textView);
        if (UiUtils.isJellyBeanTheme()) {
            View headerLayout = findViewById(R.id.profile_header);
            headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.jely_bean_primary_color));
            ContextCompat.getColor(this, R.color.jely_bean_primary_color);
        }

        if (stickerAndEmoticonInputLayout != null) {
            stickerAndEmoticonInputLayout.setEmoticonInputPanel((PersonalStatusBar) findViewById(R.id.whatsonyourmind_layout));
        }

        // The toolbar title is left empty because the added subtitle view carries the name once
        // the header scrolls away.
        setToolbarTitle(toolbar, "");

        // Subtitle for the toolbar, hidden until the name area scrolls away.
        toolbarSubtitle = new InlineImageTextView(ViewProfileActivity.this);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        toolbarSubtitle.setLayoutParams(params);
        getResources().getColor(R.color.white);
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX. Using SP
        // here would scale the value a second time.
        toolbarSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.fontSizeMedium));
        toolbarSubtitle.setSingleLine();
        toolbarSubtitle.setVisibility(View.GONE);
        toolbar.addView(toolbarSubtitle);

        // Without a "user_uri" extra the local user's own profile is shown. When the activity is
        // recreated, onRestoreInstanceState later overwrites both values with the saved ones.
        Intent intent = getIntent();
        if (intent.hasExtra("user_uri")) {
            userUri = getIntent().getStringExtra("user_uri");
            isSelf = userUri.equals(Alaska.getMainModel().localUri());
        } else {
            userUri = Alaska.getMainModel().localUri();
            isSelf = true;
        }

        conversationOnStack = getIntent().getBooleanExtra("conversation_on_stack", false);

        // Adapter definitions

        adapter = new BaseListAdapter(Alaska.getMainModel().getProfileUpdates(userUri)) {

            @Override
            protected Object getItemKey(Object item) {
                return ((SharedPhoto) item).id;
            }

            @Override
            protected void bindView(View view, Object item)
                    throws TaskException {
                SharedPhoto sphoto = (SharedPhoto) item;

                if (view != null) {
                    ProfileUpdateHolder updateHolder = (ProfileUpdateHolder) view.getTag();

                    Contact2 user = Alaska.getMainModel().getContact(sphoto.contactUri);
                    // The timestamp is divided by 1000 before formatting; for example
                    // 1500000000000 is passed as 1500000000.
                    updateHolder.dateText.setText(TimeFormatter.format(ViewProfileActivity.this,
                            sphoto.timestamp / 1000L));
                    String content = null;

                    // Names and texts are HTML-escaped because the result goes through
                    // setHtmlText. Markup typed by a user therefore shows as literal text instead
                    // of rendering.
                    String displayName = TextUtils.htmlEncode(MessageFormatter.displayName(user));
                    String textEscaped = TextUtils.htmlEncode(sphoto.text);

                    // The update type picks the template. DisplayName uses the previous and new
                    // text instead of the display name, and Protected is formatted by
                    // PassphraseUtil without the escaping above. Any other type leaves content
                    // null.
                    if (sphoto.type == SharedPhoto.MessageType.PersonalMessage) {
                        content = getString(R.string.update_list_personalmessage, displayName, textEscaped);
                    } else if (sphoto.type == SharedPhoto.MessageType.Avatar) {
                        content = getString(R.string.update_list_avatar, displayName);
                    } else if (sphoto.type == SharedPhoto.MessageType.SharedPhoto) {
                        content = getString(R.string.update_list_shared_photo, displayName);
                    } else if (sphoto.type == SharedPhoto.MessageType.NewContact) {
                        content = getString(R.string.update_list_newcontact, displayName);
                    } else if (sphoto.type == SharedPhoto.MessageType.DisplayName) {
                        String oldDisplayName = TextUtils.htmlEncode(sphoto.previousText);
                        content = getString(R.string.update_list_displayname, oldDisplayName, textEscaped);
                    } else if (sphoto.type == SharedPhoto.MessageType.NowPlayingMessage) {
                        content = getString(R.string.update_list_nowplayingmessage, displayName, textEscaped);
                    } else if (sphoto.type == SharedPhoto.MessageType.Protected) {
                        content = PassphraseUtil.formatProtectedUpdate(ViewProfileActivity.this, sphoto.protectedData);
                    }

                    InlineImageTextView messageView = (InlineImageTextView) updateHolder.messageText;

                    messageView.setHtmlText(content);
                }
            }

            @Override
            protected View newView(int position, View convertView, ViewGroup parent) {
                // The row is inflated against the parent with attachToRoot false, so it gets the
                // parent's layout params while the ListView attaches it itself.
                View view = LayoutInflater
                        .from(Alaska.getInstance()).inflate(
                                R.layout.list_item_profile_updates, parent, false);

                ProfileUpdateHolder holder = new ProfileUpdateHolder();
                holder.messageText = (TextView) view
                        .findViewById(R.id.profile_update_message);
                holder.dateText = (TextView) view
                        .findViewById(R.id.profile_update_date);

                // The holder is stored in the tag so bindView can reach the row's text views
                // without calling findViewById again.
                view.setTag(holder);

                return view;
            }

            /**
             * View holder for a profile update row.
             */
            final class ProfileUpdateHolder {
                TextView messageText;
                TextView dateText;
            }
        };

        // Touching the content closes the status editor.
        scrollView.setOnTouchListener(touchListener);

        avatarView = (AvatarView) findViewById(R.id.profile_avatar);
        displayNameText = (TextView) findViewById(Avatar.setIdNama());
        descriptionEditButton = (LinearLayout) findViewById(R.id.profile_description_edit_button);
        displayNameEditIcon = (ImageView) findViewById(R.id.profile_display_name_edit_icon);

        statusView = (TextView) findViewById(Avatar.setIdStatus());

        statusBar = (PersonalStatusBar) findViewById(R.id.whatsonyourmind_layout);
        clearStatusButton = (ImageButton) findViewById(R.id.profile_status_message_clear_button);

        subscriptionsArea = findViewById(R.id.viewallsubscriptions_area);
        ImageButton copyPinButton = (ImageButton) findViewById(R.id.copy_pin_button);
        ImageButton sharePinButton = (ImageButton) findViewById(R.id.share_pin_button);
        ImageButton statusEditButton = (ImageButton) findViewById(R.id.edit_status_button);
        pinText = (TextView) findViewById(R.id.pin_text);
        statusText = (TextView) findViewById(R.id.status_text);
        pinView = (ProfilePinView) findViewById(R.id.custom_pin_crtl);
        locationContainer = findViewById(R.id.location_container);
        locationTimezoneView = (InlineImageTextView) findViewById(R.id.location_timezone);

        // The share pin button, the status edit button and the status bar exist only on your own
        // profile; on another user's profile they are GONE.
        sharePinButton.setVisibility(isSelf ? View.VISIBLE : View.GONE);
        statusEditButton.setVisibility(isSelf ? View.VISIBLE : View.GONE);

        statusBar.setVisibility(isSelf ? View.VISIBLE : View.GONE);
        clearStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty string clears the saved personal message in the model, then the editor
                // closes.
                Alaska.getMainModel().setPersonalMessage("");
                setEditMode(false);
                statusBar.closeLowerPanel();
            }
        });

        pinView.setShareButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imagePicker.share(ViewProfileActivity.this, true);
            }
        });

        // by default turn off
        pinView.setState(ProfilePinView.PinState.DISABLE);

        FrameLayout customLowerPane = (FrameLayout) findViewById(R.id.feed_lower_pane);
        statusBar.setCustomLowerPane(customLowerPane);
        statusBar.setOnActionClickedListener(new PersonalStatusBar.ActionListener() {
            @Override
            public void onSend() {
                EditText view = statusBar.getMessageInput();
                String personalMessage = view.getText().toString();

                if (!StringUtils.isBlank(personalMessage)
                        && !personalMessage.equals(Alaska.getMainModel().getMyUser().personalMessage)) {
                    Alaska.getMainModel().setPersonalMessage(personalMessage);
                }

                view.getText().clear();
                statusBar.closeLowerPanel();
                UiUtils.hideKeyboard(ViewProfileActivity.this, true);
                setEditMode(false);
            }

            @Override
            public void onAttach() {
                final Activity activity = ViewProfileActivity.this;
                // The source dialog is skipped when the activity is finishing. The gallery choice
                // calls startImagePicker with 101 and 102, and the camera choice stores the file
                // uri from capturePhoto under 101. Both results come back in onActivityResult.
                if (!activity.isFinishing()) {
                    UiUtils.showImageSourceDialog(activity,
                            new ConfirmDialog.Builder.Callback() {
                                @Override
                                public void onSelected() {
                                    UiUtils.startImagePicker(activity, 101, 102);
                                }
                            }, new ConfirmDialog.Builder.Callback() {
                                @Override
                                public void onSelected() {
                                    cameraFileUri = UiUtils.capturePhoto(activity, 101);
                                }
                            });
                }
            }
        });

        EditText statusEditText = statusBar.getMessageInput();
        if (statusEditText != null) {
            statusEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                    // The keyboard's send action repeats onSend's save-and-close steps. It returns
                    // true only for IME_ACTION_SEND, so other editor actions keep their default
                    // handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        EditText view = statusBar.getMessageInput();
                        String personalMessage = view.getText().toString();
                        if (!StringUtils.isBlank(personalMessage)
                                && !personalMessage.equals(Alaska.getMainModel().getMyUser().personalMessage)){
                            Alaska.getMainModel().setPersonalMessage(personalMessage);
                        }
                        view.getText().clear();
                        statusBar.closeLowerPanel();
                        UiUtils.hideKeyboard(ViewProfileActivity.this,
                                true);
                        setEditMode(false);

                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        copyPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logInfo("mPinCopyButton Clicked", ViewProfileActivity.class);
                // The pin text, which is the contact's first tag in upper case, is copied as plain
                // text and a confirmation toast is shown.
                ClipData clip = ClipData.newPlainText("simple text",
                        pinText.getText());
                UiUtils.copyToClipboard(ViewProfileActivity.this, clip);
                UiUtils.showToast(ViewProfileActivity.this,
                        getString(R.string.pin_copied), -1);
            }
        });

        sharePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logInfo("mPinShareButton Clicked", ViewProfileActivity.class);
                imagePicker.share(ViewProfileActivity.this, false);
            }
        });

        statusEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logInfo("mStatusEditButton Clicked", ViewProfileActivity.class);
                Intent i = new Intent(ViewProfileActivity.this, UpdateStatusActivity.class);
                startActivity(i);
            }
        });

        descriptionEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logInfo("mEditDisplayNameArea Clicked", ViewProfileActivity.class);
                // The profile's uri is passed on to EditProfileNameActivity. profileUpdateMonitor
                // turns this area's clickability off while the name is locked.
                Intent i = new Intent(ViewProfileActivity.this, EditProfileNameActivity.class);
                i.putExtra("user_uri", userUri);
                startActivity(i);
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logInfo("mAvatarView Clicked", ViewProfileActivity.class);
                if (isSelf) {
                    // Own avatar opens the avatar viewer
                    Intent myAvatar = new Intent(ViewProfileActivity.this, ProfileIconSourceActivity.class);
                    startActivity(myAvatar);
                } else {
                    // For another user, the task returns false while the contact is not yet known.
                    // Once it is known, the task returns true and opens the image viewer only when
                    // avatarHash is not empty.
                    TaskRunner.run(new Task2() {

                        @Override
                        public boolean run() throws TaskException {

                            Contact2 c = Alaska.getMainModel().getContact(userUri);
                            if (c.exists != TriState.YES) {
                                return false;
                            }

                            // Nothing to do when the avatar is blank.
                            if (!c.avatarHash.isEmpty()) {
                                Intent i = new Intent(ViewProfileActivity.this,
                                        ImageViewerActivity.class);
                                i.putExtra("extra_is_avatar", true);
                                i.putExtra("extra_avatar_user_uri", c.uri);
                                AppLogger.logInfo("avatar clicked", ViewProfileActivity.class);
                                startActivity(i);
                            }
                            return true;
                        }
                    });

                }
            }
        });

        subscriptionsArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open Store
                Intent storeIntent = new Intent(Alaska.getInstance()
                        .getApplicationContext(), StoreHomeActivity.class);
                // The store opens with this screen's invoke-source ordinal and a fixed collection
                // id.
                storeIntent.putExtra("storeInvokeSource",
                        ConfigEntries.InvokeSource.ViewProfile.ordinal());
                storeIntent.putExtra("collection_id",
                        "bbm_subscriptions");
                startActivity(storeIntent);
            }
        });

        // Click on the statusView to enter edit mode when editing is allowed.
        View.OnClickListener onMyMsgClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(canEditStatus);
            }
        };
        statusView.setOnClickListener(onMyMsgClicked);

        // Cloud directory section
        cloudDirectoryView = findViewById(R.id.cloud_directory);
        cloudDirectoryName = (TextView) findViewById(R.id.cloud_directory_name);
        cloudDirectoryUserInfo = (TextView) findViewById(R.id.cloud_directory_user_info);
        cloudDirectoryUserEmail = (TextView) findViewById(R.id.cloud_directory_user_email);
        cloudDirectoryAttributesMessage = (TextView) findViewById(R.id.cloud_directory_attributes_message);
        editCloudDirectoryButton = (ImageButton) findViewById(R.id.edit_cloud_directory_attributes);
        // The lock state is checked again at click time. The dialog opens only for a known contact
        // whose protectedInfo is not locked, even if the button is still visible.
        editCloudDirectoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logInfo("mEditCloudDirButton Clicked", ViewProfileActivity.class);
                Contact2 user = Alaska.getMainModel().getContact(userUri);
                if(user.exists == TriState.YES &&
                        !PassphraseUtil.isLocked(user.protectedInfo)) {
                    showInfoDialog();
                }
            }
        });

        feedsList.setOnTouchListener(touchListener);
        feedsList.setFocusable(false);
        feedsList.setAdapter(adapter);
        // This listener controls the toolbar subtitle. onDestroy removes it from the same
        // observer, and the two calls must stay paired.
        scrollView.getViewTreeObserver()
                .addOnScrollChangedListener(scrollChangedListener);
    }

    /**
     * Entering edit mode shows the clear button and the underline, keeps the left, right and
     * bottom padding but sets the top to 0, loads the current personal message into the input with
     * the cursor at its end, and opens the keyboard panel.
     */
    private void setEditMode(boolean editable) {
        if (editable) {
            clearStatusButton.setVisibility(View.VISIBLE);
            int defaultMargin = statusView.getPaddingRight();
            int defaultPaddingLeft = statusView.getPaddingLeft();
            int defaultPaddingBottom = statusView.getPaddingBottom();
            statusView.setBackgroundResource(R.drawable.profile_personal_status_underline);
            statusView.setPadding(defaultPaddingLeft, 0, defaultMargin, defaultPaddingBottom);
            String personalMessage = Alaska.getMainModel().getMyUser().personalMessage;
            EditText eTxt = statusBar.getMessageInput();
            if (eTxt != null) {
                String msg = TextUtils.isEmpty(personalMessage) ? ""
                        : personalMessage;
                eTxt.setText(msg);
                eTxt.setSelection(eTxt.getText().length());
                eTxt.requestFocus();
                statusBar.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
            }
        } else {
            String personalMessage = Alaska.getMainModel().getMyUser().personalMessage;

            // INVISIBLE keeps the clear button's space in the layout, so the status row does not
            // shift when editing starts.
            clearStatusButton.setVisibility(View.INVISIBLE);
            statusView.setBackgroundResource(0);
            EditText eTxt = statusBar.getMessageInput();
            // The input is cleared only when it still equals the saved message. If the saved
            // message is "Hi", an input of "Hi" is cleared, but an unsent "Hi there" is kept.
            if (TextUtils.equals(personalMessage, eTxt.getText())) {
                eTxt.setText("");
            }
            eTxt.clearFocus();
        }
    }

    @Override
    protected void onDestroy() {
        // The scroll listener is removed before super.onDestroy, while scrollView is still in use.
        // The info dialog is then dismissed only if it is still added.
        scrollView.getViewTreeObserver()
                .removeOnScrollChangedListener(scrollChangedListener);
        super.onDestroy();

        if(optionalDialog.isPresent() && optionalDialog.get().isAdded()) {
            optionalDialog.get().dismiss();
            optionalDialog = com.google.common.base.Optional.absent();
        }
    }

    /**
     * Fills the directory section for another user from cloudDirectoryInfo. It does nothing on
     * your own profile. It is called only right after cloudDirectoryInfo is assigned from the
     * feed, or after cloudDirectoryInfo.isPresent() returned true. Blank attributes or email hide their
     * rows.
     */
    private void showCloudDirectoryInfo() {
        if(!isSelf) {
            JSONObject info = cloudDirectoryInfo.get();

            String cloudDirectoryInfo = PassphraseUtil.getName(info);
            cloudDirectoryName.setText(cloudDirectoryInfo.trim());

            String attributes = PassphraseUtil.getAttributes(info);
            if (StringUtils.isBlank(attributes)) {
                cloudDirectoryUserInfo.setVisibility(View.GONE);
            } else {
                cloudDirectoryUserInfo.setText(attributes);
                cloudDirectoryUserInfo.setVisibility(View.VISIBLE);
            }

            String email = PassphraseUtil.getEmail(info);
            if (StringUtils.isBlank(email)) {
                cloudDirectoryUserEmail.setVisibility(View.GONE);
            } else {
                cloudDirectoryUserEmail.setText(email);
                cloudDirectoryUserEmail.setVisibility(View.VISIBLE);
            }

            // Unlike your own profile, another user's section never shows the attributes prompt
            // message.
            cloudDirectoryAttributesMessage.setVisibility(View.GONE);
            cloudDirectoryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds at most one info dialog. It is set before the dialog is shown and cleared both by the
     * dialog's dismiss listener and in onDestroy.
     */
    private com.google.common.base.Optional<OptionsDialog> optionalDialog = com.google.common.base.Optional.absent();

    private void showInfoDialog() {
        // A second call while a dialog is held does nothing. The dismiss listener dismisses the
        // dialog and empties the holder so that a later call can show a new one.
        if(!optionalDialog.isPresent()) {
            OptionsDialog dialog = OptionsDialog.newInstance();
            dialog.dismissListener = new OptionsDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    if(optionalDialog.isPresent()) {
                        optionalDialog.get().dismiss();
                        optionalDialog = com.google.common.base.Optional.absent();
                    }
                }
            };

            optionalDialog = com.google.common.base.Optional.of(dialog);
            if(optionalDialog.isPresent() && !isFinishing()) {
                optionalDialog.get().show(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These fields are not rebuilt from the intent after recreation, so they are saved here;
        // cameraFileUri is needed to find a camera result.
        savedInstanceState.putString("user_uri", userUri);
        savedInstanceState.putBoolean("user_is_self", isSelf);
        savedInstanceState.putBoolean("conversation_on_stack", conversationOnStack);
        savedInstanceState.putParcelable("cameraFileUri", cameraFileUri);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and replaces the values that onCreate derived from the intent.
        userUri = savedInstanceState.getString("user_uri");
        isSelf = savedInstanceState.getBoolean("user_is_self");
        conversationOnStack = savedInstanceState.getBoolean("conversation_on_stack", false);
        cameraFileUri = savedInstanceState.getParcelable("cameraFileUri");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(isSelf) {
            getMenuInflater().inflate(R.menu.menu_view_profile_self, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_view_profile, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // menu_policies may be missing from the inflated menu, so the item is looked up and
        // null-checked before its visibility is set from policiesVisible.
        MenuItem item = menu.findItem(R.id.menu_policies);
        if(item != null) {
            item.setVisible(policiesVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            // On another user's profile, chat either returns to the conversation underneath or
            // opens a new one. On your own profile it does nothing but still counts as handled.
            case R.id.menu_start_chat:

                // If the user is not self then navigate back to
                // conversationscreen or start a conversation
                if (!isSelf) {
                    if (conversationOnStack) {
                        finish();
                    } else {
                        ContactNavigator.openChat(ViewProfileActivity.this, userUri);
                    }
                }

                break;

            case R.id.menu_scan:
                // Request code 1000 is handled in onActivityResult by InviteHelper.
                InviteHelper.startScan(ViewProfileActivity.this, 1000, userUri);
                break;

            case R.id.menu_policies:
                startActivity(new Intent(this, ProtectedPolicyActivity.class));
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The monitors are started on every resume and stopped in onPause, so the views are not
        // updated while the activity is paused. Leaving edit mode here also drops an editor state
        // left open before the pause.
        profileUpdateMonitor.start();
        pinMonitor.start();
        setEditMode(false);
    }

    @Override
    public void onPause() {
        profileUpdateMonitor.stop();
        pinMonitor.stop();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Request 101 covers the camera and may fall back to
        // cameraFileUri when data carries no image; 102 reads the image only from data; 1000 goes
        // to InviteHelper; any other code is logged.
        if(resultCode == RESULT_OK) {
            Uri uri;
            switch(requestCode) {
                case 101:
                    uri = UiUtils.getImageUri(data, cameraFileUri);
                    handleImageUri(uri);
                    break;
                case 102:
                    uri = UiUtils.getImageUri(data);
                    handleImageUri(uri);
                    break;
                case PIN_SHARE_REQ_CODE:
                    if(statusBar != null) {
                        // After a successful image share, the status text that went with it is
                        // removed from the input.
                        String statusMessageText = statusBar.getMessageInput().getText().toString();
                        if(!TextUtils.isEmpty(statusMessageText)) {
                            statusBar.getMessageInput().setText("");
                        }
                    }

                    break;
                case 1000:
                    InviteHelper.getInstance(getApplicationContext()).handle(data, this);
                    break;
                default:
                    AppLogger.logInfo("cannot handle the request code %d", requestCode, getClass());
                    break;
            }
        }
    }

    /**
     * A null uri is ignored. Otherwise the current status input text is passed with the image to
     * startImageShare under PIN_SHARE_REQ_CODE.
     */
    private void handleImageUri(Uri imageUri) {
        if (imageUri != null) {
            String statusMessageText = "";
            if(statusBar != null) {
                statusMessageText = statusBar.getMessageInput().getText().toString();
            }
            UiUtils.startImageShare(this, imageUri, PIN_SHARE_REQ_CODE, statusMessageText);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logDebug("ViewProfileActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays, which Android returns when a permission request is interrupted, are only
        // logged.
        if(permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logInfo("empty permissions and/or grantResults");
        } else if (requestCode == 23 || requestCode == 29) {
            if(PermissionUtils.allGranted(grantResults)) {
                cameraFileUri = UiUtils.capturePhoto(this, 101);
            } else if (requestCode == 23) {
                PermissionUtils.showDeniedDialog(this, "android.permission.CAMERA", R.string.rationale_camera_denied);
            } else {
                PermissionUtils.showDeniedDialog(this, "android.permission.WRITE_EXTERNAL_STORAGE",
                        R.string.rationale_write_external_storage_denied);
            }
        }
    }

    /**
     * Opens the profile for userUri and marks a conversation as being underneath, so the
     * start-chat item returns to it. No FLAG_ACTIVITY_NEW_TASK is added, so the context should be
     * an Activity.
     */
    public static void start(Context context, String userUri) {
        final Intent i = new Intent(context, ViewProfileActivity.class);
        i.putExtra("user_uri", userUri);
        i.putExtra("conversation_on_stack", true);

        context.startActivity(i);
    }
}
