/*
 * Shows a group's pictures in a horizontal pager, newest first, with the caption, date line, like
 * marker, comment list and comment input for whichever picture is current. onCreate resolves the
 * group and starting picture URIs from saved state or the intent, then builds loaders for the
 * picture list, the comments and the delete permission, and wires the pager, list and input panel.
 * The ObservableValue currentPictureUri links the parts: page changes set it, and the comment
 * loader, refresh task, sending, liking, sharing and deletion all read it. refreshTask runs
 * between onResume and onPause, pushing the latest position-to-URI map into the pager, jumping to
 * the starting picture once, and refreshing the chrome and read state.
 */
package com.welbetia.ui.activities;

import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.Logger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.DataSource;
import com.welbetia.async.Result;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.main.groups.GroupsPictureToolbar;
import com.welbetia.model.Contact2;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupComment;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonItem;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.StickerPanel;
import android.support.v4.app.FragmentPagerAdapter;
import com.welbetia.ui.fragments.GroupPictureCommentsFragment;
import com.welbetia.ui.listeners.ChromeToggleListener;
import com.welbetia.ui.transformers.PageTransformer;
import com.welbetia.ui.views.SettingCompoundButton;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.FileUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.contacts.ContactResolver;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;
import com.google.common.base.Optional;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An activity to show comments associated with a picture in a group, and give
 * the user the option to add new comments.
 */
public class GroupPictureCommentsActivity extends GroupUriActivity implements ChromeToggleListener {
    private TextView dateAddedText;
    private TextView captionText;
    private View upperLayout;
    private View lowerLayout;
    private ImageView likeIcon;
    private ListView commentList;
    private ViewPager pager;
    private PicturePagerAdapter pagerAdapter;
    /**
     * Starts as the empty string so the TextUtils.isEmpty checks in onCreate fall through to the
     * intent extra when nothing was restored; a null restored value is treated the same way.
     */
    private ObservableValue<String> currentPictureUri = new ObservableValue<String>("");
    /**
     * Maps pager position to picture URI; it is a BiMap so the refresh task and getItemPosition
     * can also look up a position from a URI.
     */
    private Loader<BiMap<Integer, String>> pictureUrisLoader;
    private CommentListAdapter commentAdapter;
    /**
     * Feeds both the comment adapter and the empty check in the refresh task, so the list and that
     * check read the same data.
     */
    private CachedLoader<GroupComment> commentsData;

    /**
     * Group whose pictures are paged; set once in onCreate and read by every loader, menu action
     * and pager fragment.
     */
    String groupUri;
    GroupsPictureToolbar toolbar;
    private String selectedCommentText;
    /**
     * Starts true because the chrome is shown on entry; onChromeToggle flips it before acting.
     */
    private boolean chromeVisible = true;

    /** After the pager creates the pages, we have to call setCurrentItem in order to show a specific page */
    private boolean pagerStarted = false;

