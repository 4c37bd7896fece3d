/*
 * Shows a pending private-chat request for one conversation named by intent extras, with accept
 * and decline buttons for incoming requests and only decline for outgoing ones. onCreate reads the
 * conversation Uri and direction, onStart wires the buttons and finds the name and avatar views,
 * and a background task started in onResume and stopped in onPause refreshes the contact details.
 * The buttons and back press send channel actions to the main model rather than changing the
 * screen directly, and the refresh closes the activity once the request is no longer pending or
 * the conversation is gone.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.requests.ChannelKind;
import com.welbetia.ui.AvatarView;
import com.welbetia.util.TriState;

/**
 * Handles incoming and outgoing conversation requests. It adjusts based on whether a request is incoming.
 */
public class PrivateChatRequestActivity extends BaliWatchedActivity {
    /**
     * Uri of the conversation whose request is shown; every action sent from this screen targets
     * it.
     */
    private String conversationUri;
    /**
     * True when the request was received rather than sent; it picks which buttons and subtitle
     * onStart sets up.
     */
    private boolean incoming;
    private TextView displayNameText;
    private AvatarView avatarView;
    /**
     * Task that updates the conversation information. Used to detect when a request is dismissed so that this
     * activity can close itself
     */
    private BackgroundTask updateTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            Conversation conversation = Alaska.getMainModel().getConversation(conversationUri);
            // Any existence state other than YES or NO changes nothing, leaving the screen as it
            // is until a later run.
            if (conversation.exists == TriState.YES) { // Got the conversation; update information

                // The first participant is used as the contact shown; with no participants the
                // name, avatar and title keep their earlier values.
                if (conversation.participants.size() > 0) {
                    Contact2 contact = Alaska.getMainModel().getContact(conversation.participants.get(0));
                    displayNameText.setText(MessageFormatter.rawDisplayName(contact));

                    final Result<AvatarContent> result =  Alaska.getMainModel().getAvatar(contact);

                        avatarView.setContent(result.get());


                    // The title joins the subtitle string and the contact's display name with one
                    // space.
                    PrivateChatRequestActivity.this.setTitle(getString(R.string.private_chat_request_incoming_subtitle) + " " + MessageFormatter.rawDisplayName(contact));
                }

                // End this activity if that conversation no longer has a pending request
                ConversationUtil.RequestInfo requestInfo = new ConversationUtil.RequestInfo(conversation.requestData);
                if (requestInfo.state != ConversationUtil.RequestState.STATE_REQUESTED) {
                    PrivateChatRequestActivity.this.finish();
                }
            } else if (conversation.exists == TriState.NO) {
                // A conversation known not to exist also closes the screen.
                PrivateChatRequestActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_private_chat_request);

        //Get intent data
        conversationUri = getIntent().getStringExtra("extra_conversation_uri");
        // A missing extra counts as an outgoing request.
        incoming = getIntent().getBooleanExtra("extra_is_incoming", false);

        setTitle(getString(R.string.private_chat_request_incoming_subtitle));

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Subtitle view whose text says whether the request is incoming or outgoing.
        TextView callTypeTextView = (TextView) findViewById(R.id.incomingCallTypeText);

        //Setup view based on whether this was an incoming request
        if (incoming) {
            // Incoming requests show accept, which sends an Accept action; decline sends Remove
            // for the same conversation.
            View mAcceptButton = findViewById(R.id.acceptCallButton);
            mAcceptButton.setVisibility(View.VISIBLE);
            View mDeclineButton = findViewById(R.id.ignoreCallButton);
            mAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Alaska.getMainModel().send(DataStore.AppRequestFactory.create(ChannelKind.ChannelAction.Operation.Accept, conversationUri));
                }
            });
            mDeclineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Alaska.getMainModel().send(DataStore.AppRequestFactory.create(ChannelKind.ChannelAction.Operation.Remove, conversationUri));
                }
            });
            callTypeTextView.setText(R.string.private_chat_request_incoming_subtitle);
        } else {
            // Outgoing requests cannot be accepted from here, so the accept button is removed from
            // the layout.
            findViewById(R.id.acceptCallButton).setVisibility(View.GONE);
            View declineButton = findViewById(R.id.ignoreCallButton);
            // Decline button should delete the pending conversation request
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Alaska.getMainModel().send(DataStore.AppRequestFactory.create(ChannelKind.ChannelAction.Operation.Remove, conversationUri));
                }
            });
            callTypeTextView.setText(R.string.private_chat_request_outgoing_subtitle);
        }

        // These views are found here, before onResume starts updateTask, so the task's first run
        // has them set.
        displayNameText = (TextView) findViewById(R.id.incomingCallDisplayName);
        avatarView = (AvatarView)findViewById(R.id.incomingCallerAvatar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The task runs only while the activity is in the foreground; onPause stops it again.
        updateTask.start();
    }

    @Override
    protected void onPause() {
        updateTask.stop();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //Get intent data
        conversationUri = intent.getStringExtra("extra_conversation_uri");
        // The click listeners and updateTask read conversationUri when they run, so they use the
        // new value; button visibility and the subtitle depend on incoming and are redone only in
        // onStart.
        incoming = intent.getBooleanExtra("extra_is_incoming", false);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity first; the Remove action is still sent
        // afterwards.
        super.onBackPressed();
        //A back press declines the request.
        Alaska.getMainModel().send(DataStore.AppRequestFactory.create(ChannelKind.ChannelAction.Operation.Remove, conversationUri));
    }
}
