/*
 * Shows the pictures of one conversation in a swipeable pager, with a caption, the sender's
 * display name and a position count. The conversation URI and the starting picture key come from
 * the saved state or the intent. From the conversation's picture list, two Loaders derive a
 * position-to-key BiMap and a key-to-picture map. PictureAdapter builds one fragment per key, and
 * the page listener writes the selected key into currentPictureKey. pictureUpdater reads that key
 * between onResume and onPause to refresh the adapter, the toolbar and the lower text views.
 * Share, save and set-as act on the current picture's file path unless the viewer is read-only or
 * sharing is disabled.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.main.bbmds.ConversationPictureViewerToolbar;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.models.ConversationPicture;
import com.welbetia.ui.InlineImageTextView;
import android.support.v4.app.FragmentPagerAdapter;
import com.welbetia.ui.fragments.ConversationPictureViewerFragment;
import com.welbetia.ui.listeners.ChromeToggleListener;
import com.welbetia.ui.transformers.PageTransformer;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;
import com.google.common.base.Optional;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picture viewer for images sent in conversations.
 */
public final class ConversationPictureViewerActivity extends BaseActivity implements ChromeToggleListener {

    private ViewPager viewPager;
    private ProgressBar progressBar;
    private View lowerLayout;
    private InlineImageTextView captionTextView;
    private InlineImageTextView dateAddedTextView;
    ConversationPictureViewerToolbar toolbar;
    private boolean readOnly;

    /**
     * Set once the pager has moved to the starting picture. Until then the pager stays hidden
     * behind the progress bar.
     */
    private boolean hasInitialPosition = false;
    /**
     * Flipped by tapping the caption and kept here, so each updater run applies the user's choice
     * again.
     */
    private boolean captionSingleLine = false;
    /**
     * Tracks whether the action bar and the lower layout are currently shown; toggleChrome flips
     * it.
     */
    private boolean lowerLayoutVisible = true;
    private ConversationPicture currentPicture;
    /**
     * Key of the picture being viewed, shared by the page listener, the updater, the menu actions
     * and the saved state. It starts empty so onCreate can tell whether saved state supplied a
     * key.
     */
    private final ObservableValue<String> currentPictureKey = new ObservableValue<String>("");
    /**
     * Absent until known. onCreate fills it from saved state first and then from the intent, so it
     * is present once onCreate has passed that step.
     */
    private Optional<Boolean> shareDisabled = Optional.absent();
    String groupUri;

    private PictureAdapter pictureAdapter;
    /**
     * Maps each list position to that picture's primary key. Being a BiMap, it also answers
     * key-to-position lookups for getItemPosition and the updater.
     */
    private Loader<BiMap<Integer, String>> pictureKeysResource;
    private CachedLoader<ConversationPicture> conversationPictures;
    private Loader<Map<String, ConversationPicture>> picturesByKey;

