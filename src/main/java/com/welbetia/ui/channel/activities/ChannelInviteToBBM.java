/*
 * Shows one user's avatar and display name, taken from the intent extras, with an options menu for
 * opening a chat. A BackgroundTask is built in onCreate and reads the main model; it branches on
 * the contact state for userUri. When that state is YES, or the contact is the local user, it
 * shows the model's avatar, or the default avatar when the content is empty, and records in
 * protectedChat whether this is the local user. When the state is NO and the contact is not the
 * local user, it loads imageUri over HTTP. The opening-chat item resolves the conversation uri
 * before it starts ConversationActivity.
 */
package com.welbetia.ui.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Contact2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

public class ChannelInviteToBBM extends BaseActivity {

    /**
     * Remote avatar address; when empty, the task uses the model's avatar if the contact exists,
     * else the default avatar.
     */
    String imageUri;
    /**
     * Key for the contact lookup, for both contact-state checks and for creating the conversation.
     */
    String userUri;
    private String userName;
    /**
     * True only when the task last found the contact to be the local user; onPrepareOptionsMenu
     * reads it to show or hide the reset item.
     */
    boolean protectedChat;

    ObservingImageView avatarView;

    private InlineImageTextView userNameView;

    ProgressBar progressBar;

    private BackgroundTask refreshTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_invite_to_bbm);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, "");

        // Get the values sent with the intent
        Bundle extras = getIntent().getExtras();
        imageUri = extras.getString("imageUri");
        userName = extras.getString("userName");
        userUri = extras.getString("userUri");

        // Setup the avatar
        avatarView = (ObservingImageView) findViewById(R.id.channel_invite_to_bbm_user_avatar);
        avatarView.setLimitedLengthAnimation(false);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Clicks on the avatar do nothing
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.channel_invite_to_bbm_progress_bar);
        // Shown until a task run finds the contact state to be YES or NO; in any other state
        // neither branch runs and the bar stays up.
        progressBar.setVisibility(View.VISIBLE);
        // Created here but run only between onResume and onPause, which start and stop
        // it.
        refreshTask = new BackgroundTask((byte) 0) {
            @Override
            protected final void run() throws TaskException {
                Contact2 contact = Alaska.getMainModel().getContact(userUri);
                Alaska.getAppModels();
                String userKey = Alaska.getMainModel().localUri();
                // For example, a contact that exists and whose userKey equals the local uri counts
                // as the current user even when its contact state is not YES.
                boolean currentUser = (contact.exists == TriState.YES && TextUtils.equals(contact.userKey, userKey));
                Alaska.getAppModels();
                if (Alaska.getMainModel().getContactState(userUri) == TriState.YES || currentUser) {
                    progressBar.setVisibility(View.GONE);
                    avatarView.setVisibility(View.VISIBLE);
                    Result<AvatarContent> x = Alaska.getMainModel().getAvatar(contact);
                    // A zero-size avatar means there is no picture to observe, so the fixed
                    // default drawable is shown instead.
                    if (x.get().getSize() == 0) {
                        avatarView.setImageDrawable(Alaska.getMainModel().avatars.getDefaultAvatar());
                    }
                    else {
                        avatarView.setObservableImage(x);
                    }

                    // The menu is rebuilt only when the flag flips, not on every run of the task.
                    if (currentUser != protectedChat) {
                        protectedChat = currentUser;
                        invalidateOptionsMenu();
                    }
                }

                Alaska.getAppModels();
                // This cannot overlap the first branch: the state is not both YES and NO, and this
                // branch also needs the contact not to be the local user.
                if (Alaska.getMainModel().getContactState(userUri) == TriState.NO && !currentUser) {

                    progressBar.setVisibility(View.GONE);
                    avatarView.setVisibility(View.VISIBLE);

                    if (StringUtils.isEmpty(imageUri)) {
                        if (contact.exists == TriState.YES) {
                            avatarView.setObservableImage(Alaska.getMainModel().getAvatar(contact));
                        }
                        else {
                            avatarView.setImageDrawable(Alaska.getMainModel().avatars.getDefaultAvatar());
                        }
                    }
                    else {
                        // Decodes the image at the avatar view's current width; the view was made
                        // square in onCreate.
                        ImageLoader imageLoader = new ImageLoader(ChannelInviteToBBM.this,
                                avatarView.getWidth());

                        HttpFetcher httpFetcher = new HttpFetcher(ChannelInviteToBBM.this, ChannelInviteToBBM.this,
                                true, 60, HttpFetcher.Priority.MEDIUM);
                        imageLoader.addFetcher(httpFetcher);

                        imageLoader.loadImage(imageUri, avatarView);
                    }
                }
            }
        };

        // Setup the display name
        userNameView = (InlineImageTextView) findViewById(R.id.channel_invite_to_bbm_user_name);
        userNameView.setText(userName);

        // Make the avatar view square, as wide as the display
        int size = ImageUtil.getDisplaySize(this).x;
        avatarView.getLayoutParams().width = size;
        avatarView.getLayoutParams().height = size;
        avatarView.requestLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invite_channel, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Leaves the reset item hidden unless the task has marked the contact as the local user.
        MenuItem invite_to_bbm_item = menu.findItem(R.id.reset_protected_chat);
        invite_to_bbm_item.setVisible(protectedChat);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
            // Consumed with no further action.
            case R.id.channel_invite:
                result = true;
                break;
            case R.id.channel_openchat:
                // The future may complete later, so the intent is started from the listener;
                // directExecutor runs that listener on the thread that completes the future, or at
                // once if it is already done.
                final ListenableFuture<String> conversationCreation = MessageFormatter.getOrCreateConversation(userUri);
                final Intent openChat = new Intent(this, ConversationActivity.class);
                conversationCreation.addListener(new Runnable() {
                    @Override
                    public void run() {
                        String uri;
                        try {
                            // Runs once the conversation uri is available; on failure the error is
                            // logged and the chat still opens without a conversation_uri extra.
                            uri = conversationCreation.get();
                            openChat.putExtra("conversation_uri", uri);
                        }
                        catch (Exception e) {
                            AppLogger.logError(e);
                        }
                        startActivity(openChat);
                    }
                }, MoreExecutors.directExecutor());
                result = true;
                break;
        }
        // Ids other than the two handled return false, and the superclass handler is not called.
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshTask.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTask.start();
    }
}