    /**
     * Restored values win over intent extras: each of groupUri, the picture URI and disableShare
     * is taken from the intent only when the bundle did not supply it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_picture_comments);

        if (savedInstanceState != null) {
            groupUri = savedInstanceState.getString("groupUri");
            currentPictureUri.set(savedInstanceState.getString("pictureUri"));
            disableShare = Optional.of(savedInstanceState.getBoolean("disableShare", false));
        }
        final Intent i = getIntent();

        if (TextUtils.isEmpty(groupUri)) {
            groupUri = i.getStringExtra("groupUri");
            // When the check fails the method returns before any loader is built, which leaves
            // pictureUrisLoader null; onDestroy tests exactly that field to skip its teardown.
            if (UiUtils.checkFailed(this, groupUri != null && !groupUri.isEmpty(), "GroupPictureCommentsActivity invoked without group uri")) {
                return;
            }
        }

        if (TextUtils.isEmpty(currentPictureUri.get())) {
            if (i.hasExtra("pictureUri")) {
                currentPictureUri.set(i.getStringExtra("pictureUri"));
            }
            // The intent extra is read only when nothing was restored, and an absent or empty
            // extra aborts setup the same way as a missing group URI.
            if (UiUtils.checkFailed(this, !TextUtils.isEmpty(currentPictureUri.get()), "GroupPictureCommentsActivity invoked without initial group picture uri")) {
                return;
            }
        }

        // Optional separates "not yet decided" from false, so a restored false is not overridden
        // by the intent's value.
        if (!disableShare.isPresent()) {
            disableShare = Optional.of(i.getBooleanExtra("disableShare", false));
        }

        // Prevent screenshot if restricted
        if (disableShare.get()) {
            // FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
            // displays while sharing is disabled.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }


        EmoticonPanelViewLayout root = (EmoticonPanelViewLayout) findViewById(R.id.activity_group_picture_comments_root);
        pager = (ViewPager) findViewById(R.id.pager);
        if (root != null) {
            inputPanel = (EmoticonInputPanel) root.findViewById(R.id.emoticon_input_panel);
            upperLayout = root.findViewById(R.id.group_picture_comments_upper_layout);
            lowerLayout = root.findViewById(R.id.group_picture_comments_lower_layout);
            dateAddedText = (TextView) root.findViewById(R.id.pic_date_added_text);
            captionText = (TextView) root.findViewById(R.id.pic_caption_text);
            likeIcon = (ImageView) root.findViewById(R.id.pic_liking);
            commentList = (ListView) root.findViewById(R.id.pic_comment_list);
            commentCount = (TextView) root.findViewById(R.id.group_pic_comment_count);
            root.setEmoticonInputPanel(inputPanel);
        }

        // compute reads currentPictureUri at the moment it runs, so after the page changes a new
        // computation returns the comments of the newly shown picture rather than the first one.
        commentsData = new CachedLoader<GroupComment>() {
            @Override
            protected List<GroupComment> compute() throws TaskException {
                Alaska.getAppModels();
                ContactStore model = Alaska.getBbidModel();
                return (List<GroupComment>) model.getPictureComments(currentPictureUri.get()).get();
            }
        };
        commentAdapter = new CommentListAdapter(commentsData);
        // ALWAYS_SCROLL keeps the list pinned to its last row as comments arrive, and the
        // selection below starts it at the newest entry.
        commentList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        commentList.setAdapter(commentAdapter);
        commentList.setSelection(commentAdapter.getCount() - 1);
        commentList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        commentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the count toggles the list between VISIBLE and GONE; onPageSelected and
                // the refresh task may also hide it.
                commentList.setVisibility(commentList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        toolbar = (GroupsPictureToolbar) findViewById(R.id.group_picture_comments_toolbar);
        setToolbarTitle(toolbar, "");

        // The query is still pending or empty in two cases below, and both return an empty map
        // rather than throwing, so the pager simply shows no pages until a later load.
        pictureUrisLoader = new Loader<BiMap<Integer, String>>((byte) 0) {
            @Override
            protected BiMap<Integer, String> compute() throws TaskException {
                /* Get pictures for the group */

                BiMap<Integer, String> pictureUris = HashBiMap.create();
                Alaska.getAppModels();
                QueryResult<GroupConversation> listQueryResult = Alaska.getBbidModel().getGroupPictures(groupUri);
                if (listQueryResult.isPending()) {
                    return pictureUris;
                }
                List<GroupConversation> groupPictures = listQueryResult.get();
                if (groupPictures == null || groupPictures.isEmpty()) {
                    return pictureUris;
                }

                /* Most recent images first */
                Collections.sort(groupPictures, new Comparator<GroupConversation>() {
                    @Override
                    public int compare(GroupConversation lhs, GroupConversation rhs) {
                        // Operands are reversed to sort by descending timestamp: timestamps 100,
                        // 300, 200 become 300, 200, 100, so position 0 always holds the newest
                        // picture.
                        return UiUtils.signum(rhs.timestamp - lhs.timestamp);
                    }
                });

                /* Position, key pairs used in the picture adapter */
                for (int pos = 0; pos < groupPictures.size(); pos++) {
                    // Keys run 0 to size minus one in sorted order; with three pictures the map is
                    // {0: newest, 1: middle, 2: oldest}, which the page counter in refreshTask
                    // relies on.
                    pictureUris.put(pos, groupPictures.get(pos).uri);
                }

