/*
 * Shows an owned channel's posts and tracks that channel's pending posts, read from a shared
 * "pendingPost" collection. While the screen is resumed, a background task recounts those posts.
 * It switches a lazily shown banner between an error message with a reload button and an uploading
 * indicator. The reload button starts a task that waits for the channel to load, then sends one
 * list-remove and one list-add request to recreate every post counted as an error. Menu items
 * appear only once the channel has loaded, and returning from the add-post screen with
 * uploadedResultCode shows the uploading state at once.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.model.DataStore.AppRequestFactory;
import com.welbetia.model.PendingPost;
import com.welbetia.model.PendingPost.PostState;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for showing the posts of an owned channel.
 * Responsible for re-sending failed pending posts as well.
 * Subscribed to the pendingPost datatype.
 */
public class ViewOwnedChannelActivity extends BaseChannelActivity {
    /**
     * Holds pending posts of every channel, so each loop below filters by getChannelUri().
     */
    private final QueryResult<PendingPost> pendingPostStore = Alaska.getMainModel().getCollection(new ApiQuery("pendingPost"), PendingPost.class);

    /**
     * Found in onCreate. The banner views below stay null until ensureErrorLayout fills them.
     */
    private View errorLayoutStub;
    /**
     * Acts as the marker for the whole banner: when it is non-null, every banner view field below
     * has been looked up.
     */
    private View errorLayout;
    private TextView channelPostError;
    private ImageButton channelPostErrorReload;
    private ImageView channelPostShadow;
    private ImageView channelUploadingShadow;
    private TextView channelPostUploading;
    private ProgressBar channelPostProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        errorLayoutStub = findViewById(R.id.channel_post_error_layout_stub);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The items are only changed inside a task that first checks the channel has loaded
        // (exists is not TriState.MAYBE).
        if (menu != null) {
            // build menu options only when the channel is loaded
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    
                    // if channel is uninitialized, leave
                    if (channelLoader.get().exists == TriState.MAYBE) {
                        return false;
                    }

                    // buttons
                    MenuItem invite = menu.findItem(R.id.menu_channel_invite);
                    if (invite != null) {
                        invite.setVisible(true);
                    }
                    MenuItem menuAbove = menu.findItem(R.id.button_channel_add_post);
                    if (menuAbove != null) {
                        menuAbove.setVisible(true);
                    }

                    // option menu items
                    MenuItem addPost = menu.findItem(R.id.menu_channel_add_post);
                    if (addPost != null) {
                        addPost.setVisible(true);
                    }


                    // The items above are made visible first, then the whole group is disabled, so
                    // a disabled channel shows them without letting them be used.
                    if (channelLoader.get().disabled) {
                        menu.setGroupEnabled(R.id.menu_view_channel, false);
                    }


                    return true;
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.button_channel_add_post:
            case R.id.menu_channel_add_post:
                // The toolbar button and the overflow item both open the add-post screen with
                // request code 1. onActivityResult matches that code against uploadedResultCode.
                Intent intent = new Intent(ViewOwnedChannelActivity.this, AddChannelPostActivity.class);
                intent.putExtra("channelURI", getChannelUri());
                intent.putExtra("initiator", AddChannelPostActivity.ownedChannelRequestCode);
                startActivityForResult(intent, 1);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected final void handleChannelAction() {
        ChannelUtils.handleChannelAction(getChannelUri(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 with result 2 switches the banner to uploading before refreshTask's next pass
        // recounts. Request 100 with RESULT_OK goes to ChannelUtils.handleFileResult and skips
        // super. Any other pair goes to super.
        if (requestCode == 1 && resultCode == uploadedResultCode) {
            // Clean up errors views so that user can see the uploading progress
            hideErrorViews();
            showUploadingViews();
        } else if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            ChannelUtils.handleFileResult(this, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The refresh runs only between onResume and onPause; cleanup stops it as well.
        refreshTask.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTask.start();
    }

    private void hideErrorViews() {
        // Does nothing until the banner has been shown once. Only the error parts are hidden, and
        // the uploading parts keep their state.
        if (errorLayout != null) {
            channelPostError.setVisibility(View.GONE);
            channelPostErrorReload.setVisibility(View.GONE);
            channelPostShadow.setVisibility(View.GONE);
        }
    }

    private void showUploadingViews() {
        // The banner may not exist yet here, for example on the first return from the add-post
        // screen, so it is set up first.
        ensureErrorLayout();
        channelPostUploading.setVisibility(View.VISIBLE);
        channelPostProgressBar.setVisibility(View.VISIBLE);
        channelUploadingShadow.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the error layout stub and looks up its views on first use
     */
    private void ensureErrorLayout() {
        if (errorLayout == null) {
            // The stub is shown before the lookups below, which expect the banner views to be
            // present once it is visible.
            errorLayoutStub.setVisibility(View.VISIBLE);
            errorLayout = findViewById(R.id.channel_post_error_layout);
            channelPostError = (TextView) findViewById(R.id.channel_post_error);
            channelPostErrorReload = (ImageButton) findViewById(R.id.channel_post_error_reload);
            channelPostShadow = (ImageView) findViewById(R.id.channel_post_shadow);
            channelUploadingShadow = (ImageView) findViewById(R.id.channel_uploading_shadow);
            channelPostUploading = (TextView) findViewById(R.id.channel_post_uploading);
            channelPostProgressBar = (ProgressBar) findViewById(R.id.channel_post_progress_bar);
        }
    }

    /**
     * Listener for reload click
     */
    private final View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UiLogger.logDebug("mResendButtonListener Clicked", ViewOwnedChannelActivity.class);
            // The click only starts the task; the delete-and-recreate work happens in
            // resendTask.runUntilTrue.
            resendTask.start();
        }
    };

    /**
     * Starts the upload again for all pending posts of this channel whose state is not Unspecified.
     * Each of them is deleted and created anew.
     */
    private final TaskRunner resendTask = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            // if channel is uninitialized, leave
            if (channelLoader.get().exists == TriState.MAYBE) {
                // While the channel is still loading, nothing is hidden or sent and false is
                // returned.
                return false;
            }

            // The banner switches to uploading before the requests are built, and refreshTask
            // corrects it on its next pass.
            hideErrorViews();
            showUploadingViews();

            // iterate through all pending posts and repost the ones that have state not unspecified
            List<JSONObject> deleteRequests = new LinkedList<JSONObject>();
            List<JSONObject> createRequests = new LinkedList<JSONObject>();
            for (PendingPost pendingPost : pendingPostStore.get()) {
                // Same filter as refreshTask's error count, so reload resends exactly the posts
                // that were counted as errors.
                if (pendingPost.channelUri.equals(getChannelUri()) && pendingPost.state != PostState.Unspecified) {
                    try {
                        // create delete request for the pending post
                        JSONObject deleteRequestBody = new JSONObject();
                        // Each matching post yields a pair of requests: a delete by its id, and a
                        // create body copied from its fields.
                        deleteRequestBody.put("id", pendingPost.id);
                        deleteRequests.add(deleteRequestBody);

                        // create create request for the pending post
                        JSONObject createRequestBody = new JSONObject();
                        createRequestBody.put("title", pendingPost.title);
                        String content = pendingPost.content;
                        // Content longer than 400 chars is cut to its first 400, so a 550-char
                        // post sends 400 and a 300-char post is unchanged.
                        if (content.length() > 400) {
                            content = content.substring(0, 400);
                        }
                        createRequestBody.put("content", content);
                        createRequestBody.put("channelUri", pendingPost.channelUri);

                        // check for media
                        if (pendingPost.imagePath != null && !StringUtils.isEmpty(pendingPost.imagePath)) {
                            createRequestBody.put("imagePath", pendingPost.imagePath);
                            if (!StringUtils.isEmpty(pendingPost.imageHash)) {
                                createRequestBody.put("imageHash", pendingPost.imageHash);
                            }
                        }

                        createRequests.add(createRequestBody);
                    } catch (JSONException e) {
                        // The error is logged and the loop moves on to the next post.
                        UiLogger.logError(e);
                    }
                }
            }

            // dispatch requests
            Alaska.getMainModel().send(AppRequestFactory.listRemove(deleteRequests, "pendingPost"));
            // Removals are sent before creations. Both requests go out even when the lists are
            // empty, for example when no post of this channel has an error.
            Alaska.getMainModel().send(AppRequestFactory.listAdd(createRequests, "pendingPost"));

            return true;
        }
    };

    /**
     * Listens for changes to pending posts and will show errors accordingly, or uploading indicators if there are
     * any posts in pending state but none with errors.
     */
    private final BackgroundTask refreshTask = new BackgroundTask((byte) 0) {

        @Override
        protected void run() throws TaskException {
            try {
                // check for errors and upload status
                int errorCount = 0;
                int uploadingCount = 0;
                // Only this channel's posts count. A state other than Unspecified adds to
                // errorCount and Unspecified adds to uploadingCount. For example, one post with an
                // error and two Unspecified posts give 1 and 2, and because errors take priority
                // only the single-error text is shown.
                for (PendingPost pendingPost : pendingPostStore.get()) {
                    if (pendingPost.channelUri.equals(getChannelUri()) && pendingPost.state != PostState.Unspecified) {
                        errorCount++;
                    } else {
                        if (pendingPost.channelUri.equals(getChannelUri())
                                && pendingPost.state == PostState.Unspecified) {
                            uploadingCount++;
                        }
                    }
                }
                if (errorCount > 0) { // if any post has error, show it
                    // The uploading parts are hidden only if the banner already exists;
                    // ensureErrorLayout then makes sure the error views exist before they are
                    // shown.
                    if (errorLayout != null) {
                        channelPostUploading.setVisibility(View.GONE);
                        channelPostProgressBar.setVisibility(View.GONE);
                        channelUploadingShadow.setVisibility(View.GONE);
                    }

                    ensureErrorLayout();
                    channelPostError.setVisibility(View.VISIBLE);
                    channelPostErrorReload.setVisibility(View.VISIBLE);
                    // The listener is set again on every pass, which only replaces it with the
                    // same object.
                    channelPostErrorReload.setOnClickListener(resendClickListener);
                    channelPostShadow.setVisibility(View.VISIBLE);

                    if (errorCount == 1) {
                        // One error uses the singular string. For more, the count goes into the
                        // multiple-error format, so 3 errors format that string with 3.
                        channelPostError.setText(getResources().getString(R.string.channel_post_default_error));
                    } else if (errorCount > 1) {
                        channelPostError.setText(String.format(
                                getResources().getString(R.string.channel_post_multiple_error), errorCount));
                    }

                } else if (errorCount == 0) {
                    // errorCount is never negative, so this branch covers every pass without
                    // errors.
                    hideErrorViews();
                    if (uploadingCount > 0) {
                        showUploadingViews();
                        if (uploadingCount == 1) {
                            channelPostUploading.setText(getResources().getString(
                                    R.string.channel_post_default_uploading));
                        } else if (uploadingCount > 1) {
                            channelPostUploading.setText(String.format(
                                    getResources().getString(R.string.channel_post_multiple_uploading), uploadingCount));
                        }
                    }

                    // With nothing pending, the uploading parts are hidden only if the banner
                    // already exists; it is never set up just to be hidden.
                    if (uploadingCount == 0) {
                        if (errorLayout != null) {
                            channelPostUploading.setVisibility(View.GONE);
                            channelPostProgressBar.setVisibility(View.GONE);
                            channelUploadingShadow.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in a pass is logged and does not leave run.
                UiLogger.logError(e);
            }
        }
    };

    @Override
    protected final void cleanup() throws TaskException {
        super.cleanup();
        // The refresh task is stopped after the base cleanup, matching the stop in onPause.
        refreshTask.stop();
    }

    /**
     * The result the add-post screen gives when it added a post (this screen then shows it).
     */
    public static final int uploadedResultCode = 2;
}
