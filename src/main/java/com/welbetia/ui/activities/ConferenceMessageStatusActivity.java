/*
 * Shows one conference message together with each recipient's delivery status, and closes itself
 * on a tap or on a broadcast. onCreate reads a message id and a conversation uri from the intent.
 * It then runs a task that fills in the message text once the store knows whether the message
 * exists, and sets up a list over statusEntries, which stays empty until a reply arrives. On each
 * resume the activity registers for service events and a stop broadcast, then sends a status
 * request tagged with a cookie built from the message id. onEvent accepts only the status result
 * carrying that cookie, parses its entries and refreshes the list, and onPause drops both
 * registrations again.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceMessageStatusActivity extends Activity implements EventListener {

    /**
     * -1 means the intent carried no id; in that case onCreate logs an error and finishes.
     */
    long messageId;
    String conversationUri;
    /**
     * Null until the first matching, non-empty status result arrives, and the adapter treats null
     * as an empty list; each such result replaces it as a whole.
     */
    ArrayList<StatusEntry> statusEntries;
    private BaseListAdapter<StatusEntry> statusAdapter;
    /**
     * The tag set on the outgoing status request in onResume and compared in onEvent, so results
     * belonging to other requests are ignored.
     */
    private String cookie;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_message_status_activity);

        messageId = getIntent().getLongExtra("com.welbetia.ui.healthcare.MESSAGE_ID", -1);
        conversationUri = getIntent().getStringExtra("com.welbetia.ui.healthcare.CONVERSATION_URI");
        if (messageId != -1 && !StringUtils.isEmpty(conversationUri)) {
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    Message2 message = Alaska.getMainModel().fetchMessage(conversationUri, messageId);

                    // The text view is filled only when exists is YES; a result of NO ends the
                    // task and leaves the view empty.
                    if (message.exists == TriState.YES) {
                        final TextView messageView = (TextView) findViewById(R.id.conference_message);
                        messageView.setText(MessageFormatter.buildMessageSpanned(ConferenceMessageStatusActivity.this, Alaska.getMainModel(), message));
                    }

                    // Done once the message's load state is known
                    return message.exists != TriState.MAYBE;
                }
            });

            // Set up the status list
            final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.conference_message_status_list);
            // Reads statusEntries at every call, so calling notifyDataSetChanged from onEvent is
            // enough to show new rows; item ids are positions, and there is a single view type, 0.
            statusAdapter = new BaseListAdapter<StatusEntry>(this, recyclerView) {
                @Override
                public StatusEntry getItem(final int position) {
                    return statusEntries != null ? statusEntries.get(position) : null;
                }

                @Override
                public long getItemId(final int position) {
                    return position;
                }

                @Override
                public int getItemViewType(final int position) {
                    return 0;
                }

                @Override
                public int getItemCount() {
                    return statusEntries != null ? statusEntries.size() : 0;
                }

                @Override
                public BindableItem<StatusEntry> createItem(int viewType) {
                    // Each row keeps its own avatar, name and status icon views, set in createView
                    // and reused in bind.
                    return new BindableItem() {
                        private AvatarView avatar;
                        private InlineImageTextView displayName;
                        private ImageView statusIcon;
                        @Override
                        public View createView(final LayoutInflater inflater, final ViewGroup parent) {
                            final View root = inflater.inflate(R.layout.list_item_conference_message_status, parent, false);
                            avatar = (AvatarView) root.findViewById(R.id.message_status_avatar);
                            displayName = (InlineImageTextView) root.findViewById(R.id.message_status_display_name);
                            statusIcon = (ImageView) root.findViewById(R.id.message_status_icon);
                            return root;
                        }

                        @Override
                        public void bind(final Object data, final int position) throws TaskException {
                            final StatusEntry statusEntry = (StatusEntry) data;

                            Contact2 contact = Alaska.getMainModel().getContact(statusEntry.userUri);
                            // A row whose user is not present in the store shows the default
                            // avatar, no name and the clock icon.
                            if (contact.present == TriState.YES) {
                                avatar.setContent(contact);
                                displayName.setText(MessageFormatter.rawDisplayName(contact));
                                // status is compared with the DeliveryState constant names, so
                                // "Read", for example, selects the read icon; Pending keeps the
                                // clock icon, and any unmatched string gets the draft icon.
                                int statusId = R.drawable.ic_item_message_clock;
                                if (statusEntry.status.equals(Message2.DeliveryState.Sending.name())) {
                                    statusId = R.drawable.ic_item_message_sending;
                                } else if (statusEntry.status.equals(Message2.DeliveryState.Sent.name())) {
                                    statusId = R.drawable.ic_item_message_sent;
                                } else if (statusEntry.status.equals(Message2.DeliveryState.Read.name())) {
                                    statusId = R.drawable.ic_item_message_r;
                                } else if (statusEntry.status.equals(Message2.DeliveryState.Delivered.name())) {
                                    statusId = R.drawable.ic_item_message_delivered;
                                } else if (statusEntry.status.equals(Message2.DeliveryState.Failed.name())) {
                                    statusId = R.drawable.ic_item_message_fail;
                                } else if (statusEntry.status.equals(Message2.DeliveryState.Pending.name())) {
                                    statusId = R.drawable.ic_item_message_clock;
                                } else {
                                    statusId = R.drawable.ic_item_message_draft;
                                }
                                statusIcon.setImageDrawable(getResources().getDrawable(statusId));
                            } else {
                                avatar.setContent(R.drawable.default_avatar);
                                displayName.setText("");
                                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_item_message_clock));
                            }
                        }

                        @Override
                        public void recycle() {
                        }
                    };
                }
            };

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(statusAdapter);

            // onSingleTapUp returns true only for a completed tap, so scrolls and flings still
            // reach the list while a tap closes the activity.
            final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(final MotionEvent e) {
                    return true;
                }
            });
            recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(final RecyclerView rv, final MotionEvent e) {
                    // Returning true after finish claims the gesture, so the tapped row does not
                    // receive it.
                    if (gestureDetector.onTouchEvent(e)) {
                        finish();
                        return true;
                    }
                    return false;
                }

                @Override
                public void onTouchEvent(final RecyclerView rv, final MotionEvent e) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
                }
            });

            // Close when the area around the content is clicked
            final View root = findViewById(R.id.conference_message_status_root);
            // The click handler is placed on the root view's parent, so a tap outside the content
            // also closes the screen.
            if (root != null && root.getParent() != null) {
                ((View)root.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        finish();
                    }
                });
            }
        } else {
            // Without both extras no status request can be sent, so the screen closes at once.
            UiLogger.logError("Missing message id or conversation uri. Cannot display message status", new Object[0]);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets a broadcast with this action close the screen; it is registered only while the
        // activity is resumed.
        registerReceiver(finishReceiver, new IntentFilter("com.welbetia.ui.healthcare.STOP_CONFERENCE_MESSAGE_STATUS"));
        // Registered before the request is sent, so this activity is already listening when the
        // result comes back.
        Alaska.getMainModel().notificationManager.listeners.add(this);

        // The cookie is the fixed prefix plus the message id, so id 42 ends it in cookie42; a new
        // request is sent on every resume.
        cookie = "com.welbetia.ui.healthcare.cookie" + messageId;
        // The conversation uri is reformatted by MessageFormatter, and the message id is sent as a
        // decimal string.
        Alaska.getMainModel().send(new ChannelConstants.ChannelKind.StatusRequest(MessageFormatter.conversationUri(conversationUri), String.valueOf(messageId)).withCookie(cookie));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the receiver and listener registration made in onResume.
        unregisterReceiver(finishReceiver);
        Alaska.getMainModel().notificationManager.listeners.remove(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Alaska.getMainModel().notificationManager.listeners.remove(this);
    }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            finish();
        }
    };

    @Override
    public void onResync() {

    }

    @Override
    public final void onEvent(final ServiceMessage message) {
        // Only getMessageStatusResult events are handled; every other event type is ignored.
        if (message.type.equals("getMessageStatusResult")) {
            try {
                String cookie = message.data.getString("cookie");
                // A result with a different cookie is dropped; getString throws JSONException when
                // the cookie key is missing, and that exception is logged below.
                if (this.cookie.equals(cookie)) {
                    JSONArray statusDetails = message.data.getJSONArray("statusDetails");
                    // An empty statusDetails array leaves the current list and the view unchanged.
                    if (statusDetails.length() > 0) {
                        statusEntries = new ArrayList<StatusEntry>(statusDetails.length());
                        // Entries keep the order of the JSON array, which is also the row order in
                        // the list.
                        for (int i = 0; i < statusDetails.length(); i++) {
                            JSONObject json = statusDetails.getJSONObject(i);
                            statusEntries.add(new StatusEntry(json));
                        }
                        statusAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                // A failure partway through the loop leaves statusEntries holding the entries
                // parsed so far, without notifying the adapter; the whole incoming message is
                // logged.
                UiLogger.logError(e);
                UiLogger.logError("Unable to parse incoming protocol message:\n" + message.toString(), new Object[0]);
            }
        }
    }

    /**
     * One recipient's user uri, status name and timestamp, as parsed from a statusDetails element.
     */
    public static final class StatusEntry {

        String userUri;
        String status;
        private long timestamp;

        /**
         * optString and optLong do not throw on a missing key; they return an empty string and 0
         * instead.
         */
        public StatusEntry(final JSONObject json) {
            userUri = json.optString("userUri");
            status = json.optString("status");
            timestamp = json.optLong("timestamp");
        }
    }
}
