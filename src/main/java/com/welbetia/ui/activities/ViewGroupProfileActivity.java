/*
 * Group profile screen. It reads the group URI from the launching intent and shows the group's
 * avatar, name, description, a horizontal strip of group pictures and several cards, with menu
 * actions for invites, barcode, settings, passphrase and name editing. Data comes from loaders for
 * the group, its pictures and its member count; two BackgroundTasks started in onResume and
 * stopped in onPause push that data into the views. A scroll listener moves the name and
 * description into the toolbar once the description scrolls away, and onPrepareOptionsMenu adapts
 * the menu to that state. onActivityResult handles invite results and icon choices.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.toolbar.InlineImageTextViewToolbar;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.calendar.ContactStore;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.invite.InviteHelper;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.gallery.ui.spacing.SpacingItemDecoration;
import com.welbetia.ui.InviteDialogs;
import com.welbetia.ui.groupmembers.GroupMember;
import com.welbetia.ui.groupmembers.GroupMemberAction;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.views.GroupEventCardView;
import com.welbetia.ui.views.GroupListCardView;
import com.welbetia.ui.views.GroupParticipantCardView;
import com.welbetia.ui.views.GroupTopicCardView;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.image.ThumbnailCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViewGroupProfileActivity extends GroupUriActivity implements GroupParticipantCardView.ParticipantListener {

    /**
     * Group URI read from the intent's groupUri extra in onCreate. The loaders and cards use it,
     * while several handlers below use groupUri instead.
     */
    private String mpcUri;
    private View scrollView;
    private GroupPicturesAdapter pictureAdapter;
    private AvatarView avatarView;
    private InlineImageTextViewToolbar toolbar;
    private InlineImageTextView displayNameView;
    private InlineImageTextView descriptionView;
    private GroupMemberAction shareDialog;
    /**
     * Last passphrase state pushed into the UI by ProfileUpdateTask. It decides whether the
     * passphrase menu item is visible.
     */
    private boolean hasPassphrase;
    /**
     * Member limit read from the model on each ProfileUpdateTask run. It is 0 until that first
     * run, so no member count is below it and both the barcode invite and the invite-result extras
     * are refused until then.
     */
    private int maxMembers;
    /**
     * Edge length in pixels of each square picture tile, computed in onCreate from the screen
     * width. It is package-private so PictureViewHolder can size its views.
     */
    int pictureSize;
    /**
     * Yields the group for mpcUri. The scroll listener, menu code, ProfileUpdateTask and
     * PictureCommentsCallback read it, and onDestroy sets it to null.
     */
    Loader<Group> groupLoader;
    ImageLoader imageFetcher;
    private ProfileUpdateTask profileUpdateTask;
    private View editNameIcon;
    /**
     * Loads the group's pictures as GroupConversation items. The result is never null: a pending,
     * null or empty query result becomes an empty list, and any other result is sorted newest
     * first.
     */
    private CachedLoader<GroupConversation> participantsLoader = new CachedLoader<GroupConversation>() {
        @Override
        protected final List<GroupConversation> compute() throws TaskException {
            Alaska.getAppModels();
            QueryResult value = Alaska.getBbidModel().getGroupPictures(mpcUri);

            List<GroupConversation> conversations;

            // A pending query yields an empty list instead of waiting, so the strip shows no
            // pictures for that load.
            if (value.isPending())
                conversations = new ArrayList<GroupConversation>();
            else {
                conversations = (List<GroupConversation>) value.get();

                if (conversations != null && !conversations.isEmpty())
                    // Newest first
                    Collections.sort(conversations, new Comparator<GroupConversation>() {
                        public int compare(GroupConversation p1, GroupConversation p2) {
                            // Compares p2 against p1, so larger timestamps sort first. For
                            // example, p1 at 5 and p2 at 9 give signum(4) = 1, which places p1
                            // after p2.
                            return UiUtils.signum(p2.timestamp - p1.timestamp);
                        }
                    });
                else
                    conversations = new ArrayList<GroupConversation>();
            }

            return conversations;
        }
    };
    /**
     * Starts true so the invite item shows before the first profile update; ProfileUpdateTask then
     * sets it to isAdmin or canInvite.
     */
    private boolean inviteEnabled = true;
    /**
     * Swaps header text into the toolbar. When the description view scrolls out of sight, an empty
     * title is filled from the group; when the description comes back, a non-empty title is
     * cleared. Each swap invalidates the menu so onPrepareOptionsMenu can restyle it.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        public final void onScrollChanged() {
            ActionBar actionBar;
            boolean titleIsEmpty;
            boolean descriptionVisible;
            Rect scrollBounds;
            actionBar = getDelegate().getSupportActionBar();

            // Does nothing until the scroll view, the description view and the action bar all
            // exist.
            if (scrollView != null && descriptionView != null && actionBar != null) {
                scrollBounds = new Rect();
                scrollView.getHitRect(scrollBounds);
                titleIsEmpty = TextUtils.isEmpty(toolbar.getTitle());
                // getLocalVisibleRect reports whether any part of the description is on screen.
                descriptionVisible = descriptionView.getLocalVisibleRect(scrollBounds);

                // Each branch acts only when the title is not already in its target state, so
                // repeated scroll events do not keep invalidating the menu.
                if (descriptionVisible && !titleIsEmpty) {
                    toolbar.setTitle("");
                    toolbar.setSubtitle("");
                    invalidateOptionsMenu();
                }

                else if (!descriptionVisible && titleIsEmpty) {
                    toolbar.setTitle(groupLoader.get().name);
                    toolbar.setSubtitle(groupLoader.get().description);
                    invalidateOptionsMenu();
                }
            }
        }
    };

    /**
     * Counts the group's members from the model's member list, or returns 0 when groupUri is
     * empty. The count is compared with maxMembers before an invite.
     */
    private Loader<Integer> memberCountLoader = new Loader<Integer>() {
        @Override
        protected final Integer compute() throws TaskException {
            return !TextUtils.isEmpty(groupUri) ? ((List) Alaska.getBbidModel().getGroupMembers(groupUri).get()).size() : 0;
        }
    };
    /**
     * Refreshes the picture strip. It hides the recycler view when there are no pictures, writes
     * the picture count into the card's number label and tells the adapter to rebind.
     */
    private final BackgroundTask pictureUpdateTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            View recyclerView = findViewById(R.id.group_pictures_recylerview);
            TextView numberTextView = (TextView) findViewById(R.id.mpc_picture_cardview_number_textfield);

            if (recyclerView != null)
                recyclerView.setVisibility(participantsLoader.get().size() > 0 ? View.VISIBLE : View.GONE);

            if (numberTextView != null) {
                numberTextView.setText(String.valueOf(participantsLoader.size()));
            }

            pictureAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Shows one action dialog per tapped member. A dialog that is still showing is dismissed
     * first, so two never stack.
     */
    public final void onParticipantClicked(GroupMember participant) {
        if ((shareDialog != null) && (shareDialog.isShowing)) {
            shareDialog.dismiss();
            shareDialog = null;
        }
        shareDialog = new GroupMemberAction(this, participant);
        shareDialog.show();
    }

    /**
     * Opens the full participant list. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance
     * of that activity forward instead of stacking a new one.
     */
    public final void onShowAllParticipants() {
        if (!TextUtils.isEmpty(groupUri)) {
            Intent intent = new Intent(this, GroupParticipantDetailsActivity.class);
            intent.putExtra("groupUri", groupUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Opens the name editor in GROUP mode for this group. It is reached from the edit menu item
     * and from the edit icon that ProfileUpdateTask shows to admins.
     */
    private void openNameEditor() {
        AppLogger.logGestureEvent("mEditDisplayNameArea Clicked", ViewProfileActivity.class);
        Intent intent = new Intent(this, EditProfileNameActivity.class);
        intent.putExtra("group_uri", groupUri);
        intent.putExtra("group_edit_type", EditProfileNameActivity.EditType.GROUP.toString());
        startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);
        getComponent3().inject(this);

        // The screen width read here is the basis for pictureSize below.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        toolbar = (InlineImageTextViewToolbar) findViewById(R.id.toolbar_inline_image_textview);
        // The title starts empty, which the scroll listener and menu code treat as the state where
        // the header description is still visible.
        setToolbarTitle(toolbar, "");
        scrollView = findViewById(R.id.scrollView);

        AppLogger.logLifecycle("onCreateView", MpcDetailsActivity.class);
        mpcUri = getIntent().getStringExtra("groupUri");

        // The group URI is required; an intent without it makes the activity fail during creation.
        if (mpcUri == null || mpcUri.isEmpty())
            throw new IllegalStateException("ViewGroupProfileActivity invoked without MPC uri");
        ThumbnailCache.ImageLoaderConfig cacheConfig = new ThumbnailCache.ImageLoaderConfig();

        HttpFetcher picPlaceholderFetcher = new HttpFetcher(this, this, true, 604800, HttpFetcher.Priority.MEDIUM);
        cacheConfig.setMemoryFraction(0.1F);
        // A single image loader serves both the picture strip and the participants card below.
        imageFetcher = new ImageLoader(this, 200);
        imageFetcher.fadeInEnabled = false;
        imageFetcher.loadingImageEnabled = false;
        imageFetcher.setConfig(cacheConfig);
        imageFetcher.setFetcher(picPlaceholderFetcher);

        // Loads the group for mpcUri from the model; the loader is built before any view or task
        // that reads it.
        groupLoader = new Loader<Group>() {
            @Override
            protected final Group compute() throws TaskException {
                return Alaska.getBbidModel().getGroup(mpcUri);
            }
        };


        // Four tiles fit across the screen after four margins are removed. For example, a width of
        // 1080 and a margin of 16 give (int)(1080 - 64) / 4 = 254.
        pictureSize = (int) (size.x - 4 * Alaska.getInstance().getResources().getDimension(R.dimen.profile_card_view_margin)) / 4;

        GroupParticipantCardView participantsCardView = (GroupParticipantCardView) findViewById(R.id.participant_card_view);
        if (participantsCardView != null) {
            participantsCardView.setListener(this);
            participantsCardView.setGroupUri(mpcUri);
            participantsCardView.setImageFetcher(imageFetcher);
        }

        View titlebox = findViewById(R.id.group_pictures_card_title);
        if (titlebox != null)
            titlebox.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    Intent intent = new Intent(ViewGroupProfileActivity.this, GroupPictureActivity.class);
                    intent.putExtra("groupUri", groupUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });
        RecyclerView picturesGrid = (RecyclerView) findViewById(R.id.group_pictures_recylerview);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, so the pictures form a single scrolling
        // row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, 0, false);
        if (picturesGrid != null) {
            picturesGrid.setLayoutManager(layoutManager);
            // Without an item animator, notifyDataSetChanged redraws the strip without change
            // animations.
            picturesGrid.setItemAnimator(null);
            // Spacing is a quarter tile, and the grid height adds the same quarter. For example,
            // 254-pixel tiles get 63 pixels of spacing and a 317-pixel strip.
            picturesGrid.addItemDecoration(new SpacingItemDecoration(pictureSize / 4));

            ViewGroup.LayoutParams gridParams = picturesGrid.getLayoutParams();
            gridParams.height = pictureSize + pictureSize / 4;

            picturesGrid.setLayoutParams(gridParams);

            pictureAdapter = new GroupPicturesAdapter(this, picturesGrid);
            picturesGrid.setAdapter(pictureAdapter);
        }

        profileUpdateTask = new ProfileUpdateTask();
        GroupEventCardView eventsCardView = (GroupEventCardView)findViewById(R.id.group_profile_events_card_view);
        if (eventsCardView != null)
            eventsCardView.setGroupUri(mpcUri);
        GroupListCardView listCardView = (GroupListCardView)findViewById(R.id.group_list_card_view);
        if (listCardView != null)
            listCardView.setGroupUri(mpcUri);
        GroupTopicCardView topicCardView = (GroupTopicCardView)findViewById(R.id.group_topics_card_view);
        if (topicCardView != null)
            topicCardView.setGroupUri(mpcUri);
        avatarView = (AvatarView) findViewById(R.id.group_profile_header_avatar);
        // Opens the icon picker with request code 1. Its result codes 200 and 300 are handled in
        // onActivityResult, which matches them by resultCode alone.
        avatarView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                AppLogger.logGestureEvent("mGroupIcon Clicked", ViewGroupProfileActivity.class);
                Intent intent = new Intent(ViewGroupProfileActivity.this, GroupsIconActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        displayNameView = (InlineImageTextView) findViewById(R.id.profile_display_name);
        descriptionView = (InlineImageTextView) findViewById(R.id.profile_display_description);
        // The hint is built from HTML markup in the string resource, so it keeps that formatting
        // when the description is empty.
        descriptionView.setHint(Html.fromHtml(getResources().getString(R.string.groups_no_description_message)));
        editNameIcon = findViewById(R.id.profile_display_name_edit_icon);


    }

    /**
     * The scroll listener and both update tasks are attached here and detached again in onPause.
     */
    @Override
    public final void onResume() {
        super.onResume();
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        pictureUpdateTask.start();
        profileUpdateTask.start();

    }

    @Override
    public final void onPause() {
        super.onPause();
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        profileUpdateTask.stop();
        pictureUpdateTask.stop();
    }

    /**
     * Releases the image loader, stops any task still active, disposes the member-count loader and
     * drops the loader references. Code that runs after this must not rely on groupLoader or
     * participantsLoader.
     */
    public final void onDestroy() {
        super.onDestroy();
        if (imageFetcher != null) {
            imageFetcher.release(this);
            imageFetcher = null;
        }

        if (profileUpdateTask.active) {
            profileUpdateTask.stop();
        }
        profileUpdateTask = null;

        if (pictureUpdateTask.active) {
            pictureUpdateTask.stop();
        }

        if (memberCountLoader != null) {
            memberCountLoader.dispose();
        }
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        scrollListener = null;

        participantsLoader = null;
        groupLoader = null;

    }

    /**
     * showActionBarTitle is true while the toolbar title is empty, that is, while the header
     * description is on screen. In that state the invite item uses ic_invite and may show as an
     * action, and the edit item is hidden. Once the header text is in the toolbar, the invite icon
     * switches, flags 0 keep the item in the overflow, and admins see edit.
     */
    public final boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        if (menu != null) {
            // The passphrase item follows the state that ProfileUpdateTask last recorded.
            setMenuItemVisible(menu.findItem(R.id.group_profile_menu_passphrase), hasPassphrase);
            ActionBar actionBar = getDelegate().getSupportActionBar();
            boolean showActionBarTitle = false;
            if (actionBar != null) {
                showActionBarTitle = TextUtils.isEmpty(toolbar.getTitle());
            }

            MenuItem inviteMenuItem = menu.findItem(R.id.group_profile_menu_invite);
            if (inviteEnabled) {
                setMenuItemVisible(inviteMenuItem, true);
                setMenuItemIcon(inviteMenuItem, showActionBarTitle ? R.drawable.ic_invite : R.drawable.ic_drawer_invite);
                int flags = showActionBarTitle ? MenuItem.SHOW_AS_ACTION_IF_ROOM : 0;
                if (inviteMenuItem != null)
                    inviteMenuItem.setShowAsActionFlags(flags);
            } else
                setMenuItemVisible(inviteMenuItem, false);

            Group group = groupLoader.get();
            // The edit item is shown only for admins, and only after the header has scrolled away.
            setMenuItemVisible(menu.findItem(R.id.group_profile_menu_edit), group != null && group.isAdmin && !showActionBarTitle);

            result = super.onPrepareOptionsMenu(menu);
        }
        return result;
    }

    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_group_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.group_profile_menu_barcode:
                AppLogger.logGestureEvent("Group Profile Barcode Clicked", ViewGroupProfileActivity.class);
                // The barcode invite starts only while membership is below maxMembers. It uses
                // request code 10022, which onActivityResult checks for.
                if (memberCountLoader.get() < maxMembers) {
                    InviteHelper.startInviteForResult(this, 10022, groupUri);
                } else {
                    UiUtils.showToast(this, getString(R.string.group_max_members));
                }
                return true;
            case R.id.group_profile_menu_setting:
                AppLogger.logGestureEvent("Group Profile Setting Clicked", ViewGroupProfileActivity.class);
                ChatLogUtils.openGroupSettings(this, groupUri);
                return true;
            case R.id.group_profile_menu_passphrase:
                AppLogger.logGestureEvent("Group Profile Passphrase Clicked", ViewGroupProfileActivity.class);
                Intent intent = new Intent(this, GroupPassphraseActivity.class);
                intent.putExtra("groupUri", groupUri);
                startActivity(intent);
                return true;
            case R.id.group_profile_menu_invite:
                // The invite dialog receives the current group and member count.
                InviteDialogs.showGroupInvite(this, groupLoader.get(), memberCountLoader.get());
                return true;
            case R.id.group_profile_menu_edit:
                openNameEditor();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int iconPosition;
        String pictureLocation;
        if (data != null) {
            if (resultCode == RESULT_OK && requestCode == 10022) {
                Alaska.getAppModels();
                Group group = Alaska.getBbidModel().getGroup(groupUri);
                // Invite extras are added only when there is room for more members and the user is
                // an admin or may invite. The intent goes to InviteHelper either way.
                if (memberCountLoader.get() < maxMembers && (group.isAdmin || group.canInvite)) {
                    data.putExtra("group_invite", true);
                    data.putExtra("group_uri", groupUri);
                    data.putExtra("group_name", group.name);
                }
                InviteHelper.getInstance(getApplicationContext()).handle(data, this);
                return;
            }
            // Results from GroupsIconActivity: 200 for a preset icon, 300 for a picture
            if (resultCode == 200) {
                // Missing extras default to resource 0 and position 0.
                int iconResourceId = data.getIntExtra("group_icon_resource_id", 0);
                avatarView.setContent(iconResourceId);
                iconPosition = data.getIntExtra("group_icon_position", 0);
                pictureLocation = "";
            } else if (resultCode == 300) {
                pictureLocation = data.getStringExtra("picture_location");
                if (pictureLocation != null) {
                    Log.i("GroupsIconActivity", "Data is =>" + pictureLocation);
                    if (!TextUtils.isEmpty(pictureLocation)) {
                        avatarView.setContent(ImageUtil.decodeImage(pictureLocation));
                    }
                } else {
                    pictureLocation = "";
                }
                iconPosition = 0;
            } else {
                pictureLocation = "";
                iconPosition = 0;
            }
        } else {
            pictureLocation = "";
            iconPosition = 0;
        }
        // The send step runs even when data is null and depends on resultCode alone. 200 sends an
        // icon change with the position, which is 0 without data. 300 or 500 sends a picture
        // change with pictureLocation, which is empty for 500 or when the location is missing.
        try {
            JSONObject iconJson = new JSONObject();
            List<JSONObject> changes = new LinkedList<>();
            if (resultCode == 200) {
                // For example, position 3 becomes the change object {"uri": groupUri, "icon":
                // "3"}, sent as a one-item list of type "group".
                changes.add(iconJson.put("uri", groupUri).put("icon", String.valueOf(iconPosition)));
                Alaska.getAppModels();
                Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.requestListChange(changes, "group"));
            } else if (resultCode == 300 || resultCode == 500) {
                Alaska.getAppModels();
                Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.groupPictureChange(pictureLocation, groupUri).build());
            }
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
    }

    /**
     * Pushes the loaded group into the header views and menu state: avatar, name, description, the
     * admin edit icon, the invite and passphrase flags, the member limit and the toolbar text. It
     * does nothing until groupLoader returns a group.
     */
    private final class ProfileUpdateTask extends BackgroundTask {
        private ProfileUpdateTask() {
            super((byte) 0);
        }

        protected final void run() throws TaskException {
            boolean invalidOptions = false;

            if (groupLoader.get() != null) {
                Group group = groupLoader.get();
                invalidateOptionsMenu();
                avatarView.setContent(group);
                displayNameView.setText(groupLoader != null && groupLoader.get() != null ? groupLoader.get().name : "");
                descriptionView.setText(groupLoader != null && groupLoader.get() != null ? groupLoader.get().description : "");

                boolean admin = group.isAdmin;
                if (editNameIcon != null) {
                    // Only admins get a visible edit icon. Others get INVISIBLE, which keeps the
                    // icon's layout space.
                    if (admin) {
                        editNameIcon.setVisibility(View.VISIBLE);
                        editNameIcon.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                openNameEditor();
                            }
                        });
                    } else {
                        editNameIcon.setVisibility(View.INVISIBLE);
                    }
                }

                boolean invite = group.isAdmin || group.canInvite;
                // Changes to the invite and passphrase flags are gathered in invalidOptions so
                // that a single call at the end refreshes the menu.
                if (inviteEnabled != invite) {
                    inviteEnabled = invite;
                    invalidOptions = true;
                }

                boolean allowInvite = inviteEnabled;
                ViewGroupProfileActivity activity = ViewGroupProfileActivity.this;
                if (group.exists == TriState.YES)
                    if (allowInvite != (group.isAdmin || group.canInvite))
                        activity.invalidateOptionsMenu();

                // Refreshed on every run; the barcode action and invite results compare the member
                // count against it.
                maxMembers = (Integer) Alaska.getBbidModel().getMaxGroupMembers().get();
                boolean passphrase = PassphraseUtil.hasPassphrase(groupLoader.get());
                // The name view's passphrase indicator is updated only when the state changes.
                if (passphrase != hasPassphrase) {
                    PassphraseUtil.updateIndicator(ViewGroupProfileActivity.this, displayNameView);
                    hasPassphrase = passphrase;
                    invalidOptions = true;
                }
                if (invalidOptions) invalidateOptionsMenu();

                // Toolbar text is refreshed only once the scroll listener has moved the header
                // there, meaning a non-empty title. An empty title left by the listener stays
                // empty.
                if ((ViewGroupProfileActivity.this.getDelegate().getSupportActionBar() != null) &&
                        (!TextUtils.isEmpty(toolbar.getTitle()))) {
                    toolbar.setTitle(group.name);
                    toolbar.setSubtitle(group.description);
                }

                // Hide the toolbar subtitle when there is no description
                if (TextUtils.isEmpty(group.description)) {
                    toolbar.subtitleView.setVisibility(View.GONE);
                } else {
                    toolbar.subtitleView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Adapter for the picture strip. It reads items by position from participantsLoader, uses a
     * single view type and gives each item a new PictureViewHolder.
     */
    final class GroupPicturesAdapter extends BaseListAdapter {
        /**
         * Lets PictureViewHolder and PictureCommentsCallback reach the activity's loaders, tile
         * size and image loader.
         */
        final ViewGroupProfileActivity activity = ViewGroupProfileActivity.this;

        public GroupPicturesAdapter(Context context, RecyclerView recyclerView) {
            super(context, recyclerView);
        }

        private GroupConversation getParticipant(int position) {
            // Returns null once onDestroy has cleared participantsLoader.
            return participantsLoader != null ? (GroupConversation) participantsLoader.get().get(position) : null;
        }

        public final BindableItem<GroupConversation> createItem(int viewType) {
            return new PictureViewHolder(this);
        }

        public final long getItemId(int position) {
            GroupConversation participant = getParticipant(position);

            // Item IDs come from the item's hashCode, or are 0 when there is no item.
            return participant != null ? participant.hashCode() : 0L;
        }

        public final int getItemCount() {
            // Returns 0 once participantsLoader has been cleared in onDestroy.
            return participantsLoader != null ? participantsLoader.get().size() : 0;
        }

        public final int getItemViewType(int viewType) {
            return 0;
        }

        public final Object getItem(int position) {
            return getParticipant(position);
        }
    }

    /**
     * Ignores null because Menu.findItem returns null when the menu lacks the item.
     */
    private static void setMenuItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Like setMenuItemVisible, this ignores an item that the menu does not contain.
     */
    private static void setMenuItemIcon(MenuItem item, int iconResId) {
        if (item != null) {
            item.setIcon(iconResId);
        }
    }
}
