/*
 * Renders a chat bubble for a message whose context comes from a partner app. It shows a default
 * message text, an optional custom text, a vendor icon and a status icon. createView must run
 * first to choose the bubble and look up the views. Each bind resets the views, reads the
 * MessageContext and the partner config, then attaches one shared click listener to both texts and
 * the icon. A click either opens PartnerWebViewActivity with a built invocation URL, when the
 * store has a config for the app id, or launches the partner app through its uri with ACTION_VIEW,
 * prompting an install if nothing handles it. The partnerApp and messageContext fields are
 * replaced on each bind and read later by that listener.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.model.PartnerApp;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.store.Store;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.activities.PartnerWebViewActivity;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageRecycler;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TpaContentHolder implements BindableItem, BubbleHandler {

    private final boolean incoming;

    // Our data model.
    final Store store = Alaska.getMainModel().getStoreRepository();

    protected View root;

    //Default message text
    protected LinkifyTextView messageText;

    //Tpa custom message text.
    protected LinkifyTextView customMessageText;

    //Partner app vendor launch icon
    protected ImageView vendorIcon;

    protected ImageView statusIcon;

    private BubbleHolder bubble;

    /**
     * Set in bind and cleared by resetViews. The click listener reads it when a click happens, not
     * when it was created.
     */
    PartnerApp partnerApp;
    
    MessageContext messageContext;

    final Context context;

    public TpaContentHolder(final Context context, final boolean incoming) {
        this.context = context;
        this.incoming = incoming;
    }

    /**
     * Runs at the start of every bind and on recycle. It empties both texts and the icon image,
     * removes their click listeners and drops partnerApp, so no click handler from a previous item
     * remains.
     */
    private void resetViews() {
        //Initialize view with empty message text.
        messageText.setText("");
        customMessageText.setText("");

        ImageRecycler.clear(vendorIcon);

        vendorIcon.setImageDrawable(null);
        messageText.setOnClickListener(null);
        customMessageText.setOnClickListener(null);
        vendorIcon.setOnClickListener(null);
        partnerApp = null;
    }

    @Override
    public void bind(final Object object, final int position) throws TaskException {
        MessageItem decorated = (MessageItem) object;

        resetViews();

        // Get our model objects.
        final Message2 message = decorated.message;

        if (message.exists != TriState.YES) {
            AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
            return;
        }

        bubble.bind(decorated);

        Contact2 sender = Alaska.getMainModel().getContact(message.senderUri);

        messageContext = Alaska.getMainModel().getMessageContext(decorated.message.contextId);

        // Without a context nothing else is bound, and the texts stay empty from resetViews.
        if (messageContext==null){
            AppLogger.logLifecycle("TextMessageContext cannot be empty.", TpaContentHolder.class);
            return;
        }

        final String appId = AlertUtils.getAppId(messageContext);
        final JSONObject contextData = messageContext.data;
        // Both flags default to true when absent. For example, data holding only
        // "incomingClickable": false makes clicks on incoming messages do nothing, while outgoing
        // ones still respond.
        final boolean incomingClickable = contextData.optBoolean("incomingClickable", true);
        final boolean outgoingClickable = contextData.optBoolean("outgoingClickable", true);

        partnerApp = Alaska.getMainModel().getPartnerApp(appId);

        // One long-press listener, opening the activity's context menu on the pressed view, is
        // shared by the root, both texts and the vendor icon.
        final View.OnLongClickListener longPressListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                if(view == null) return false;

                ((Activity)TpaContentHolder.this.context).openContextMenu(view);
                return true;
            }
        };

        // One click listener, shared by both texts and the icon. It reads messageContext,
        // partnerApp and the store config only when clicked.
        final View.OnClickListener singleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AppLogger.logDebugWithClass("TpaContentMessageHolder clicked", TpaContentHolder.class);

                final String invocationData = AlertUtils.getInvocationData(messageContext);
                JSONObject partners = AlertUtils.getPartnerConfig(appId, store);
                // An error is shown only when the app is not enabled, there is no store config and
                // appId is non-empty. With an empty appId the click does nothing.
                if (partnerApp.enabled != TriState.YES && partners == null) {
                    if (!(TextUtils.isEmpty(appId))) {
                        AlertUtils.showError(context, context.getString(R.string.partner_app_feature_unavailable_error));
                    }
                } else {
                    try {
                        if (messageContext != null) {
                            // Clickability depends on direction: incoming messages use
                            // incomingClickable and outgoing ones use outgoingClickable.
                            if ((message.incoming && incomingClickable) || (!message.incoming && outgoingClickable)) {
                                if (partners != null) {
                                    // A missing "invocation" object or "url" key throws
                                    // JSONException, which the catch below logs.
                                    final JSONObject invocationObject = partners.getJSONObject("invocation");
                                    if (invocationObject != null) {
                                        final String url = invocationObject.getString("url");
                                        // The configured url is expanded with the context's
                                        // invocation data, then finished by buildInvocationUrl. A
                                        // null result ends the click without launching anything.
                                        final String expandedUrl = AlertUtils.expandUrl(url, invocationData);
                                        String finalUrl = AlertUtils.buildInvocationUrl(invocationObject, expandedUrl);
                                        if (finalUrl == null) {
                                            return;
                                        }

                                        final Intent intent = new Intent(context, PartnerWebViewActivity.class);
                                        // The final URL, the conversation id when present, the
                                        // partner token and the app id are all passed as extras.
                                        intent.putExtra("initialUrl", finalUrl);

                                        if(message.conversationId != null) {
                                            intent.putExtra("conversationUri", message.conversationId);
                                        }
                                        
                                        String tokenString = AlertUtils.getPartnerToken(partners);
                                        intent.putExtra("partnerToken", tokenString);

                                        intent.putExtra("paypalToken", true);
                                        intent.putExtra("appId", appId);
                                        context.startActivity(intent);
                                    }
                                } else {
                                    // Without a store config, the partner app is reached through
                                    // the uri recorded for it.
                                    final Intent secondaryAppIntent = new Intent();
                                    secondaryAppIntent.setAction(Intent.ACTION_VIEW);
                                    secondaryAppIntent.setData(Uri.parse(partnerApp.uri));
                                    // Availability is checked against the bare partner uri, before
                                    // the invocation data is added to it.
                                    if (!AlertUtils.isIntentAvailable(Alaska.getInstance().getApplicationContext(), secondaryAppIntent)) {
                                        AppLogger.logDebug("TPA: app is not installed: " + partnerApp.name + " in " + TpaContentHolder.class.getName());
                                        AlertUtils.showInstallPrompt(context, partnerApp.name, partnerApp.storeUrl);
                                    } else {
                                        final String tpaDataUri = AlertUtils.buildAppUri(partnerApp.uri, invocationData);
                                        secondaryAppIntent.setData(Uri.parse(tpaDataUri));
                                        // NEW_TASK makes the partner app start in its own task
                                        // rather than on top of this app's stack.
                                        secondaryAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        AppLogger.logDebug("Invoke TPA Uri: " + tpaDataUri + " in " + TpaContentHolder.class.getName());
                                        context.startActivity(secondaryAppIntent);
                                    }
                                }
                            }
                        }
                    } catch(ActivityNotFoundException ex) {
                        AppLogger.logError("Error trying to invoke url for partner appid: " + partnerApp.appId, ex);
                    } catch(JSONException e) {
                        AppLogger.logError(e);
                    }
                }
            }
        };

        final Float scale = decorated.fontScale.get();
        MessageViewHelper.setTextScale(messageText, scale);
        root.setOnLongClickListener(longPressListener);

        // The default text and its listeners are set only when getMessage returns non-null.
        // Otherwise the view stays empty from resetViews.
        if((null != messageText)) {
            final String textMessage =  AlertUtils.getMessage(messageContext);

            if ((null != textMessage)) {
                //Set Text
                messageText.setText(textMessage);
                messageText.setOnClickListener(singleClickListener);
                messageText.setOnLongClickListener(longPressListener);
            }
        }

        // In case of failure hide custom message from the TPA and show default failure message instead.
        if (decorated.message.state == Message2.MessageState.Failed) {
            customMessageText.setVisibility(View.VISIBLE);
            MessageViewHelper.applyTextStyle(message, customMessageText, decorated.searchContext, decorated.fontScale.get());
        }
        else if((null != customMessageText)) {
            final String customMessage = AlertUtils.getCustomMessage(messageContext);
            MessageViewHelper.setTextScale(customMessageText, scale);

            // Whitespace-only custom text counts as empty. For example, "  " trims to "" and the
            // view is hidden.
            if (!(TextUtils.isEmpty(customMessage.trim()))){
                //Set Custom Text
                customMessageText.setVisibility(View.VISIBLE);
                customMessageText.setText(customMessage);
                customMessageText.setOnClickListener(singleClickListener);
                customMessageText.setOnLongClickListener(longPressListener);
            } else {
                customMessageText.setVisibility(View.GONE);
            }
        }

        // Get vendor icon.
        final JSONObject partners = AlertUtils.getPartnerConfig(appId, store);
        if (partners != null) {
            try {
                final String iconUrl = partners.getString("iconUrl");
                if (!TextUtils.isEmpty(iconUrl)) {
                    Result<AvatarContent> result = Alaska.getMainModel().getImage(iconUrl);
                    if (result != null) {
                        vendorIcon.setImageDrawable(result.get().drawable);
                    }
                }
            } catch (JSONException exception) {
                AppLogger.logError(exception);
            }
        } else {
            AlertUtils.loadAppIcon(partnerApp, vendorIcon);
        }

        // The icon gets the shared listeners whichever source supplied its image.
        if (null != vendorIcon) {
            vendorIcon.setOnClickListener(singleClickListener);
            vendorIcon.setOnLongClickListener(longPressListener);
        }

        // The status icon is driven by the item's statusContext together with the message.
        MessageViewHelper.applyStatusIcon(decorated.statusContext, message, statusIcon);

        // Dump information for debugging.
        AppLogger.logDebugWithClass("setMessage: message: " + message.text + " timestamp: " + message.timestamp + " sender: " + MessageFormatter.rawDisplayName(sender), TpaContentHolder.class);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup parent) {

        if(this.incoming){
            bubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
        } else {
            bubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
        }

        //Inflate layout resource
        root = bubble.inflateContent(inflater, R.layout.chat_bubble_tpa_content, true);

        //Initialize member fields
        vendorIcon = (ImageView) root.findViewById(R.id.message_tpa_content_vendor_icon);
        statusIcon = (ImageView) root.findViewById(R.id.message_tpa_content_status);
        messageText = (LinkifyTextView) root.findViewById(R.id.message_tpa_content_message);
        customMessageText = (LinkifyTextView) root.findViewById(R.id.message_tpa_content_custom_message);

        bubble.registerTextView(messageText);
        bubble.registerTextView(customMessageText);
        bubble.styleTextViews();

        return bubble.getView();
    }

    @Override
    public void recycle() {
        // Recycles the bubble and clears the views. messageContext stays until the next bind
        // replaces it.
        bubble.recycle();

        resetViews();
    }

    @Override
    public List<View> getViews() {
        // Exposes the inflated content view rather than the outer bubble view that createView
        // returns.
        return Collections.singletonList(root);
    }
}
