/*
 * Shows a group chat's profile screen: its subject, a horizontal strip of shared pictures, up to
 * five verified participants, mute controls, and menu actions to invite contacts or scan a subject
 * code. onCreate reads the conversation uri from the launching intent, builds the image loader and
 * the loaders for the conversation, pictures and members, and wires the views. onResume starts
 * three tasks that read those loaders and fill the views, onPause stops them, and onDestroy
 * disposes the loaders. The menu and result handlers send invite and subject-change requests
 * through the injected data store, using request codes 1 and 1000.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember;
import com.welbetia.model.GroupMembersQuery;
import com.welbetia.model.KeyExchangeRecord;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.JsonConverter;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.invite.InviteHelper;
import com.welbetia.models.PictureItem;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.ConditionalTask;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.ParticipantUtils;
import com.welbetia.gallery.ui.spacing.SpacingItemDecoration;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.views.SettingCompoundButton;
import com.welbetia.util.ContactNavigator;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.image.ThumbnailCache;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields that onCreate fills, the tasks update and onDestroy clears, so code
 * added after onDestroy must tolerate the nulled loaders.
 */
public final class ViewMpcProfileActivity extends BaseActivity {

    /**
     * Created in onCreate with the disk cache and fade-in turned off, then released and set to
     * null in onDestroy.
     */
    ImageLoader imageLoader;

    /**
     * Edge length in pixels of each square picture tile, derived from the screen width in
     * onCreate.
     */
    int pictureSize;

    /**
     * Each index matches the same position in the mute options list shown by the dialog, so
     * choosing the third item (index 2) mutes for 3 hours.
     */
    private static final int[] MUTE_DURATIONS_HOURS = {1, 2, 3, 8};

    /**
     * Required: onCreate throws if the launching intent carries no value or an empty one under
     * "MPCUri".
     */
    String mpcUri;

    /**
     * Yields the Conversation for mpcUri; onDestroy sets it to null, which onActivityResult checks
     * before using it.
     */
    Loader<Conversation> mpcLoader;

    /**
     * Filled by getComponent3().inject(this) in onCreate, so it cannot be used before that call.
     */
    @Inject
    DataStore mpcService;

    private String cachedName;
    private LinearLayout participantsContainer;
    private View viewMoreButton;
    private TextView participantsNum;
    private TextView chatIconText;
    private InlineImageTextView descriptionView;
    private SettingCompoundButton muteSwitch;
    private CompoundButton.OnCheckedChangeListener muteListener;
    /**
     * Mirrors PassphraseUtil.isLocked for the loaded conversation and decides whether the
     * scan_subject menu item is shown.
     */
    private boolean subjectScanEnabled = false;
    /**
     * Copied from the loaded conversation by MpcInfoTask and read by the invite menu action and
     * the participant row clicks.
     */
    private boolean canInvite;
    private View scrollView;
    private InlineImageTextView toolbarTitle;
    private MpcInfoTask infoTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls, and injection must come before
        // mpcService is used below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpc_profile);
        getComponent3().inject(this);