                return pictureUris;
            }
        };
        // The adapter starts with a copy of whatever the loader already holds; refreshTask later
        // replaces this map with a fresh copy and calls notifyDataSetChanged.
        pagerAdapter = new PicturePagerAdapter(getSupportFragmentManager(), HashBiMap.create(pictureUrisLoader.peek()));
        pager.setPageTransformer(true, new PageTransformer());
        pager.setAdapter(pagerAdapter);
        inputPanel.setOnActionClickedListener(inputPanelListener);
        pager.addOnPageChangeListener(pageChangeListener);
        messageInput = inputPanel.getMessageInput();
        // Caps the input at about 4.3 text lines plus top and bottom padding; with 8px padding and
        // a 40px line height that is 16 + 172 = 188px.
        messageInput.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.conversation_message_input_box_padding) * 2 + (int)(messageInput.getLineHeight() * 4.3f));
        // key up == return
        messageInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up event sends, so one press of Enter sends once; returning true
                // consumes it so no newline is inserted, while returning false lets Enter insert a
                // newline when the user prefers that.
                if (isEnterToSend()
                        && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendComment();
                    return true;
                }
                return false;
            }
        });

        // Attaches the length watcher with a limit of 256 to the comment input.
        MaxLengthWatcher.attachTo(messageInput, 256);

        // True only when the group exists, the current picture exists, its poster's contact
        // exists, and the local user is a group admin or is that poster, compared
        // case-insensitively by URI; any missing record yields false.
        canDelete = new Loader<Boolean>((byte) 0) {
            @Override
            protected Boolean compute() throws TaskException {
                /* Can delete either own or group picture if I'm admin */
                Alaska.getAppModels();
                Group group = Alaska.getBbidModel().getGroup(groupUri);
                if (group.exists != TriState.YES) {
                    return false;
                }
                Alaska.getAppModels();
                GroupConversation cp = Alaska.getBbidModel().getGroupPicture(currentPictureUri.get(), groupUri);
                if (cp.exists == TriState.YES) {
                    Alaska.getAppModels();
                    Contact2 contact = Alaska.getBbidModel().getContact(cp.contactUri);
                    if (contact.exists == TriState.YES) {
                        Alaska.getAppModels();
                        String myBbidUri = Alaska.getMainModel().localUri();
                        String contactUri = contact.uri;
                        return (group.isAdmin || myBbidUri.equalsIgnoreCase(contactUri));
                    }
                }
                return false;
            }
        };


        // Shared by the comment avatars in CommentListAdapter and released in onDestroy.
        imageLoader = ChatLogUtils.createImageLoader(this);
    }

    // Caption is toggled each time
    private boolean captionSingleLine = false;

    private Optional<Boolean> disableShare = Optional.absent();

    /**
     * Each page change moves currentPictureUri to the URI at the new position and collapses the
     * comment list, so a newly shown picture starts with its comments hidden.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            BiMap<Integer, String> pictures = pictureUrisLoader.peek();
            currentPictureUri.set(pictures.get(position));
            commentList.setVisibility(View.GONE);

            // open the comment pane once if the caller asked for it
            final Intent i = getIntent();
            // The extra is removed after its first use, so only the first page selection after
            // launch honours the caller's request; later swipes keep the list collapsed.
            if (i != null && i.hasExtra("showComments")) {
                boolean show = i.getBooleanExtra("showComments", false);
                commentList.setVisibility(show ? View.VISIBLE : View.GONE);
                i.removeExtra("showComments");
            }
        }
    };

    /**
     * refreshTask and the adapter run only while the activity is resumed; onPause stops them in
     * reverse order.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshTask.start();
        commentAdapter.resume();
    }

    @Override
    protected void onPause() {
        commentAdapter.pause();
        refreshTask.stop();
        if (inputPanel != null) {
            inputPanel.closeLowerPanel();
        }
        // Clears the active conversation key that refreshTask sets on each run, so it is not left
        // pointing at this picture after the activity leaves the foreground.
        Alaska.getNotificationManager().setActiveConversation(null);
        super.onPause();
    }

    /**
     * Returns early when onCreate aborted before building the loaders; otherwise it disposes the
     * loader, stops the delete and contact tasks, detaches listeners, releases the image loader
     * and input panel, and empties the toolbar views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pictureUrisLoader == null) {
            return;
        }
        pictureUrisLoader.dispose();
        messageInput.setOnFocusChangeListener(null);
        messageInput.addTextChangedListener(null);
        messageInput.setOnKeyListener(null);
        messageInput = null;
        commentList.setOnItemClickListener(null);
        commentList.setOnItemLongClickListener(null);
        deleteTask.stop();
        if (commentMenu != null) {
            commentMenu.stop();
        }
        likeIcon.setImageDrawable(null);
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader.release(this);
            imageLoader = null;
        }
        inputPanel.setStickerPickerListener(null);
        inputPanel.setOnCartClickedListener(null);
        inputPanel.release();
        inputPanel.removeAllViews();
        inputPanel = null;
        GroupsPictureToolbar pictureToolbar = toolbar;
        if (pictureToolbar.avatar != null) {
            pictureToolbar.avatar.clear();
            pictureToolbar.avatar.removeAllViewsInLayout();
            pictureToolbar.avatar = null;
        }
        pictureToolbar.pictureCount = null;
        pictureToolbar.removeAllViewsInLayout();
        toolbar = null;
    }

    /**
     * Keys match the ones onCreate reads back, so a recreated activity reopens the same group and
     * picture with the same share restriction.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("groupUri", groupUri);
        savedInstanceState.putString("pictureUri", currentPictureUri.get());
        savedInstanceState.putBoolean("disableShare", disableShare.get());
        super.onSaveInstanceState(savedInstanceState);
    }

    private ImageLoader imageLoader;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_picture_comment_menu, menu);
        return true;
    }

    /**
     * Runs each time the menu is shown, so delete and like reflect the latest loader and refresh
     * state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteItem = menu.findItem(R.id.picture_group_contextual_delete);
        if (deleteItem != null) {
            deleteItem.setVisible(canDelete.get());
        }
        boolean shareAllowed;
        // Share, save and set-as are hidden together only when the restriction was explicitly set
        // to true; an undecided value leaves them visible.
        if (disableShare.isPresent() && disableShare.get()) {
            shareAllowed = false;
        } else {
            shareAllowed = true;
        }
        MenuItem shareItem = menu.findItem(R.id.picture_share_menu);
        if (shareItem != null) {
            shareItem.setVisible(shareAllowed);
        }
        MenuItem saveItem = menu.findItem(R.id.picture_save_menu);
        if (saveItem != null) {
            saveItem.setVisible(shareAllowed);
        }
        MenuItem setAsItem = menu.findItem(R.id.picture_set_as_menu);
        if (setAsItem != null) {
            setAsItem.setVisible(shareAllowed);
        }
        MenuItem likeItem = menu.findItem(R.id.picture_like_menu);
        // The like item is left unchanged until refreshTask has loaded currentPicture at least
        // once; after that its title and icon show the action that would toggle the current state.
        if (likeItem != null && currentPicture != null) {
            String title;
            int icon;
            if (currentPicture.liked) {
                title = getString(R.string.group_unlike_picture);
                icon = R.drawable.ic_menu_unlike;
            } else {
                title = getString(R.string.group_like_picture);
                icon = R.drawable.ic_menu_like;
            }
            likeItem.setTitle(title);
            likeItem.setIcon(icon);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The picture is copied to a shared file first, and the chooser opens only when that
            // copy succeeded; otherwise the item is consumed and nothing is shown.
            case R.id.picture_share_menu: {
                Alaska.getAppModels();
                String path = Alaska.getBbidModel().getGroupPicture(currentPictureUri.get(), groupUri).mediaPath;
                Intent intent = new Intent();
                File file = copyToShareFile(path);
                intent.setAction(Intent.ACTION_SEND);
                if (file != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    intent.putExtra("picturePath", Uri.fromFile(file).toString());
                }
                intent.putExtra("groupUri", groupUri);
                intent.putExtra("pictureUri", currentPictureUri.get());
                intent.setType("image/jpeg");
                if (file != null) {
                    startActivity(Intent.createChooser(intent, getResources().getText(R.string.group_share_picture)));
                }
                return true;
            }
            case R.id.picture_save_menu:
                // Saving to the gallery is attempted only while external storage is mounted;
                // otherwise the tap does nothing.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    ImageUtil.saveToGallery(currentPicture.mediaPath, this, ImageUtil.getMimeTypeFromPath(currentPicture.mediaPath));
                }
                return true;
            case R.id.picture_set_as_menu:
                if (!TextUtils.isEmpty(currentPicture.mediaPath)) {
                    Intent intent = new Intent(this, SetAsActivity.class);
                    String path = currentPicture.mediaPath;
                    String imagePath;
                    try {
                        // The temp path is chosen with a GIF flag when the MIME type is image/gif;
                        // if creating or copying it fails, the original media path is passed
                        // instead.
                        imagePath = ImageUtil.createTempFilePath(this, TextUtils.equals(ImageUtil.getMimeTypeFromPath(path), "image/gif"));
                        FileUtils.copyFile(path, imagePath);
                    } catch (Exception e) {
                        Logger.error("temporary file copy failed for group picture setas", e);
                        imagePath = path;
                    }
                    intent.putExtra("extra_image_path", imagePath);
                    startActivity(intent);
                }
                return true;
            case R.id.picture_like_menu:
                // Toggles the like: a liked picture gets an unlike request, otherwise a like
                // request carrying the localized "likes this picture" text as its comment.
                if (currentPicture.liked) {
                    Alaska.getAppModels();
                    Alaska.getBbidModel().send(ContactStore.Requests.unlikePicture(currentPictureUri.get()));
                } else {
                    Alaska.getAppModels();
                    Alaska.getBbidModel().send(ContactStore.Requests.likePicture(currentPictureUri.get())
                            .withComment(getResources().getString(R.string.group_likes_this_picture)));
                }
                return true;
            case R.id.picture_group_settings_menu:
                ChatLogUtils.openGroupSettings(this, groupUri);
                return true;
            case R.id.picture_group_contextual_delete:
                Logger.info("ActionMode bottom Item Clicked", GroupPictureCommentsActivity.class);
                // Deletion runs through deleteTask, which checks the group and the user's rights
                // before asking or deleting.
                deleteTask.start();
                return true;
            default:
                return false;
        }
    }

    /**
     * Copies the picture to a fixed file on external storage so it can be shared.
     * Returns null when external storage is not mounted or the copy fails.
     */
    private static File copyToShareFile(String path) {
        // Every share overwrites the same share.jpg at the root of external storage, so only the
        // most recent shared picture is kept there.
        File source = new File(path);
        File shareFile;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            shareFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/share.jpg");
        } else {
            shareFile = null;
        }
        if (shareFile == null) {
            return null;
        }
        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(source).getChannel();
            out = new FileOutputStream(shareFile).getChannel();
            // transferTo copies from offset 0 for the full source size in one call; an IOException
            // here, or while opening the source, makes the method return null.
            in.transferTo(0L, in.size(), out);
        } catch (IOException e) {
            Logger.logException(e);
            shareFile = null;
        } finally {
            // Both channels are closed in one try, and a failure closing them is only logged, so
            // the file from a finished transfer is still returned.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
        return shareFile;
    }

    /**
     * Show or hide the input panel, the upper and lower layouts and the comment list
     */
    @Override
    public final void onChromeToggle() {
        // Hiding also closes the emoticon panel and collapses the comment list; showing restores
        // the input panel and both layouts but leaves the list collapsed until its count is
        // tapped.
        chromeVisible = !chromeVisible;
        if (chromeVisible) {
            inputPanel.setVisibility(View.VISIBLE);
            upperLayout.setVisibility(View.VISIBLE);
            lowerLayout.setVisibility(View.VISIBLE);
        } else {
            inputPanel.closeLowerPanel();
            inputPanel.setVisibility(View.GONE);
            upperLayout.setVisibility(View.GONE);
            lowerLayout.setVisibility(View.GONE);
            commentList.setVisibility(View.GONE);
        }
    }

    private TextView commentCount;
    private EmoticonInputPanel inputPanel;

    /**
     * Binds comments for the current picture; items are keyed by comment id, and rows are inflated
     * in newView and filled in bindView through the ViewHolder stored as the view tag.
     */
    public final class CommentListAdapter extends BaseListAdapter {
        public CommentListAdapter(Result<List<GroupComment>> dataSource) {
            super(dataSource);
        }

        @Override
        protected final Object getItemKey(Object item) {
            return ((GroupComment) item).id;
        }

        @Override
        protected final void bindView(View view, Object item) throws TaskException {
            GroupComment comment = (GroupComment) item;
            ViewHolder holder = (ViewHolder) view.getTag();
            Alaska.getAppModels();
            // The name starts from the contact's own user record; when the contact carries a
            // non-zero userId whose linked user exists, that user's display name replaces it.
            Contact2 contact = Alaska.getBbidModel().getContact(comment.contactUri);
            Optional<Contact2> user = MessageFormatter.findUser(contact);
            holder.avatar.setContent(contact, imageLoader);
            holder.name.setText(MessageFormatter.getDisplayName(user, contact));
            if (contact.userId != 0L) {
                Optional<Contact2> linkedUser = MessageFormatter.findUserById(contact.userId);
                if (linkedUser.isPresent() && linkedUser.get().exists == TriState.YES) {
                    holder.name.setText(MessageFormatter.getDisplayName(linkedUser, contact));
                }
            }
            // Like entries show the fixed localized "likes this picture" text instead of their
            // stored message.
            if (comment.isLike) {
                holder.message.setText(getResources().getString(R.string.group_likes_this_picture));
            } else {
                holder.message.setText(comment.message);
            }
            // The comment timestamp is shown relative to now.
            holder.date.setText(TimeFormatter.formatRelative(getApplicationContext(), comment.timestamp));
        }

        @Override
        protected final View newView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(GroupPictureCommentsActivity.this)
                    .inflate(R.layout.list_item_group_pic_comment, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.avatar = (AvatarView) view.findViewById(R.id.comment_avatar);
            holder.name = (InlineImageTextView) view.findViewById(R.id.comment_name);
            holder.message = (InlineImageTextView) view.findViewById(R.id.comment_message);
            holder.date = (TextView) view.findViewById(R.id.comment_date);
            view.setTag(holder);
            return view;
        }

        protected final class ViewHolder {
            AvatarView avatar;
            InlineImageTextView name;
            InlineImageTextView message;
            TextView date;
        }
    }

    private ContactResolver commentMenu;
    private SendEditText messageInput;
    private Loader<Boolean> canDelete;

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        Alaska.getAppModels();
        Contact2 contact = Alaska.getBbidModel().getContact(((GroupComment) commentAdapter.getItem(position)).contactUri);
        commentMenu = new ContactResolver(contact, Alaska.getMainModel()) {
            @Override
            protected final void onResolved() {
                selectedCommentText = ((GroupComment) commentAdapter.getItem(position)).message;
                ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.context_menu_header, null);
                InlineImageTextView headerText = (InlineImageTextView) header.findViewById(R.id.context_header);
                // The header is attached only when the layout has the text view and the comment
                // has a message, so like entries without a message get no header.
                if (headerText != null && selectedCommentText != null) {
                    headerText.setText(selectedCommentText);
                    menu.setHeaderView(header);
                }
            }
        };
        commentMenu.start();
        menu.add(0, R.id.actionmode_menu_item_groups_comment_copy, 0, R.string.group_picture_copy_comment);
    }

    /**
     * Copies whatever onResolved last stored in selectedCommentText, then still defers to the
     * superclass for the return value.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionmode_menu_item_groups_comment_copy:
                UiUtils.copyToClipboard(this, ClipData.newPlainText("simple text", selectedCommentText));
                UiUtils.showToast(this, getString(R.string.message_copied));
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Creates one GroupPictureCommentsFragment per position from a position-to-URI map that
     * refreshTask replaces whenever the picture list reloads.
     */
    public final class PicturePagerAdapter extends FragmentPagerAdapter {
        BiMap<Integer, String> pictureUris;

        public PicturePagerAdapter(FragmentManager fragmentManager, BiMap pictureUris) {
            super(fragmentManager);
            this.pictureUris = pictureUris;
        }

        @Override
        public final Fragment getItem(int position) {
            // A missing URI is only logged; the fragment is still created, with a null pictureUri
            // argument.
            String uri = pictureUris.get(position);
            if (uri == null) {
                Logger.info("Unable to find a picture uri at position %d", position);
            }
            GroupPictureCommentsFragment fragment = new GroupPictureCommentsFragment();
            Bundle args = new Bundle();
            args.putString("groupUri", groupUri);
            args.putString("pictureUri", uri);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final int getCount() {
            return pictureUris == null ? 0 : pictureUris.size();
        }

        @Override
        public final int getItemPosition(Object object) {
            // Looks up the fragment's picture in the inverse map, so a picture that moved keeps
            // its fragment: if a new picture arrives at position 0, the fragment for the URI
            // formerly at 0 reports 1, and a removed picture reports POSITION_NONE so the pager
            // drops its page.
            String uri = ((GroupPictureCommentsFragment) object).getArguments().getString("pictureUri");
            Integer position = pictureUris.inverse().get(uri);
            // -2 is PagerAdapter.POSITION_NONE
            return position != null && position >= 0 ? position : -2;
        }

        @Override
        public final long getItemId(int position) {
            // The id is derived from the URI rather than the position, so FragmentPagerAdapter,
            // which tags fragments by item id, matches a stored fragment to the same picture after
            // positions shift.
            return pictureUris.get(position).hashCode();
        }
    }

    /**
     * Enter sends unless the input is configured to treat Enter as a newline.
     */
    private boolean isEnterToSend() {
        return !UiUtils.isEnterKeyNewLine(messageInput);
    }

    private void sendComment() {
        // Input is trimmed, so an empty or whitespace-only message sends nothing and leaves the
        // field unchanged; a sent message clears the field.
        String message = messageInput.getText().toString().trim();
        if (!message.isEmpty()) {
            Alaska.getAppModels();
            ContactStore model = Alaska.getBbidModel();
            String picId = currentPictureUri.get();
            model.send(new SyncScheduler.SyncRequests.AddPictureComment(message, picId));
            messageInput.setText("");
        }
    }

    /**
     * The panel's send button takes the same path as the Enter key.
     */
    private final EmoticonInputPanel.ActionClickedListener inputPanelListener = new EmoticonInputPanel.ActionClickedListener.ActionClickedAdapter() {
        @Override
        public void onSendClicked() {
            sendComment();
        }
    };

    /**
     * Null until refreshTask first runs; the options menu and toolbar actions read it afterwards.
     */
    private GroupConversation currentPicture;

    private String formatDateAdded(GroupConversation picture) {
        Alaska.getAppModels();
        Contact2 c = Alaska.getBbidModel().getContact(picture.contactUri);

        long now = System.currentTimeMillis();
        // Picture timestamps are in seconds and are multiplied by 1000 for the millisecond-based
        // helpers and the elapsed-time arithmetic.
        long dateAdded = picture.timestamp * 1000L;
        String senderName = MessageFormatter.getDisplayName(MessageFormatter.findUser(c), c);
        // Three cases: today shows the time of day, yesterday shows only the sender, and older
        // pictures show whole elapsed days plus one; a picture added 2.5 days ago gives 216000000
        // / 86400000 = 2, shown as 3.
        return TimeFormatter2.isToday(dateAdded)
                ? String.format(getResources().getString(R.string.group_picture_added_today), TimeFormatter2.format(this, picture.timestamp * 1000L, 257), senderName)
                : TimeFormatter2.isYesterday(dateAdded)
                ? String.format(getResources().getString(R.string.group_picture_added_yesterday), senderName)
                : String.format(getResources().getString(R.string.group_picture_added_days), (now - dateAdded) / 86400000L + 1L, senderName);
    }

    private static void markPictureRead(GroupConversation picture) {
        // By operator precedence this reads (exists is not NO and has new comments) or isNew, so a
        // new picture is marked even when its existence is NO.
        if (picture.exists != TriState.NO && picture.hasNewComments || picture.isNew) {
            Alaska.getAppModels();
            ContactStore model = Alaska.getBbidModel();
            model.send(new SyncScheduler.SyncRequests.MarkPictureRead(picture.uri));
            Alaska.getAppModels();
            model = Alaska.getBbidModel();
            // Both the picture and its comments are marked read in the same pass.
            model.send(new SyncScheduler.SyncRequests.MarkPictureCommentsRead(picture.uri));
        }
    }

    /**
     * Runs while resumed: reloads the picture map, resolves the current position, updates the
     * pager, counter and toolbar avatar, then refreshes caption, date, like icon, comment count
     * and list, sets the active conversation and marks the picture read.
     */
    private BackgroundTask refreshTask = new BackgroundTask((byte) 0) {

        @Override
        protected void run() throws TaskException {
            final BiMap<Integer, String> pictures = pictureUrisLoader.get();
            // Looks up the current URI's position in the fresh map; the result is null when the
            // picture is no longer in the list.
            Integer position = pictures.inverse().get(currentPictureUri.get());
            // An empty result leaves the adapter's previous map in place rather than clearing the
            // pager.
            if (pictures != null && !pictures.isEmpty()) {
                pagerAdapter.pictureUris = HashBiMap.create(pictures);
                pagerAdapter.notifyDataSetChanged();
            }
            // When the current picture is not found after the pager has started, the page the user
            // is on is used instead.
            if (position == null && pagerStarted) {
                position = pager.getCurrentItem();
            }
            if (position != null) {
                final int actualPosition = position;
                final Group group = Alaska.getBbidModel().getGroup(groupUri);
                final int totalNumberOfPics = pictures.size();
                // The counter runs from newest down: with 10 pictures, position 0 shows 10 of 10
                // and position 9 shows 1 of 10.
                final int currentPictureCount = (totalNumberOfPics - actualPosition);
                if (group != null && group.exists == TriState.YES && toolbar.avatar != null) {
                    toolbar.avatar.setContent(group);
                }
                toolbar.pictureCount.setText(String.format(toolbar.getResources().getString(R.string.group_picture_roll_count),
                        currentPictureCount,
                        pictures.size()));
                // Reached when every picture disappears after the pager started: the lookup fails,
                // getCurrentItem gives 0, so both values are 0 and the activity closes.
                if (currentPictureCount == 0 && totalNumberOfPics == 0) {
                    finish();
                }
                // The jump to the starting picture happens once, because pages exist only after
                // the adapter has data; later runs leave the user's page alone.
                if (!pagerStarted) {
                    pager.setCurrentItem(actualPosition);
                    pagerStarted = true;
                }
            }

            currentPicture = Alaska.getBbidModel().getGroupPicture(currentPictureUri.get(), groupUri);
            captionText.setVisibility(TextUtils.isEmpty(currentPicture.caption) ? View.GONE : View.VISIBLE);
            captionText.setText(currentPicture.caption);
            captionText.setSingleLine(captionSingleLine);
            // The listener is set again on every run; each tap flips captionSingleLine, which
            // later runs also reapply.
            captionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    captionSingleLine = !captionSingleLine;
                    captionText.setSingleLine(captionSingleLine);
                }
            });
            dateAddedText.setText(formatDateAdded(currentPicture));

            likeIcon.setVisibility(currentPicture.liked ? View.VISIBLE : View.GONE);

            Alaska.getAppModels();
            // The count comes straight from the model for the current URI, while the list
            // visibility below is decided from commentsData.
            List<GroupComment> comments = (List<GroupComment>) Alaska.getBbidModel().getPictureComments(currentPictureUri.get()).get();
            final int count = comments.size();

            // hide or show the comment count based on the number of comments
            commentCount.setVisibility( count > 0 ? View.VISIBLE : View.GONE );
            commentCount.setText( count > 0 ? Integer.toString( count ) : "");

            // hide the comment list if there are no comments
            if (commentsData.get().isEmpty()) {
                commentList.setVisibility(View.GONE);
            } else if (commentList.getVisibility() == View.GONE && currentPicture.hasNewComments) {
                commentList.setVisibility(View.VISIBLE);
            }

            // The key is built from the current picture URI, so it follows page changes on the
            // next run.
            Alaska.getNotificationManager().setActiveConversation(ChatLogUtils.buildKey(currentPictureUri.get(), "groupPictureUri"));

            markPictureRead(currentPicture);
        }
    };

    /**
     * Returns false while the group does not exist, and true once it has either asked for
     * confirmation or deleted the picture.
     */
    private final TaskRunner deleteTask = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() {
            Alaska.getAppModels();
            final Group group = Alaska.getBbidModel().getGroup(groupUri);
            if (group.exists != TriState.YES) {
                return false;
            }

            /* Admins choose whether the picture is deleted remotely as well */
            if (group.isAdmin && canDelete.get()) {
                ChatLogUtils.showDeleteConfirmation(GroupPictureCommentsActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (dialog instanceof Dialog) {
                                Dialog dlg = (Dialog) dialog;
                                View remoteCheckbox = dlg.findViewById(R.id.group_picture_delete_remote);
                                boolean remote = false;
                                if (remoteCheckbox instanceof SettingCompoundButton) {
                                    SettingCompoundButton checkbox = (SettingCompoundButton) remoteCheckbox;
                                    remote = checkbox.isChecked();
                                }
                                // Leaving the checkbox unchecked deletes only locally (true);
                                // checking it passes false, so the request is not limited to the
                                // local copy.
                                deletePicture(!remote);
                            }
                        }
                    }
                });
            } else if (canDelete.get()) {
                deletePicture(true);
            }
            return true;
        }
    };

    /**
     * Sends the delete request for the current picture, shows a toast and closes the activity,
     * regardless of the request's later outcome.
     */
    public final void deletePicture(boolean deleteLocally) {
        Alaska.getAppModels();
        Alaska.getBbidModel().send(ContactStore.Requests.deletePicture(deleteLocally, currentPictureUri.get()));
        UiUtils.showToast(this, getString(R.string.picture_deleted));
        finish();
    }


    /**
     * Lets views holding this activity as a ChromeToggleListener use the same toggle as
     * onChromeToggle.
     */
    @Override
    public final void toggleChrome() {
        onChromeToggle();
    }
}
