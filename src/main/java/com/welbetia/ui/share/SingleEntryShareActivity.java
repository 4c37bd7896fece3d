/*
 * Handles incoming share and forward intents. onCreate sorts each intent into a numeric share type
 * (100 plain text, 111 HTML text, 110 images, 200 other file, 101 and 102 forwarded messages) and
 * stores the matching text, file URI or image list. When the intent names a direct-share
 * conversation, user or group, the payload is sent straight there and the activity finishes.
 * Otherwise a ViewPager shows conversation, contact and group picker pages, each built with the
 * same bundle from getShareArguments. onResume checks the payload and asks for storage permission,
 * and text from the toolbar SearchView is pushed to every page fragment that listens for queries.
 */
package com.welbetia.ui.share;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.PYK.ContactItem;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.BbmTablayout;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.main.customControls.SplatableImageView;
import com.welbetia.bali.ui.main.drawer.ReversiblePagerAdapter;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.ui.SearchEditText;
import com.welbetia.util.ContactNavigator;
import com.welbetia.util.FileUtils;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.ShareFileHelper;
import com.welbetia.util.ShareLauncher;
import com.welbetia.util.UiUtils;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SingleEntryShareActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        BbmTablayout.TabClickListener {

    private ViewPager mViewPager;
    private SharePagerAdapter mPagerAdapter;
    // Page types: 0 conversations, 1 contacts, 2 groups
    private int[] mPageTypes = {0, 1, 2};
    /**
     * Stays -1 until onCreate recognises the intent, and remains -1 for invalid shares;
     * getShareArguments and the checks in onResume handle -1 through their default branches.
     */
    int mShareType = -1;
    private String mSharedText;
    private Uri mSharedFileUri;
    /**
     * Holds at most 30 entries once onCreate has run; a larger SEND_MULTIPLE list is cut down and
     * mTruncateImages is set.
     */
    private ArrayList<Uri> mSharedImageUris;
    /**
     * Set when the intent cannot be shared; onResume then shows a toast and finishes instead of
     * showing the pages.
     */
    private boolean mInvalidShare = false;
    /**
     * Makes onResume show the selection-limit toast once in place of the permission request.
     */
    private boolean mTruncateImages = false;
    ShareFileHelper mShareFileHelper;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent3().inject(this);
        setContentView(R.layout.activity_single_entry_share);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Single-item sends are sorted by MIME type. The text types pass through
        // extractSharedContent, which may still switch the type to 200 when a stream is attached.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                mShareType = 100;
                extractSharedContent(intent);
            } else if ("text/html".equals(type)) {
                mShareType = 111;
                extractSharedContent(intent);
            } else if (type.startsWith("image/")) {
                mShareType = 110;
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    mSharedImageUris = new ArrayList<>();
                    mSharedImageUris.add(imageUri);
                }
            } else {
                // Any other MIME type counts as a generic file; an invalid URI leaves
                // mSharedFileUri null, and the check in onResume then catches it.
                mShareType = 200;
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (UiUtils.isValidUri(fileUri)) {
                    mSharedFileUri = fileUri;
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // Multiple items count as images when the MIME type says so or when the list passes
            // containsOnlyShareableMedia. For example, 35 images keep the first 30 and set
            // mTruncateImages.
            if (type.startsWith("image/") || (imageUris != null && containsOnlyShareableMedia(imageUris))) {
                mShareType = 110;
                mSharedImageUris = imageUris;
                if (mSharedImageUris != null && mSharedImageUris.size() > 30) {
                    mTruncateImages = true;
                    // subList(...).clear() removes the items in place from the intent's own list,
                    // dropping every entry from index 30 onward.
                    mSharedImageUris.subList(30, mSharedImageUris.size()).clear();
                }
            } else {
                mInvalidShare = true;
            }
        } else if (intent.getStringExtra("forwardMessageToConversation") != null) {
            mShareType = 101;
            mSharedText = intent.getStringExtra("forwardMessageToConversation");
            intent.removeExtra("forwardMessageToConversation");
        } else if (intent.getStringExtra("forwardLargeMessageToConversation") != null) {
            mShareType = 102;
            mSharedText = intent.getStringExtra("forwardLargeMessageToConversation");
            intent.removeExtra("forwardLargeMessageToConversation");
        } else {
            mInvalidShare = true;
        }

        // For direct share, an extra naming a conversation, a user or a group (checked in that
        // order) sends the payload at once and finishes, skipping the picker pages.
        if (UiUtils.isDirectShareSupported()) {
            String convoUri = intent.getStringExtra("directShareConv");
            boolean isDirectShare = false;
            if (convoUri != null && convoUri.length() > 0) {
                if (UiUtils.isValidUri(Uri.parse(convoUri))) {
                    Conversation conversation = Alaska.getMainModel().getConversation(convoUri);
                    // ContactNavigator.shareFile takes a Uri, so the payload from
                    // getShareArguments is first converted from a String or Uri; any other type is
                    // only logged.
                    if (mShareType == 200) {
                        Object sharePath = ShareLauncher.getShareData(getShareArguments());
                        if (sharePath == null) {
                            UiLogger.logWarning("NULL data mShareType=" + mShareType + " for ConvUri=" + convoUri + " conv=" + conversation);
                        } else {
                            Uri fileUri = null;
                            if (sharePath instanceof String) {
                                fileUri = Uri.parse((String) sharePath);
                            } else if (sharePath instanceof Uri) {
                                fileUri = (Uri) sharePath;
                            } else {
                                UiLogger.logWarning("Invalid data " + sharePath + " type=" + String.valueOf(sharePath.getClass()) + " mShareType=" + mShareType + " for ConvUri=" + convoUri + " conv=" + conversation);
                            }
                            if (fileUri != null) {
                                UiLogger.logDebug("will directShare other file type to conversation ConvUri=" + convoUri + " conv=" + conversation + " exists=" + conversation.exists);
                                try {
                                    // An IOException is only logged; the activity still finishes
                                    // below.
                                    ContactNavigator.shareFile(conversation.uri, this, fileUri, null, 0);
                                } catch (IOException e) {
                                    UiLogger.logError(e, "Unable to share with conversation=" + conversation.uri + " fileUri=" + fileUri);
                                }
                            }
                        }
                    } else {
                        UiLogger.logDebug("will directShare to conversation ConvUri=" + convoUri +" conv=" + conversation + " exists=" + conversation.exists + " mShareType=" + mShareType);
                        ShareLauncher.sendToConversation(this, mShareType, ShareLauncher.getShareData(getShareArguments()), conversation);
                    }

                    isDirectShare = true;
                    finish();
                } else {
                    UiLogger.logWarning("Ignoring " + convoUri);
                }
            } else {
                String userUri = intent.getStringExtra("directShareUserUri");
                if (userUri != null && userUri.length() > 0) {
                    if (UiUtils.isValidUri(Uri.parse(userUri))) {
                        Contact2 contact = Alaska.getMainModel().getContact(userUri);
                        isDirectShare = true;
                        UiLogger.logDebug("will share to user directShareUserUri=" + userUri  + " user=" + contact + " exists=" + contact.exists);
                        ShareLauncher.sendToContact(this, mShareType, ShareLauncher.getShareData(getShareArguments()), new ContactItem(contact));
                        finish();
                    } else {
                        UiLogger.logWarning("Ignoring " + userUri);
                    }
                } else {
                    final String groupUri = intent.getStringExtra("directShareGroupUri");
                    if (groupUri != null && groupUri.length() > 0) {
                        if (UiUtils.isValidUri(Uri.parse(groupUri))) {
                            // When the group's conversation URI is supplied, the share goes
                            // straight to it; without that URI, the group's default chat is looked
                            // up in a background task.
                            String groupConvUri = intent.getStringExtra("directShareGroupConv");
                            if (groupConvUri != null && groupConvUri.length() > 0) {
                                if (!UiUtils.isValidUri(Uri.parse(groupConvUri))) {
                                    UiLogger.logWarning("Ignoring " + groupConvUri);
                                } else {
                                    UiLogger.logDebug("will directShare to conversation ConvUri=" + groupConvUri
                                            + " groupUri=" + groupUri);
                                    ShareLauncher.sendToGroup(this, mShareType,
                                            ShareLauncher.getShareData(getShareArguments()), groupUri, groupConvUri);
                                    isDirectShare = true;
                                    finish();
                                }
                            } else {
                                UiLogger.logDebug("will directShare to groupUri=" + groupUri + " and lookup its conv...");
                                // The task returns false while the group conversation query is
                                // still pending, and true once it has searched, whether or not a
                                // match was found; the activity finishes straight away without
                                // waiting for the task.
                                TaskRunner.run(new Task2() {
                                    @Override
                                    public final boolean run() throws TaskException {
                                        QueryResult list = Alaska.getBbidModel().getGroupConversations();
                                        if (!list.isPending()) {
                                            UiLogger.logDebug("Will look through " + ((List) list.get()).size() + " group conversations for groupUri=" + groupUri);
                                            for (Object item : (List) list.get()) {
                                                ContactRecord group = (ContactRecord) item;
                                                // Only the conversation flagged defaultChat for this
                                                // groupUri receives the share; the loop stops at the
                                                // first match.
                                                if (group.defaultChat && groupUri.equals(group.groupUri)) {
                                                    UiLogger.logDebug("found generalDiscussion with convo.uri=" + group.uri + " for groupUri=" + groupUri);
                                                    ShareLauncher.sendToGroup(SingleEntryShareActivity.this, mShareType,
                                                            ShareLauncher.getShareData(getShareArguments()), groupUri, group.uri);
                                                    return true;
                                                }
                                            }
                                            UiLogger.logWarning("Did not find generalDiscussion in " + ((List) list.get()).size() + " group conversations for groupUri=" + groupUri);
                                            return true;
                                        } else {
                                            UiLogger.logDebug("groupConversationList not ready yet");
                                            return false;
                                        }
                                    }
                                });
                                isDirectShare = true;
                                finish();
                            }
                        } else {
                            UiLogger.logWarning("Ignoring " + groupUri);
                        }
                    }
                }
            }
            // finish() has already been called for a direct share, so no toolbar or pager is
            // built.
            if (isDirectShare) {
                return;
            }
        }


        final ButtonToolbar buttonToolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        buttonToolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY);

        // Forward types 101 and 102 get the forward title, and every other type gets the share
        // title.
        final String toolbarTitle = mShareType == 101 ||
                mShareType == 102 ?
                getResources().getString(R.string.bbm_forward) :
                getResources().getString(R.string.bbm_share);

        buttonToolbar.setTitle(toolbarTitle);

        setupToolbarNavigation(buttonToolbar, true,
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        UiLogger.logWarning("buttonToolbar Negative Button Clicked", SingleEntryShareActivity.class);
                        finish();
                    }
                });

        // Only used contacts page if existing conversations aren't used.
        if (mShareType == 200
            || mShareType == 102) {
            // Types 200 and 102 show only the contacts page, so the tab strip is hidden below and
            // the conversation-based choice of first page is skipped.
            mPageTypes = new int[] { 1 };
        }

        mPagerAdapter = new SharePagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.main_viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // A limit of 3 keeps up to three pages alive at once, so propagateSearchQuery can reach
        // each page fragment through the FragmentManager.
        mViewPager.setOffscreenPageLimit(3);


        // Ints.indexOf returns -1 when a type is missing, so this branch runs only when the
        // conversations page is part of mPageTypes.
        if (Ints.indexOf(mPageTypes, 0) >= 0) {
            // Show the conversations page if there are any chats or group conversations, else the contacts page
            TaskRunner.run(new Task2() {
                @Override
                public final boolean run() throws TaskException {
                    QueryResult groupConversationList = Alaska.getBbidModel().getGroupConversations();
                    QueryResult chatConversationList = Alaska.getMainModel().getConversations();
                    if (!groupConversationList.isPending() && !chatConversationList.isPending()) {
                        // The contacts page opens first only when the chat list and the group
                        // conversation list are both empty; a single chat keeps the conversations
                        // page.
                        boolean noPagesAvailable = ((List) Alaska.getMainModel().getConversations().get()).size() <= 0
                                && ((List) groupConversationList.get()).size() <= 0;

                        int typeToShow = noPagesAvailable ? 1 : 0;
                        int initialPage = Ints.indexOf(mPageTypes, typeToShow);
                        if (initialPage >= 0) {
                            mViewPager.setCurrentItem(initialPage);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } else {
            // Only Contacts are available
            int contactsPageIndex = Ints.indexOf(mPageTypes, 1);
            // Index 0 is already the pager's starting page, so only a later index needs an
            // explicit move.
            if (contactsPageIndex > 0) {
                mViewPager.setCurrentItem(contactsPageIndex);
            }
        }

        BbmTablayout tabStrip = (BbmTablayout) findViewById(R.id.main_tabstrip);
        UiUtils.styleTabLayout(tabStrip);
        tabStrip.setDisplayStyle(BbmTablayout.DisplayStyle.DISPLAY_TITLE_ONLY);

        tabStrip.setupWithViewPager(mViewPager);
        tabStrip.setViewClickListener(this);

        // Hide the tab strip when only one page is shown
        if (mPageTypes.length <= 1) tabStrip.setVisibility(View.GONE);
    }

    /**
     * Accepts the list only if every file is a media type, apart from at most one limited-type
     * file. For example, two photos and one limited file pass, while two limited files fail on the
     * second. An empty list passes.
     */
    private boolean containsOnlyShareableMedia(List<Uri> imageUris) {
        boolean foundImage = false;
        for (Uri imageUri : imageUris) {
            String imagePath = FileUtils.getPath(this, imageUri);
            if (FileUtils.isLimitedFileType(imagePath)) {
                if (!foundImage) {
                    foundImage = true;
                } else {
                    return false;
                }
            } else if (!FileUtils.isMediaFileType(imagePath)) {
                return false;
            }
        }
        return true;
    }

    private void extractSharedContent(Intent intent) {
        // HTML text may arrive as a SpannableString or as a String; any other extra type leaves
        // mSharedText unchanged.
        if (mShareType == 111) {
            Object html = intent.getExtras().get(Intent.EXTRA_TEXT);
            if (html instanceof SpannableString) {
                SpannableString sSharedText = (SpannableString) html;
                mSharedText = TextUtils.isEmpty(sSharedText) ? "" : sSharedText.toString();
            } else if (html instanceof String) {
                mSharedText = (String) html;
            }
        } else {
            mSharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        }

        // The subject is put in front of the text on its own line unless the text already starts
        // with it. For example, subject "Hi" with text "there" gives "Hi\nthere", and a missing
        // text gives "Hi\n".
        if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            if (mSharedText == null) {
                mSharedText = "";
            }
            String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (!TextUtils.isEmpty(sharedSubject) && !mSharedText.startsWith(sharedSubject)) {
                mSharedText = sharedSubject + "\n" + mSharedText;
            }
        } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            mShareType = 200;
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (UiUtils.isValidUri(fileUri)) {
                mSharedFileUri = fileUri;
            }
        }
    }

    /**
     * Builds the bundle that every page fragment and every direct-share send reads. It always
     * holds the type, plus the one payload key that matches it. Type 200 with an invalid URI
     * carries no payload, and an unknown type carries only the type.
     */
    final Bundle getShareArguments() {
        Bundle args = new Bundle();
        args.putInt("com.welbetia.shareframework.shareType", mShareType);
        switch (mShareType) {
            case 100:
            case 111:
            case 101:
            case 102:
                args.putString("com.welbetia.shareframework.sharedText", mSharedText);
                break;
            case 200:
                if (UiUtils.isValidUri(mSharedFileUri)) {
                    args.putParcelable("com.welbetia.shareframework.sharedFile", mSharedFileUri);
                }
                break;
            case 110:
                args.putParcelableArrayList("com.welbetia.shareframework.imageUris", mSharedImageUris);
                break;
            default:
                break;
        }
        return args;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // An invalid share returns to the referring app's launch screen when the referrer is
        // another package, then finishes.
        if (mInvalidShare) {
            Toast.makeText(this, R.string.multiple_selection_type_toast, Toast.LENGTH_LONG).show();
            // Return to the app that started the share, if it was another app
            Uri referrer = ActivityCompat.getReferrer(this);
            if (referrer != null) {
                String host = referrer.getHost();
                // The referrer host is used as a package name; a host containing this app's own
                // package is skipped, so the app does not relaunch itself.
                if (host != null && !host.contains(getPackageName())) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(host);
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    }
                }
            }
            finish();
            return;
        }

        // Each listed type needs a non-empty payload; checkFailed receives the condition that must
        // hold, and a true result ends onResume here.
        switch(mShareType) {
            case 100:
            case 111:
            case 101:
                if (UiUtils.checkFailed(this, !TextUtils.isEmpty(mSharedText), "Shared text can not be null or empty")) return;
                break;
            case 200:
                if (UiUtils.checkFailed(this, mSharedFileUri != null, "Shared text can not be null or empty")) return;
                break;
            case 110:
                if (UiUtils.checkFailed(this, mSharedImageUris != null && mSharedImageUris.size() > 0, "Shared images can not be null or empty")) return;
                break;
            default:
                break;
        }

        // The truncation toast takes the place of the permission request; because the flag is
        // cleared here, the request comes on the next onResume.
        if (mTruncateImages) {
            UiLogger.logDebug("GroupPictureShareActivity truncated images Uri array size: " + mSharedImageUris.size() + " to 30");
            mSharedImageUris.subList(30, mSharedImageUris.size()).clear();
            mTruncateImages = false;
            UiUtils.showToast(this, getString(R.string.gallery_picture_selection_limit_toast, 30));
        } else {
            // Request code 28 links this request to the denial handling in
            // onRequestPermissionsResult.
            PermissionUtils.checkOrRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 28, R.string.rationale_write_external_storage, new PermissionUtils.ActivityCallback(this));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UiLogger.logDebug("SingleEntryShareActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android delivers empty arrays when a permission request is interrupted, so no decision
        // is made in that case.
        if (permissions.length == 0 && grantResults.length == 0) {
            UiLogger.logWarning("empty permissions and/or grantResults");
            return;
        }
        switch (requestCode) {
            case 28:
                // If any result is a denial, the denied dialog is shown, reusing request code 28
                // and the same activity callback.
                if (!PermissionUtils.allGranted(grantResults)) {
                    PermissionUtils.showDeniedDialog(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            R.string.rationale_write_external_storage_denied,
                            28,
                            new PermissionUtils.ActivityCallback(this));
                }
                break;
            default:
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_entry_share, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        if (searchMenuItem != null) {
            // The padding goes on the end side, which is the left edge in right-to-left layouts.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (UiUtils.isRtl()) {
                searchView.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.share_activity_search_view_padding_end),
                        0,
                        0,
                        0);
            } else {
                searchView.setPadding(
                        0,
                        0,
                        getResources().getDimensionPixelSize(R.dimen.share_activity_search_view_padding_end),
                        0);

            }
            searchView.setQueryHint(getString(R.string.search));
            // Submit and change events both go to propagateSearchQuery, so the pages filter as the
            // user types.
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public final class SharePagerAdapter extends ReversiblePagerAdapter {
        public SharePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int pos) {
            Fragment f;

            // Each position's entry in mPageTypes passes through toPosition before a fragment is
            // chosen; an unmatched value falls back to the contacts page.
            switch (toPosition(mPageTypes[pos])) {
                case 0:
                    f = new ShareConversationFragment();
                    break;
                case 1:
                    f = new ShareContactFragment();
                    break;
                case 2:
                    f = new ShareGroupFragment();
                    break;
                default:
                    f = new ShareContactFragment();
            }

            // Each page gets its own bundle from getShareArguments, built from the share fields as
            // they are when the page is created.
            f.setArguments(getShareArguments());

            return f;
        }

        @Override
        public final int getPageType(int position) {
            return -1;
        }

        @Override
        public final int getCount() {
            // Three pages normally, or one for types 200 and 102, matching mPageTypes.
            return mPageTypes.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            String title = null;
            // An unmatched value leaves the title null.
            switch (toPosition(mPageTypes[position])) {
                case 0:
                    title = getString(R.string.share_activity_header_conversations);
                    break;
                case 1:
                    title = getString(R.string.share_activity_header_contacts);
                    break;
                case 2:
                    title = getString(R.string.share_activity_header_groups);
                    break;
            }
            return title;
        }

        @Override
        public final int getPageId(int position) {
            int resId;
            switch (toPosition(mPageTypes[position])) {
                case 0:
                // Unmatched values fall back to the chat icon along with case 0.
                default:
                    resId = R.drawable.main_tab_selector_chat;
                    break;
                case 1:
                    resId = R.drawable.main_tab_selector_contacts;
                    break;
                case 2:
                    resId = R.drawable.ic_nav_groups;
                    break;
            }
            return resId;
        }

        @Override
        public final View getPageView(int position) {
            // Each tab shows the icon from getPageId for its position.
            ImageView img = new SplatableImageView(getApplicationContext());
            img.setImageResource(getPageId(position));
            return img;
        }
    }

    @Override
    public final void onTabClick(int position) {
        if (null != mViewPager) {
            mViewPager.setCurrentItem(position, true);
        }
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        propagateSearchQuery(query);
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        propagateSearchQuery(newText);
        return true;
    }

    // This helper propagate search to all pages in ViewPager
    private  void propagateSearchQuery(String query) {
        FragmentManager manager = getSupportFragmentManager();
        if (null != manager) {
            List<Fragment> fragments = manager.getFragments();
            if (null != fragments) {
                for (Fragment fragment : fragments) {
                    if (null != fragment && fragment instanceof SearchEditText.QueryListener) {
                        ((SearchEditText.QueryListener) fragment).onQueryChanged(query);
                    }
                }
            }
        }
    }
}