        // The screen size is read only to compute pictureSize.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        scrollView = findViewById(R.id.scrollView);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // The toolbar's own title is blanked so the custom toolbarTitle added below stands in for
        // it.
        setToolbarTitle(toolbar, "");
        toolbarTitle = new InlineImageTextView(this);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        toolbarTitle.setLayoutParams(layoutParams);
        getResources().getColor(R.color.white);
        // getDimension returns pixels, so the size is applied in PX units to avoid scaling it
        // twice.
        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontSizeMedium));
        toolbarTitle.setSingleLine();
        // Hidden at first; scrollListener shows it once the description scrolls out of view.
        toolbarTitle.setVisibility(View.GONE);
        toolbar.addView(toolbarTitle);



        UiLogger.logLifecycle("onCreateView", MpcDetailsActivity.class);
        // The MPC uri comes from the launching intent
        final Intent intent = getIntent();
        // The details screen opened by the view-more button receives the uri under this same key.
        mpcUri = intent.getStringExtra("MPCUri");
        if (mpcUri == null || mpcUri.isEmpty()) {
            throw new IllegalStateException("MpcDetailsActivity invoked without MPC uri");
        }

        // Assigned before the adapter is built, because the adapter reads this field for its count
        // and items.
        pictures = mpcService.getPictures(mpcUri);

        final ThumbnailCache.ImageLoaderConfig imageConfig = new ThumbnailCache.ImageLoaderConfig();
        // The fetcher's numeric argument is 604,800, the number of seconds in one week.
        final HttpFetcher fetcher = new HttpFetcher(this, this, true, 60 * 60 * 24 * 7, HttpFetcher.Priority.MEDIUM);
        // Limits the in-memory thumbnail cache to a tenth of the available share.
        imageConfig.setMemoryFraction(0.1f);
        imageLoader = new ImageLoader(this, 200);
        imageLoader.diskCacheEnabled = false;
        imageLoader.fadeInEnabled = false;
        imageLoader.setConfig(imageConfig);
        imageLoader.setFetcher(fetcher);

        // The conversation is fetched from the data store by uri each time the loader computes.
        mpcLoader = new Loader<Conversation>() {

            @Override
            protected Conversation compute() throws TaskException {
                return mpcService.getConversation(mpcUri);
            };
        };

        // The cast applies to the whole difference and the division by 4 is integer division; with
        // a width of 1080 and a margin of 16, (1080 - 64) / 4 = 254 pixels.
        pictureSize = (int) (size.x - Alaska.getInstance().getResources().getDimension(R.dimen.profile_card_view_margin) * 4) / 4;

        // This local RecyclerView hides the field of the same name inside onCreate; the field was
        // already set above.
        RecyclerView pictures = (RecyclerView) findViewById(R.id.mpc_pictures_recylerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pictures.setLayoutManager(layoutManager);
        // Disable cell animations
        pictures.setItemAnimator(null);
        // Spacing is a quarter of a tile and the strip is one and a quarter tiles high; for a tile
        // of 254 that is 63 and 317 pixels.
        pictures.addItemDecoration(new SpacingItemDecoration(pictureSize / 4));
        ViewGroup.LayoutParams params = pictures.getLayoutParams();
        params.height =  pictureSize+pictureSize/4;
        pictures.setLayoutParams(params);
        pictureAdapter = new PictureAdapter(this, pictures);
        pictures.setAdapter(pictureAdapter);

        infoTask = new MpcInfoTask();

        participantsContainer = (LinearLayout) findViewById(R.id.participants_container);
        viewMoreButton = findViewById(R.id.view_more_button);
        // Opens the full member list for the same conversation.
        viewMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ViewMpcProfileActivity.this, MpcDetailsActivity.class);
                UiLogger.logInfo("startMpcDetailsActivity: " + mpcUri);
                intent.putExtra("MPCUri", mpcUri);
                startActivity(intent);
            }
        });
        participantsNum = (TextView) findViewById(R.id.participants_num);
        chatIconText = (TextView) findViewById(R.id.chat_icon_textview);
        descriptionView = (InlineImageTextView) findViewById(R.id.profile_display_description);
        descriptionView.setHint(Html.fromHtml(this.getResources().getString(R.string.enter_chat_subject_hint)));
        View mEditDisplayNameArea = findViewById(R.id.profile_description_edit_button);
        // The edit screen receives the uri under "mpc_uri", not the "MPCUri" key this screen
        // reads.
        mEditDisplayNameArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiLogger.logGestureEvent("mEditDisplayNameArea Clicked", ViewProfileActivity.class);

                Intent navigation = new Intent(ViewMpcProfileActivity.this, EditProfileNameActivity.class);

                navigation.putExtra("mpc_uri", mpcUri);
                startActivity(navigation);
            }
        });
        // The layout may not contain the switch, so every use of it here and in MpcInfoTask is
        // null-checked.
        muteSwitch = (SettingCompoundButton) findViewById(R.id.mute_notifications_view);
        if (muteSwitch != null) {
            // The listener is kept in muteListener so MpcInfoTask can pass it to
            // SettingCompoundButton.setup when it restores the loaded state.
            muteSwitch.setOnCheckedChangeListener(muteListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Turning the switch on asks for a duration; turning it off clears the mute
                    // flag straight away.
                    if (isChecked) {
                        DialogInterface.OnClickListener onDurationSelected = new DialogInterface.OnClickListener() {
                            private int selectedOption = -1;

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An index within the four durations sets a timed mute; any other
                                // index sets the mute flag with no end time.
                                if (which >= 0 && which < MUTE_DURATIONS_HOURS.length) {
                                    selectedOption = which;
                                    long currentTime = System.currentTimeMillis();
                                    // The int hours are multiplied by a long, so the product is
                                    // computed as a long; choosing 2 hours adds 7,200,000 ms to
                                    // the current time.
                                    long mutedUntilTime = currentTime + MUTE_DURATIONS_HOURS[selectedOption] * DateUtils.HOUR_IN_MILLIS;
                                    MessageFormatter.setConversationSetting(mpcUri, mutedUntilTime);
                                } else {
                                    MessageFormatter.setConversationFlag(mpcUri, true);
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(ViewMpcProfileActivity.this, R.style.BBMAppTheme_dialog);
                        builder.setTitle(R.string.mute_notifications);
                        builder.setItems(R.array.mute_notifications_options, onDurationSelected);

                        // Backing out of the dialog turns the switch off again, so it does not
                        // show a mute that was never set.
                        DialogInterface.OnCancelListener dialogCancelled = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                muteSwitch.setChecked(false);
                            }
                        };

                        AlertDialog muteDurationDialog = builder.setOnCancelListener(dialogCancelled).create();
                        muteDurationDialog.show();
                    } else {
                        MessageFormatter.setConversationFlag(mpcUri, false);
                    }
                }
            });
        }
        // Registered here and removed in onDestroy, so the listener is not left attached after the
        // screen is gone.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Each task refreshes its part of the screen from the loaders every time the screen
        // becomes visible.
        pictureTask.start();
        infoTask.start();
        participantsTask.start();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopped here and started again in onResume, so no task keeps updating views while the
        // screen is paused.
        infoTask.stop();
        pictureTask.stop();
        participantsTask.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scroll listener is removed before the loaders and views it touches are cleared.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        if (imageLoader != null) {
            imageLoader.release(this);
            imageLoader = null;
        }

        // Each task is stopped only while it is still active, since onPause normally stops them
        // first.
        if (infoTask.active) {
            infoTask.stop();
        }
        infoTask = null;

        if (pictureTask.active) {
            pictureTask.stop();
        }
        if (participantsTask.active) {
            participantsTask.stop();
        }

        // Both loaders are disposed and set to null; the adapter treats a null pictures loader as
        // an empty list.
        participants.dispose();
        participants = null;

        pictures.dispose();
        pictures = null;

        mpcLoader = null;
    }

    /**
     * Shows the toolbar title only when no part of the description is on screen;
     * getLocalVisibleRect fills the given rect with the description's visible area and returns
     * false when none of it is visible.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            if (scrollView != null && descriptionView != null) {
                Rect scrollBounds = new Rect();
                scrollView.getHitRect(scrollBounds);
                if (descriptionView.getLocalVisibleRect(scrollBounds)) {
                    toolbarTitle.setVisibility(View.GONE);
                }
                else {
                    toolbarTitle.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Shows the picture card with its count and refreshes the strip when there are pictures, and
     * hides the card when there are none.
     */
    private final BackgroundTask pictureTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            final View pictureCardView = findViewById(R.id.mpc_picture_cardview);
            if (pictures.get().size() > 0) {
                TextView nbrTextView = (TextView)findViewById(R.id.mpc_picture_cardview_number_textfield);
                if (nbrTextView != null) {
                    nbrTextView.setText(String.valueOf(pictures.size()));
                }
                if (pictureCardView != null) {
                    pictureCardView.setVisibility(View.VISIBLE);
                }
                pictureAdapter.notifyDataSetChanged();
            } else if ( pictureCardView != null) {
                pictureCardView.setVisibility(View.GONE);
            }
        }
    };

    private CachedLoader<PictureItem> pictures;
    private PictureAdapter pictureAdapter;

    /**
     * Rebuilds the participant rows from the sorted member list, then shows the total member count
     * and decides whether the view-more button appears.
     */
    private final BackgroundTask participantsTask = new BackgroundTask((byte) 0) {

        @Override
        protected void run() throws TaskException {
            // Old rows are removed first so a refresh in onResume does not add the same members
            // twice.
            participantsContainer.removeAllViews();

            int viewCount = 0;
            for (GroupMember member : participants.get()) {
                final Contact2 participant = mpcService.getContact(member.contactUri);
                // A member whose contact is not verified is skipped; the verified members of the
                // sorted list are shown, at most five rows.
                if (!participant.verified) {
                    continue;
                }

                // Each row is built later on the container's message queue; rows are added in the
                // order they are posted, which keeps the sorted order.
                participantsContainer.post(new ParticipantViewTask(participant, member));
                viewCount++;
                if (viewCount == 5) {
                    break;
                }
            }

            // The count covers every listed member, verified or not, so it can exceed the number
            // of rows shown.
            String num = String.valueOf(participants.size());
            participantsNum.setText(num);
            // The button depends on the total count, not on the rows shown: with 7 members of whom
            // only 3 are verified, 3 rows appear and the button is still visible.
            viewMoreButton.setVisibility(participants.size() > 5 ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Loads the conversation's members, drops those who have left, sorts the rest by display name,
     * and updates the header row and the active-member count as a side effect.
     */
    private CachedLoader<GroupMember> participants = new CachedLoader<GroupMember>() {

        private GroupMembersQuery query = new GroupMembersQuery();

        // Orders members by contact display name, ignoring case; each comparison looks up both
        // contacts in the data store.
        private Comparator<GroupMember> nameComparator = new Comparator<GroupMember>() {

            @Override
            public int compare(GroupMember me1, GroupMember me2) {
                Contact2 contact1 = mpcService.getContact(me1.contactUri);
                Contact2 contact2 = mpcService.getContact(me2.contactUri);

                String displayName1 = MessageFormatter.displayName(contact1);
                String displayName2 = MessageFormatter.displayName(contact2);

                return displayName1.compareToIgnoreCase(displayName2);
            }
        };

        @Override
        protected List<GroupMember> compute() throws TaskException {
            List<GroupMember> participants = new ArrayList<GroupMember>();
            final QueryResult result = mpcService.getGroupMembers(query.forConversation(mpcUri));
            // On a null or failed query the list stays empty and neither the header row nor the
            // active count is touched.
            if (result != null && !result.isError()) {
                int activeParticipants = 0;
                for (GroupMember member : (List<GroupMember>) result.get()) {
                    // Active falls through into the adding cases, so it is both counted and added;
                    // for 3 Active, 1 Restricted and 2 Left members the list holds 4 and the
                    // active count is 3.
                    switch (member.state) {
                    case Active:
                        activeParticipants++;
                    case Restricted:
                    case KeyExchange:
                        participants.add(member);
                        break;

                    case Left:
                        break;
                    }
                }

                // The member header row is hidden when no member remains after the filtering.
                View participantsHeaderRow = findViewById(R.id.participants_layout);
                boolean emptyList = participants.size() <= 0;
                if (participantsHeaderRow != null) {
                    participantsHeaderRow.setVisibility(emptyList ? View.GONE : View.VISIBLE);
                }
                if (!emptyList) {
                    // The chat icon shows only the active members, not the Restricted or
                    // KeyExchange ones also in the list.
                    Collections.sort(participants, nameComparator);
                    if (chatIconText != null) {
                        chatIconText.setText(String.valueOf(activeParticipants));
                    }
                }
            }

            return participants;
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false for a missing menu keeps the menu from being shown.
        if (menu == null) {
            return false;
        }

        // The scan item is visible only while subjectScanEnabled is true, which MpcInfoTask keeps
        // in step with the lock state.
        MenuItem scanCodeItem = menu.findItem(R.id.scan_subject);
        setItemVisible(scanCodeItem, subjectScanEnabled);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mpc_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }

        switch (item.getItemId()) {
        // Does nothing until the conversation has loaded; the action is still reported as handled.
        case R.id.bbm_invitemore: {
            UiLogger.logGestureEvent("InviteMore onItemClick", MpcDetailsActivity.class);
            final Intent intent = new Intent(this, SelectContactActivity.class);

            if (mpcLoader.get() != null) {
                // When the user may invite but the chat is locked and invites are allowed, the
                // locked dialog is shown instead of the picker.
                if (canInvite && PassphraseUtil.isLocked(mpcLoader.get()) && mpcService.isInviteAllowed()) {
                    ParticipantUtils.showMpcLockedDialog(this, mpcUri);
                } else {
                    // Current members are passed to the picker as already selected.
                    ParticipantUtils.putSelectedContacts(intent, participants.get());
                    intent.putExtra("com.welbetia.showifbusy", true);

                    // Protected chats make the picker list protected contacts and show an extra
                    // message.
                    if (PassphraseUtil.isProtected(mpcLoader.get())) {
                        intent.putExtra("com.welbetia.showifprotected", true);
                        intent.putExtra("com.welbetia.showprotectedcontacts", 3);
                        intent.putExtra("com.welbetia.additionalmessage", getString(R.string.protected_mpc_invite_picker_message));
                    }

                    intent.putExtra("com.welbetia.showStartChatFromPin", false);
                    // Request code 1 routes the chosen contacts to the invite branch of
                    // onActivityResult.
                    startActivityForResult(intent, 1);
                }
            }
            return true;
        }
        // Opens the barcode screen with the current subject, or an empty string if the
        // conversation is not loaded; the result returns under request code 1000.
        case R.id.scan_subject:
            UiLogger.logGestureEvent("ShowSubjectBarcode onItemClick", MpcDetailsActivity.class);
            final Intent intent = new Intent(this, TeamChatBarcodeActivity.class);

            intent.setAction("com.google.zxing.client.android.SCAN");

            intent.putExtra("com.welbetia.ui.activities.DisplayCode128BarcodeActivity.BARCODE_CONTENTS",
                    mpcLoader != null && mpcLoader.get() != null ? mpcLoader.get().subject : "");

            startActivityForResult(intent, 1000);
            // This case breaks rather than returning, so the base class also receives the item.
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (data == null || mpcLoader == null) {
            // nothing to handle without result data or a conversation loader
            return;
        }

        switch (requestCode) {
        case 1:
            final ArrayList<String> selectedContactsUris = data.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
            final ArrayList<String> selectedContactsPins = data.getStringArrayListExtra("com.welbetia.selectedcontactspins");

            // Either list may be missing from the result; a missing list counts as zero, and an
            // invite is sent only if at least one contact was picked.
            final int uriCount = selectedContactsUris == null ? 0 : selectedContactsUris.size();
            final int pinCount = selectedContactsPins == null ? 0 : selectedContactsPins.size();
            final int totalCount = uriCount + pinCount;
            if (totalCount > 0) {
                // Pins and uris are merged into one list of JSON objects for a single invite
                // request.
                final List<JSONObject> list = JsonConverter.toJsonList(selectedContactsPins, selectedContactsUris);
                // Built against the uri of the loaded conversation, so the loader must still hold
                // it when the result arrives.
                final com.welbetia.model.protocol.outgoing.MpcInviteRequest mpcInviteRequest = DataStore.AppRequestFactory.createMpcInviteRequest(mpcLoader.get().uri, list);
                mpcService.send(mpcInviteRequest);
            }
            break;
        case 1000:
            // Only a successful scan with non-blank text that differs from the shown subject
            // triggers an update.
            if (resultCode == Activity.RESULT_OK) {
                final String contents = data.getStringExtra("SCAN_RESULT");
                if (!StringUtils.isBlank(contents) && !descriptionView.getText().equals(contents)) {
                    List<JSONObject> listOfSubjectsToUpdate = new LinkedList<JSONObject>();
                    JSONObject conversationUpdateRequest = new JSONObject();
                    try {
                        conversationUpdateRequest.put("conversationUri", mpcUri);
                        conversationUpdateRequest.put("subject", contents);
                        listOfSubjectsToUpdate.add(conversationUpdateRequest);
                        // The subject change is sent as a one-entry list change of type
                        // "conversation".
                        mpcService.send(DataStore.AppRequestFactory.listChange(listOfSubjectsToUpdate, "conversation"));
                    } catch (JSONException e) {
                        // A JSON error is logged and no request is sent, but the new subject is
                        // still shown below.
                        UiLogger.logError(e);
                    }
                    // The description is updated at once, without waiting for the conversation to
                    // reload.
                    descriptionView.setText(contents);
                }
            }
            break;
        }
    }

    /**
     * Copies the loaded conversation's name, invite right, lock state, subject and mute state into
     * the screen's fields and views.
     */
    private final class MpcInfoTask extends BackgroundTask {

        private MpcInfoTask() {
            super((byte) 0);
        }

        @Override
        protected void run() throws TaskException {
            if (mpcLoader.get() != null) {

                Conversation mpc = mpcLoader.get();
                final String name = mpc.name;
                if (ParticipantUtils.isNameChanged(cachedName, name)) {
                    cachedName = name;
                }

                canInvite = mpc.canInvite;

                // The menu is rebuilt so onPrepareOptionsMenu can show or hide the scan item for
                // the new lock state.
                if (subjectScanEnabled != PassphraseUtil.isLocked(mpc)) {
                    subjectScanEnabled = PassphraseUtil.isLocked(mpc);
                    invalidateOptionsMenu();
                }

                invalidateOptionsMenu();

                if (descriptionView != null) {
                    descriptionView.setText(mpc.subject);
                }

                if (toolbarTitle != null) {
                    // An empty subject falls back to the generic group chat header.
                    toolbarTitle.setText(TextUtils.isEmpty(mpc.subject) ? Alaska.getInstance().getString(R.string.conversation_mpc_header) : mpc.subject);
                }


                if (muteSwitch != null) {
                    boolean isNotExpired = MessageFormatter.isNotExpired(mpc);
                    // Sets the loaded state without telling the checked-change listener set in
                    // onCreate, which asks for a duration only when the user turns the switch on.
                    SettingCompoundButton.setup(ViewMpcProfileActivity.this, R.id.mute_notifications_view, isNotExpired, muteListener);

                    // An active mute with a positive end time shows that clock time; an active
                    // mute without one shows the forever text; otherwise the notifications-enabled
                    // text is shown.
                    if (isNotExpired) {
                        if (mpc.muteUntil > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(mpc.muteUntil);
                            // The time is formatted with the device's 12- or 24-hour setting.
                            DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(ViewMpcProfileActivity.this);
                            String time = dateFormat.format(calendar.getTime());
                            muteSwitch.setSummary(Alaska.getInstance().getString(R.string.mute_notifications_time_subtext, time));
                        } else {
                            muteSwitch.setSummary(R.string.mute_notifications_forever_subtext);
                        }
                    } else {
                        muteSwitch.setSummary(R.string.mute_notifications_enabled_subtext);
                    }
                }
            }
        }
    }

    /**
     * Serves picture tiles straight from the pictures loader, so its count and items follow
     * whatever the loader currently holds.
     */
    final class PictureAdapter extends BaseListAdapter {

        public PictureAdapter(Context context, RecyclerView recyclerView) {
            super(context, recyclerView);
        }

        /**
         * Returns null once onDestroy has cleared the loader.
         */
        private PictureItem getPicture(int position) {
            return pictures != null ? pictures.get().get(position) : null;
        }

        @Override
        public Object getItem(int position) {
            return getPicture(position);
        }

        @Override
        public long getItemId(int position) {
            PictureItem pictureItem = getPicture(position);
            // The id is the item's hash code, or 0 when there is no item.
            return pictureItem != null ? pictureItem.hashCode() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            // Reports no items after the loader is cleared, so the strip shows nothing.
            return pictures != null ? pictures.get().size() : 0;
        }

        @Override
        public BindableItem<PictureItem> createItem(int viewType) {
            return new BindableItem<PictureItem>() {
                private ImageView imageView;

                @Override
                public void bind(final PictureItem picture, final int position) throws TaskException {
                    if (imageView != null) {
                        // Animated GIFs load from the full URL and other images from the thumbnail
                        // URL.
                        String imageUrl = ImageUtil.isAnimatedGif(picture.media.fullUrl)
                                ? picture.media.fullUrl: picture.media.thumbUrl;
                        // A tile with no usable URL gets neither an image nor a click handler.
                        if (imageUrl != null && !imageUrl.isEmpty()) {
                            imageLoader.loadImage(Uri.encode(imageUrl), imageView);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The task returns false while the conversation is not loaded
                                    // or its picture state is MAYBE, and true once the viewer has
                                    // been started.
                                    TaskRunner.run(new ConditionalTask() {
                                        @Override
                                        public boolean run() throws TaskException {
                                            final Conversation mpc = mpcLoader.get();

                                            if ((mpc == null) || (mpc.pictureState == TriState.MAYBE)) {
                                                return false;
                                            }

                                            final Intent intent = new Intent(context, ConversationPictureViewerActivity.class);
                                            intent.putExtra("pictureKey", picture.key.getPrimaryKey());
                                            intent.putExtra("groupUri", mpcUri);
                                            // Sharing in the viewer follows the conversation's
                                            // passphrase settings.
                                            intent.putExtra("disableShare", PassphraseUtil.isShareDisabled(mpc));
                                            context.startActivity(intent);
                                            return true;
                                        }
                                    });
                                }
                            });
                        }
                    }
                }

                @Override
                public View createView(LayoutInflater inflater, ViewGroup parent) {
                    // Each tile is a square of pictureSize, cropped to fill it.
                    imageView = new ObservingImageView(parent.getContext());
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(pictureSize, pictureSize));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    return imageView;
                }

                @Override
                public void recycle() {
                    // Clears the image and click handler so a recycled tile does not show or open
                    // its previous picture.
                    imageView.setImageDrawable(null);
                    // Clearing the handler keeps a recycled tile from opening its previous
                    // picture.
                    imageView.setOnClickListener(null);
                }
            };
        }
    }
    /**
     * Builds and appends one participant row on the container's message queue, showing status,
     * retry and add-contact controls according to the member's state.
     */
    private final class ParticipantViewTask implements Runnable {

        private Contact2 contact;
        private GroupMember member;

        public ParticipantViewTask(Contact2 contact, GroupMember member) {
            this.contact = contact;
            this.member = member;
        }

        @Override
        public void run() {
            // A missing contact or member posts no row.
            if (contact == null || member == null) {
                return;
            }

            View participant = getLayoutInflater().inflate(R.layout.list_item_mpc_participant, participantsContainer, false);

            AvatarView photo = (AvatarView)participant.findViewById(R.id.member_photo);
            TextView username = (TextView)participant.findViewById(R.id.member_username);
            TextView status = (TextView)participant.findViewById(R.id.member_status);
            ImageView addContactButton = (ImageView)participant.findViewById(R.id.add_as_contact);
            ImageView retryButton = (ImageView)participant.findViewById(R.id.retry_key_exchange);
            int actionType = ParticipantUtils.getActionType(contact);

            photo.setContent(contact);
            username.setText(MessageFormatter.displayName(contact));

            boolean retryNeeded = false;
            KeyExchangeRecord record = ParticipantUtils.getKeyRecord(member);
            // Only members in key exchange or restricted show a status line.
            if (member.state == GroupMember.ParticipantState.KeyExchange || member.state == GroupMember.ParticipantState.Restricted) {
                status.setText(ParticipantUtils.getStatusText(member, record));
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }

            // A retry button appears only for a key exchange whose record is stale.
            if (member.state == GroupMember.ParticipantState.KeyExchange && ParticipantUtils.isKeyExchangeStale(record)) {
                retryNeeded = true;
                retryButton.setVisibility(View.VISIBLE);
            } else {
                retryButton.setVisibility(View.GONE);
            }

            // The add-contact button is hidden whenever the retry button is shown, so a row never
            // shows both.
            addContactButton.setVisibility(!retryNeeded && actionType == ParticipantUtils.ParticipantActionType.ADD_CONTACT ? View.VISIBLE : View.GONE);

            participant.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A click on a member in key exchange who may be invited retries the exchange;
                    // any other click acts on the action type, which is read again at click time.
                    if (member.state == GroupMember.ParticipantState.KeyExchange && ParticipantUtils.canInviteParticipant(member, canInvite)) {
                        ParticipantUtils.retryKeyExchange(contact, mpcUri);
                    } else {
                        switch (ParticipantUtils.getActionType(contact)) {
                        case ParticipantUtils.ParticipantActionType.INVITE: {
                            InviteHelper.inviteContact(ViewMpcProfileActivity.this, contact);
                            break;
                        }
                        case ParticipantUtils.ParticipantActionType.VIEW_CONTACT: {
                            ContactNavigator.openProfile(ViewMpcProfileActivity.this, contact.pin);
                            break;
                        }
                        case ParticipantUtils.ParticipantActionType.ADD_CONTACT: {
                            InviteHelper.inviteByTag(ViewMpcProfileActivity.this, MessageFormatter.firstTag(contact));
                            break;
                        }
                        default: {
                            // NO OP
                        }
                        }
                    }
                }
            });

            // Rows are appended in posting order, which follows the sorted member list.
            participantsContainer.addView(participant);
        }
    }
}
