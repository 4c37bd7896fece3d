/*
 * Renders a location-sharing request bubble. createContentView builds the view and attaches the
 * accept listener once, and that listener reads the message field at click time, so it always acts
 * on the message bound last. bindContent shows the accept button for incoming requests, and for
 * outgoing ones it shows a status line, using failure text when sending failed. Accepting reads
 * the providers from the message context JSON. For each "Glympse" entry it either opens the lower
 * panel straight away if location permission is held, or asks for permission and waits for the
 * result through runWhenChatReady.
 */
package com.welbetia.messages.viewholders;

import android.Manifest;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.GlympseManager;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.messages.view.BBMGlympseRequestView;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.ui.callbacks.PermissionResultCallback;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.TriState;

import id.delta.utils.chat.Chats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A GlympseRequestViewHolder has a single child view, a BBMGlympseRequestView.
 * Controls displaying requests for location data
 */
public final class GlympseRequestViewHolder extends ChatBubbleViewHolder {
    /**
     * Last bound message. The accept listener reads it when clicked, not when it is created.
     */
    Message2 message;
    private BBMGlympseRequestView view;
    /**
     * Final so that the anonymous click listener can reach the store.
     */
    final DataStore store;

    public GlympseRequestViewHolder(Activity context, boolean isIncoming, DataStore store) {
        super(context, isIncoming);
        this.store = store;
    }

    @Override
    public boolean hidesDateTime() {
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        view = new BBMGlympseRequestView(getActivity());
        // The listener is attached once per content view and looks up the context of whichever
        // message is bound at click time.
        view.getAcceptButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageContext ctx = store.getMessageContext(message.messageContextId);
                final JSONObject ctxPayload = ctx.context;
                // optJSONArray returns null when the key is missing or is not an array.
                // providers.length() then throws a NullPointerException, which the outer catch
                // logs.
                JSONArray providers = ctxPayload.optJSONArray("providers");
                AppLogger.logDebug("onClick: duration=" + ctxPayload.optLong("duration"));
                try {
                    // Each element equal to "Glympse" runs the flow, so a repeated entry repeats
                    // it.
                    for (int i = 0; i < providers.length(); i++) {
                        try {
                            // A JSONException from get(i) is caught for that element alone, and
                            // the loop goes on to the next one.
                            if (providers.get(i).equals("Glympse")) {
                                // The cast requires the host to be a ConversationActivity.
                                final ConversationActivity activity = (ConversationActivity) getActivity();
                                // A false return means permission is not held yet. The request
                                // code 37 passed here is the one the callback checks for.
                                if (!PermissionUtils.checkOrRequestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, 37, R.string.rationale_access_location)) {
                                    activity.runWhenChatReady(new PermissionResultCallback() {
                                        @Override
                                        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                                            // Results for other request codes are ignored.
                                            if (requestCode == 37) {
                                                if (PermissionUtils.allGranted(grantResults)) {
                                                    // Permission granted, proceed.
                                                    GlympseManager.getInstance().start(getActivity().getApplicationContext());
                                                    // The duration is read with optLong, which gives 0
                                                    // when it is absent, and is cast to int before
                                                    // multiplying, e.g. 600 becomes 600000.
                                                    activity.onLowerPanelChanged((int) ctxPayload.optLong("duration") * 1000);
                                                } else {
                                                    PermissionUtils.showDeniedDialog(activity, Manifest.permission.ACCESS_FINE_LOCATION, R.string.rationale_access_location_denied);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // When permission is already held only the panel is opened,
                                    // and GlympseManager.start is not called on this path.
                                    activity.onLowerPanelChanged((int) ctxPayload.optLong("duration") * 1000);
                                }
                            }
                        } catch (JSONException e) {
                            AppLogger.logError(e, "Glympse message encountered bad JSON");
                        }

                    }
                } catch (NullPointerException e) {
                    AppLogger.logError(e, "Can't get 'providers' from textMessageContext.");
                }
            }
        });
        return view;
    }

    @Override
    public void bindContent(MessageItem messageItem) throws TaskException {
        this.message = messageItem.message;

        // A message without context only logs, leaving the views as an earlier bind set them.
        if (message.contextState != TriState.YES) {
            AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
        } else {
            // Incoming messages show the accept button; outgoing ones show the request text
            // instead.
            if (!message.outgoing) {
                view.getRequestSent().setVisibility(View.GONE);
                setButtonsVisibility(View.VISIBLE);
            } else {
                view.getRequestSent().setVisibility(View.VISIBLE);
                setButtonsVisibility(View.GONE);

                // A failed outgoing request replaces the request text with text that describes the
                // message.
                if (message.state == Message2.MessageState.Failed) {
                    Message2 failedMessage = message;
                    TextView requestSent = view.getRequestSent();
                    // Ping messages get the ping text. Since the state is Failed here, the
                    // Unspecified check always passes, so any non-broadcast message is formatted
                    // and a broadcast shows its raw text.
                    if (Message2.MessageType.Ping == failedMessage.type) {
                        getActivity().getResources();
                        requestSent.setText(Chats.setPingText());
                    } else if (Message2.MessageType.Broadcast != failedMessage.type
                            && Message2.MessageState.Unspecified != failedMessage.state) {
                        requestSent.setText(MessageFormatter.messageText(requestSent.getContext(), Alaska.getMainModel(), failedMessage));
                    } else {
                        requestSent.setText(failedMessage.text);
                    }
                } else {
                    view.getRequestSent().setText(R.string.glympse_request_sent);
                }
            }
        }
    }

    /**
     * bindContent sets every view it uses on each bind.
     */
    @Override
    public void clear() {
        // Nothing to reset.
    }

    @Override
    public TextView getDateView() {
        return view.getMessageDate();
    }

    @Override
    public List<TextView> getBodyViews() {
        return Arrays.asList(view.getRequestSent(), view.getLocationLabel());
    }

    @Override
    public ImageView getStatusIcon() {
        return view.getMessageStatusIcon();
    }

    @Override
    public List<View> getViews() {
        // Returns the bubble container, not the content view.
        return Collections.<View>singletonList(bubble.container);
    }

    /**
     * Shows or hides the accept button and its divider.
     * @param visible The visibility of the accept button and its divider. Pass in View.VISIBLE or GONE
     */
    private void setButtonsVisibility(int visible) {
        // The button and its divider always change together.
        view.getAcceptButton().setVisibility(visible);
        view.getDivider().setVisibility(visible);
    }
}