    private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            // Records the key of the newly selected page, so the updater, the menu actions and the
            // saved state all follow the page.
            BiMap<Integer, String> pictureKeys = pictureKeysResource.peek();
            currentPictureKey.set(pictureKeys.get(position));
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_picture_viewer);

        // Saved state takes precedence for the URI, the key and the share flag. The intent is
        // consulted only for values that are still empty or absent.
        if (savedInstanceState != null) {
            groupUri = savedInstanceState.getString("groupUri");
            currentPictureKey.set(savedInstanceState.getString("pictureKey"));
            shareDisabled = Optional.of(savedInstanceState.getBoolean("disableShare", Boolean.FALSE));
        }

        final Intent intent = getIntent();
        if (TextUtils.isEmpty(groupUri)) {
            groupUri = intent.getStringExtra("groupUri");
            // checkFailed receives the condition that must hold. When it reports a failure,
            // onCreate stops here and leaves the loaders, views and toolbar unset.
            if (UiUtils.checkFailed(this, !TextUtils.isEmpty(groupUri), "ConversationPictureViewerActivity invoked without conversation uri")) {
                return;
            }
        }

        if (TextUtils.isEmpty(currentPictureKey.get())) {
            if (intent.hasExtra("pictureKey")) {
                currentPictureKey.set(intent.getStringExtra("pictureKey"));
            }
            if (UiUtils.checkFailed(this, !TextUtils.isEmpty(currentPictureKey.get()), "ConversationPictureViewerActivity invoked without initial group picture key")) {
                return;
            }
        }

        if (savedInstanceState != null) {
            // The saved read-only value wins, and the intent extra serves only as its default.
            this.readOnly = savedInstanceState.getBoolean("readOnly", getIntent().getBooleanExtra("readOnly", false));
        } else {
            this.readOnly = getIntent().getBooleanExtra("readOnly", false);
        }

        if (!this.shareDisabled.isPresent()) {
            this.shareDisabled = Optional.of(intent.getBooleanExtra("disableShare", false));
        }
        // Either flag marks the window secure, which blocks screenshots. This matches the item
        // hiding in onPrepareOptionsMenu.
        if (this.shareDisabled.get() || this.readOnly) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        conversationPictures = Alaska.getMainModel().getConversationPictures(groupUri);

        // Built from the same picture list as pictureKeysResource, so keys found there resolve
        // here. If two pictures share a primary key, the later one in the list wins.
        picturesByKey = new Loader<Map<String, ConversationPicture>>() {
            @Override
            protected Map<String, ConversationPicture> compute() throws TaskException {
                Map<String, ConversationPicture> picturesByKey = new HashMap<>();
                List<ConversationPicture> conversationPicturesList = conversationPictures.get();
                if (!conversationPicturesList.isEmpty()) {
                    for (ConversationPicture picture : conversationPicturesList) {
                        picturesByKey.put(picture.details.getPrimaryKey(), picture);
                    }
                }
                return picturesByKey;
            }
        };

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        viewPager = (ViewPager) findViewById(R.id.pager);
        lowerLayout = findViewById(R.id.conversation_picture_viewer_lower_layout);
        dateAddedTextView = (InlineImageTextView) findViewById(R.id.pic_date_added_text);
        captionTextView = (InlineImageTextView) findViewById(R.id.pic_caption_text);

        toolbar = (ConversationPictureViewerToolbar) findViewById(R.id.conversation_picture_viewer_toolbar);
        setToolbarTitle(toolbar, "");
        toolbar.setConversationUri(groupUri);

        // Keys are indexed by list position, so a three-picture list gives {0→k0, 1→k1, 2→k2}.
        // Primary keys must be unique, because HashBiMap.put throws IllegalArgumentException when
        // a value is already bound to another key.
        pictureKeysResource = new Loader<BiMap<Integer, String>>((byte) 0) {
            @Override
            protected BiMap<Integer, String> compute() throws TaskException {
                BiMap<Integer, String> pictureKeys = HashBiMap.create();
                List<ConversationPicture> conversationPicturesList = conversationPictures.get();
                if (conversationPicturesList != null && !conversationPicturesList.isEmpty()) {
                    for (int i = 0; i < conversationPicturesList.size(); i++) {
                        final ConversationPicture picture = conversationPicturesList.get(i);
                        pictureKeys.put(i, picture.details.getPrimaryKey());
                    }
                }
                return pictureKeys;
            }
        };

        // The adapter starts with a copy of the loader's peeked value. pictureUpdater later swaps
        // in a copy of the computed map and notifies the pager.
        pictureAdapter = new PictureAdapter(getSupportFragmentManager(), HashBiMap.create(pictureKeysResource.peek()));

        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.setAdapter(pictureAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The early returns in onCreate leave conversationPictures null, and this check then skips
        // disposing objects that were never created.
        if (conversationPictures == null) {
            return;
        }
        conversationPictures.dispose();
        pictureKeysResource.dispose();
        picturesByKey.dispose();
        // Release the toolbar's views, loaders and updater
        if (toolbar.conversationIcon != null) {
            toolbar.conversationIcon.clear();
            toolbar.conversationIcon.removeAllViewsInLayout();
            toolbar.conversationIcon = null;
        }
        toolbar.conversation.dispose();
        toolbar.conversationPictures.dispose();
        toolbar.avatarRefresher.stop();
        toolbar.removeAllViewsInLayout();
        toolbar = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started here and stopped in onPause, so the updater and the avatar refresher run only
        // while the activity is in the foreground.
        pictureUpdater.start();
        toolbar.avatarRefresher.start();
    }

    @Override
    public void onPause() {
        pictureUpdater.stop();
        toolbar.avatarRefresher.stop();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString("groupUri", groupUri);
        outState.putString("pictureKey", currentPictureKey.get());
        // shareDisabled.get() needs a present value, and that holds once onCreate has run past its
        // share-flag step.
        outState.putBoolean("disableShare", this.shareDisabled.get());

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // This local is true when the items should be shown: sharing is not
        // disabled and the viewer is not read-only. All three items use it.
        boolean showItems = !this.shareDisabled.isPresent() || !this.shareDisabled.get();
        showItems = !readOnly && showItems;
        final MenuItem sharePictureItem = menu.findItem(R.id.picture_share_menu);
        if (sharePictureItem != null) {
            sharePictureItem.setVisible(showItems);
        }
        final MenuItem savePictureItem = menu.findItem(R.id.picture_save_menu);
        if (savePictureItem != null) {
            savePictureItem.setVisible(showItems);
        }
        final MenuItem setAsPictureItem = menu.findItem(R.id.picture_set_as_menu);
        if (setAsPictureItem != null) {
            setAsPictureItem.setVisible(showItems);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_picture_viewer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Until the updater has resolved a picture, currentPicture is null, so every item returns
        // false and the event stays unconsumed.
        if (currentPicture == null || item == null) {
            return false;
        }

        final String path = currentPicture.picture.path;
        if (path == null || path.isEmpty()) {
            return false;
        }

        boolean consumeEvent = false;

        switch (item.getItemId()) {

            case R.id.picture_share_menu: {
                    consumeEvent = true;
                    // TIFF pictures are not shared. A toast is shown instead, but the event still
                    // counts as consumed.
                    if (ImageUtil.isTiffFile(currentPicture.picture.path)) {
                        UiUtils.showToast(Alaska.getInstance().getString(R.string.tiff_not_supported));
                    } else {
                        ImageViewerActivity.shareImage(this, path);
                    }
                    break;
                }

            case R.id.picture_save_menu: {
                    consumeEvent = true;
                    // Saving happens only when external storage is mounted; otherwise the item is
                    // consumed without any action.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        ImageUtil.saveToGallery(path, this, ImageUtil.getMimeTypeFromPath(path));
                    }
                    break;
                }

            case R.id.picture_set_as_menu: {
                    consumeEvent = true;
                    if (ImageUtil.isTiffFile(currentPicture.picture.path)) {
                        UiUtils.showToast(Alaska.getInstance().getString(R.string.tiff_not_supported));
                    } else {
                        final Intent intent = new Intent(this, SetAsActivity.class);
                        intent.putExtra("extra_image_path", path);
                        startActivity(intent);
                    }
                    break;
                }

            default: {
                break;
            }

        }

        return consumeEvent;
    }

    /**
     * Pager adapter that maps page positions to picture keys through its own BiMap copy, which
     * pictureUpdater replaces as a whole.
     */
    public final class PictureAdapter extends FragmentPagerAdapter {
        BiMap<Integer, String> pictureKeys;

        public PictureAdapter(final FragmentManager fm, final BiMap<Integer, String> pictureKeys) {
            super(fm);
            this.pictureKeys = pictureKeys;
        }

        @Override
        public Fragment getItem(final int i) {
            String key = pictureKeys.get(i);
            if (key == null) {
                UiLogger.logWarning("Unable to find a picture key at position %d", i);
            }
            // The fragment receives its key and its file path as arguments; the path is resolved
            // here through the key-to-picture map.
            ConversationPicture conversationPicture = picturesByKey.get().get(key);
            ConversationPictureViewerFragment fragment = new ConversationPictureViewerFragment();
            Bundle args = new Bundle();
            args.putString("pictureKey", key);
            args.putString("picturePath", conversationPicture.picture.path);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return pictureKeys == null ? 0 : pictureKeys.size();
        }

        /**
         * After notifyDataSetChanged, each existing fragment moves to the new position of its key.
         * For example, k2's fragment moves from 2 to 1 when an earlier picture disappears. A key
         * that is gone yields POSITION_NONE, so the pager drops that fragment.
         */
        @Override
        public int getItemPosition(final Object object) {
            Integer position = POSITION_NONE;
            ConversationPictureViewerFragment fragment = (ConversationPictureViewerFragment) object;
            String key = fragment.getArguments().getString("pictureKey");
            Integer newPosition = pictureKeys.inverse().get(key);
            if (newPosition != null && newPosition >= 0) {
                position = newPosition;
            }
            return position;
        }

        @Override
        public long getItemId(final int position ) {
            // FragmentPagerAdapter tags fragments by this id. Deriving the id from the key's hash
            // ties a fragment to its picture rather than to its index.
            return pictureKeys.get(position).hashCode();
        }
    }

    /**
     * Refreshes the adapter, the toolbar title and count, the initial pager position and the
     * caption and sender views from the current key and the computed maps.
     */
    private final BackgroundTask pictureUpdater = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            if (pictureKeysResource != null) {
                BiMap<Integer, String> pictureKeys = pictureKeysResource.get();
                Integer position = pictureKeys.inverse().get(currentPictureKey.get());
                if (pictureKeys != null && !pictureKeys.isEmpty()) {
                    PictureAdapter pictureAdapter = ConversationPictureViewerActivity.this.pictureAdapter;
                    // Gives the adapter a fresh copy and then notifies the pager, so it re-reads
                    // the count and asks getItemPosition where each fragment now belongs.
                    pictureAdapter.pictureKeys = HashBiMap.create(pictureKeys);
                    pictureAdapter.notifyDataSetChanged();
                }

                // When the current key is not in the map, the pager's own index is used instead.
                // This fallback applies only after the initial jump; before that, no position is
                // chosen and the pager stays hidden.
                if (position == null) {
                    // fall back to the pager's current item
                    if (hasInitialPosition) {
                        position = viewPager.getCurrentItem();
                    }
                }
                if (position != null) {
                    final int currentPosition = position;
                    Conversation conversation = Alaska.getMainModel().getConversation(groupUri);
                    int pictureCount = pictureKeys.size();
                    if (conversation != null && conversation.exists == TriState.YES) {
                        toolbar.setTitle(conversation.subject);
                    }
                    // The count is one-based. For example, position 2 of 5 pictures passes 3 and 5
                    // to the format string.
                    toolbar.pictureCount.setText(String.format(
                            toolbar.getResources().getString(R.string.group_picture_roll_count),
                            currentPosition + 1, pictureCount));
                    // An empty picture list closes the viewer.
                    if (pictureCount == 0) {
                        finish();
                    }

                    // The first run with a known position jumps the pager there, reveals it and
                    // hides the progress bar. Later runs leave the pager wherever the user swiped.
                    if (!hasInitialPosition) {
                        viewPager.setCurrentItem(position);
                        hasInitialPosition = true;
                        viewPager.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                String key = currentPictureKey.get();
                // The picture is looked up by key rather than by position, so the details follow
                // currentPictureKey even when positions shift.
                currentPicture = picturesByKey.get().get(key);
                if (currentPicture != null) {
                    String pictureCaption = currentPicture.details.caption;
                    captionTextView.setVisibility(TextUtils.isEmpty(pictureCaption) ? View.GONE : View.VISIBLE);
                    captionTextView.setText(pictureCaption);
                    captionTextView.setSingleLine(captionSingleLine);
                    // Each run installs a new listener. It only flips captionSingleLine, which the
                    // next run applies again as well.
                    captionTextView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                captionSingleLine = !captionSingleLine;
                                captionTextView.setSingleLine(captionSingleLine);
                            }
                        });
                    dateAddedTextView.setVisibility(View.VISIBLE);
                    DataStore dataStore = Alaska.getMainModel();
                    ConversationPicture conversationPicture = currentPicture;
                    // For incoming pictures the sender is named; for outgoing ones the local user
                    // is named, using the main model's local URI.
                    String uri = conversationPicture.details.incoming ? conversationPicture.picture.senderUri : Alaska.getMainModel().localUri();
                    Contact2 contact = dataStore.getContact(uri);
                    dateAddedTextView.setText(MessageFormatter.rawDisplayName(contact));
                    if (ImageUtil.isTiffFile(currentPicture.picture.path)) {
                        UiUtils.showToast(Alaska.getInstance().getString(R.string.tiff_not_supported));
                    }
                } else {
                    captionTextView.setVisibility(View.GONE);
                    dateAddedTextView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void toggleChrome() {
        // The new state is the inverse of the stored one. The stored flag changes only when an
        // action bar exists, so without one nothing toggles.
        boolean showChrome = !lowerLayoutVisible;
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            this.lowerLayoutVisible = showChrome ;
            if (showChrome) {
                actionBar.show();
                lowerLayout.setVisibility(View.VISIBLE);
            } else {
                actionBar.hide();
                lowerLayout.setVisibility(View.GONE);
            }
        }
    }
}
