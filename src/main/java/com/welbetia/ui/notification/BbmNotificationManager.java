package com.welbetia.ui.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.b.af;
import android.support.v4.b.an;
import android.support.v4.b.aq;
import android.support.v4.b.ax;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppSettings;
import com.zennonix.app.R;
import com.welbetia.call.CallManager;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Contact2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.activities.PrivateChatRequestActivity;
import com.welbetia.ui.activities.PrivateConversationActivity;
import com.welbetia.ui.activities.StartupActivity;
import com.welbetia.ui.voice.MediaServiceChangeReceiver;
import com.welbetia.ui.widget.WidgetUpdater;
import com.welbetia.util.StringUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;

import id.delta.utils.notif.Notif;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Manages the BBM notifications in the notification tray.
 */
public final class BbmNotificationManager {
    private boolean isClearing = false;
    private boolean isRefreshing = false;
    private boolean isSetupPosted = false;

    /**
     * Vibrate pattern for notifications
     */
    protected static final long[] vibratePattern = new long[] {};

    /**
     * Base global context
     */
    public final Context context;

    /**
     * Notifier wrapper for managing notifications
     */
    public final an notifier;

    private final List<NotificationListener> listeners;

    /**
     *
     * @param appContext
     *            base global application context
     */
    public BbmNotificationManager(final Context appContext) {
        this.context = appContext;
        notifier = an.a(appContext);

        listeners = new ArrayList<NotificationListener>();

        appContext.registerReceiver(deleteReceiver,
                new IntentFilter("com.welbetia.notification_deleted"));
    }

    public void addListener(NotificationListener listener) {
        listeners.add(listener);
    }

    public af.d_2 createBaseBuilder() {
        final AppSettings appSettings = Alaska.getSettings();

        final Uri sound = Uri.parse(appSettings.getNotificationSound());
        final boolean highPriority = appSettings.isHighPriority();
        final boolean vibrate = appSettings.isVibrateEnabled();
        final int color = appSettings.getLedColor();

        af.d_2
        builder = new af.d_2(context)
        .b()
        .a(PendingIntent.getBroadcast(
                context, 0, new Intent("com.welbetia.notification_deleted"), 0));

        builder.j = highPriority ? 1 : 0;
        builder.x = "msg";
        builder.a(sound);
        if(vibrate) {
            builder.a(vibratePattern);
        }

        // Apply custom LED color
        setLedColor(builder,color);

        return builder;
    }

    private static void setLedColor(af.d_2 b, int colorId){
        switch(colorId) {
        case 0:
            b.b(-65536);
            break;
        case 1:
            b.b(-1);
            break;
        case 2:
            b.b(-256);
            break;
        case 3:
            b.b(-16711936);
            break;
        case 4:
            b.b(-16711681);
            break;
        case 5:
            b.b(-16776961);
            break;
        case 6:
            b.b(-8388480);
            break;
        }
    }

    /**
     * Notify listeners that a conversation changed.
     *
     * @param pin    id of the conversation passed to the listeners
     */
    public void notifyListeners(final String pin) {
        for(NotificationListener listener: listeners) {
            listener.onConversationChanged(pin);
        }
    }

    /**
     * Icon resource used for the large notification image.
     * */
    public static int getSmallIcon() {
        return  UiUtils.isLollipopOrLater() ? Notif.setIkonV1() : Notif.setIkonSplat();
    }

    public static int getSplatIcon() {
        return UiUtils.isLollipopOrLater() ? Notif.setIkonSplat() : Notif.setIkonSplat();
    }

    private static int getNotifIcon() {
        return  UiUtils.isLollipopOrLater() ? Notif.setIkonV1() : Notif.setIkonNotif();
    }

    public void notifyAccountUpdate(){
        updateNotifications(CallManager.getInstance(context).isCallActive());
    }

    /**
     * Update the messages notification. If there are multiple messages then
     * combine them in one.
     */
    public void updateNotifications(boolean callInProgress) {
        if (isClearing || isRefreshing) {
            return; // ignore event
        }

        TreeSet<NotificationItem> allPending = new TreeSet<NotificationItem>(
                new NotificationComparator());

        for(NotificationListener listener: listeners) {
            allPending.addAll(listener.getItems());
        }

        if (allPending.size() == 0) {
            notifier.a(2);
            return;
        } else if (allPending.size() > 1) {
            af.d_2 builder = createBaseBuilder();

            /** StackNotification Builder */
            af.g_2 inboxStyle;

            // set image
            builder.a(getSplatIcon());

            builder.g = BitmapFactory.decodeResource(context.getResources(), getSmallIcon());

            context.getResources();
            builder = builder.a(Notif.setAppName());
            inboxStyle = new af.g_2(builder);

            String tickertext = "";
            long lastTimestamp = 0;
            // stack messages notification type together
            int notifType = 0;
            for (NotificationItem item : allPending) {
                if (item instanceof GenericNotification) {
                    // ignore sort order for generic notification
                } else if (lastTimestamp > item.getTimestamp()) {
                    // Item has earlier timestamp than latest so skip
                    continue;
                } else {
                    lastTimestamp = item.getTimestamp();
                }
                tickertext = String.format(
                        context.getString(R.string.notification_message_ticker_format),
                        item.getTitle(), item.getText());
                inboxStyle.a(
                        Html.fromHtml(StringUtils.formatForHtml(String
                                .format(context
                                        .getString(R.string.stacked_notification_format), item.getTitle(),
                                        item.getText()))));
                if(item.getAlert()!=null){
                    final NotificationItem.Alert notifAlert = item.getAlert();
                    builder.a(notifAlert.shouldVibrate()?vibratePattern:new long[0]);
                    if(notifAlert.getSoundUri()!=null){
                        builder.a(Uri.parse(notifAlert.getSoundUri()));
                    }
                    builder.j = notifAlert.getPriority();
                    setLedColor(builder, notifAlert.getLedColor());
                }
            notifType |= item.getType();
            }
            // Contact notification
            if (notifType == 2) {
            PendingIntent contactIntent = CallIntentFactory.createSectionIntent(context,
                    R.id.slide_menu_item_main_invites);
                    builder.d = contactIntent;
            } else if (notifType == 16) {
            // Group notification
            PendingIntent groupIntent = CallIntentFactory.createSectionIntent(context,
                    R.id.slide_menu_item_main_groups);
                    builder.d = groupIntent;
            } else if (notifType == 32) {
            // Channel notification
            PendingIntent chanIntent = CallIntentFactory.createSectionIntent(context,
                        R.id.slide_menu_item_main_channels);
                builder.d = chanIntent;
            } else {
            // may be a chat or combination of types
            PendingIntent contactIntent = CallIntentFactory.createSectionIntent(context,
                    R.id.slide_menu_item_main_chats);
                    builder.d = contactIntent;
            }

            builder.c(tickertext);

            if (UiUtils.isLollipopOrLater()) {
                if ((NotificationItem) allPending.last() != null) {
                    builder.b(String.format(
                            context.getString(R.string
                                    .notification_message_ticker_format),
                            ((NotificationItem) allPending.last()).getTitle(),
                            ((NotificationItem) allPending.last())
                                    .getText()));
                }
                builder.A = 0;
            }

            // Demote notification if in call
            if (callInProgress) {
                builder.a((long[]) null);
                final Uri soundUri = Uri.EMPTY;
                builder.a(soundUri);
            }

            notifier.a(2, builder.d());

        } else {
            NotificationItem item = allPending.first();
            if (item == null) {
                return;
            }
            final String subject = item.getTitle();
            if (TextUtils.isEmpty(subject)) {
                return;
            }

            // single notification
            final String tickertext = String.format(
                    context.getString(R.string.notification_message_ticker_format),
                    item.getTitle(), item.getText());
            final String subjectText = item.getTitle();
            final String contentText = item.getText();
            Bitmap image = item.getLargeIcon();
            PendingIntent intent = item.getContentIntent();

            af.d_2 builder = createBaseBuilder();

            // set image
            builder.a(item.getSmallIcon()==-1?getSplatIcon():item.getSmallIcon());
            builder.g = image == null ? BitmapFactory.decodeResource(
                    context.getResources(), getSmallIcon()) : image;

            builder = builder.a(subjectText).b(contentText).c(tickertext);
            builder.d = intent;

            if (UiUtils.supportsRemoteInput()) {
                try {
                    intent = item.getReplyIntent();
                } catch (UnsupportedOperationException e) {
                    AppLogger.logError(e.getMessage(), e);
                }
            }

            switch (item.getType()) {
                case 2:
                    if(item instanceof ActionableNotification) {
                        af.s wearableExtender = new af.s();

                        PendingIntent acceptIntent = ((ActionableNotification) item).getActionIntent("intent_accept_action");

                        PendingIntent ignoreIntent = ((ActionableNotification) item).getActionIntent("intent_ignore_action");

                        af.a_2 acceptAction = new af.a_2.a_3(
                                R.drawable.watch_accept, context.getString(R.string.received_pending_invite_accept), acceptIntent).a();

                        af.a_2 ignoreAction = new af.a_2.a_3(
                                R.drawable.watch_ignore, context.getString(R.string.received_pending_invite_ignore), ignoreIntent).a();

                        wearableExtender.a(acceptAction).a(ignoreAction);

                        builder = builder.a(wearableExtender);
                    }
                    break;
                case 4:
                case 8:
                    af.s wearableExtender = new af.s();
                    final String[] messages = {
                            context.getString(R.string.wear_quick_response_understood), "",
                            context.getString(R.string.wear_quick_response_confirmation),
                            context.getString(R.string.wear_quick_response_disagree),
                            context.getString(R.string.wear_quick_response_haha),
                            context.getString(R.string.wear_quick_response_talk_later),
                            context.getString(R.string.wear_quick_response_on_my_way),
                            context.getString(R.string.wear_quick_response_see_you_soon),
                            context.getString(R.string.wear_quick_response_lol), "",
                            context.getString(R.string.wear_quick_response_appreciation)};

                    aq.a_2 inputBuilder =
                            new aq.a_2("remoteInput");
                    inputBuilder.a = context.getString(R.string.reply);
                    inputBuilder.b = messages;
                    aq remoteInput = inputBuilder.a();

                    final af.a_2 replyact = new af.a_2.a_3(R.drawable.watch_reply,
                            context.getString(R.string.reply), intent).a(remoteInput).a();

                    wearableExtender.a(replyact);
                    builder = builder.a(wearableExtender);
            }

            if(item.getAlert()!=null){
                final NotificationItem.Alert notifAlert = item.getAlert();
                builder.a(notifAlert.shouldVibrate()?vibratePattern:new long[0]);
                builder.j = notifAlert.getPriority();
                if(notifAlert.getSoundUri()!=null){
                    builder.a(Uri.parse(notifAlert.getSoundUri()));
                }
                setLedColor(builder, notifAlert.getLedColor());
            }
            // Demote notification if in call
            if (callInProgress) {
                builder.a((long[]) null);
                final Uri soundUri = Uri.EMPTY;
                builder.a(soundUri);
            }

            if (UiUtils.isLollipopOrLater()) {
                builder.A = 0;
            }

            notifier.a(2,
                    builder.d());
        }
        WidgetUpdater.refresh(true);
    }

    /**
     * Post or update the voice call notification for the given call status.
     */
    public void updateCallNotification(String cpin, Contact2 contact,
            boolean isMuted, int callStatus, boolean sessEncryptionDone) {

        final Intent i = new Intent(context, MediaServiceChangeReceiver.class);

        switch (callStatus) {
        case 1:
            if (Alaska.getWearableState().connected) {
                cancelAll();
                i.setAction("");
                final PendingIntent endingCallPendingIntent = PendingIntent.getBroadcast(context,
                        2, i, PendingIntent.FLAG_CANCEL_CURRENT);

                final Intent i2 = new Intent(context, MediaServiceChangeReceiver.class);
                i2.setAction("");
                final PendingIntent answerCallPendingIntent = PendingIntent.getBroadcast(context,
                        2, i2, PendingIntent.FLAG_CANCEL_CURRENT);

                af.a_2[] mainNotificationActions = new af.a_2[2];
                mainNotificationActions[0] = new af.a_2(
                        R.drawable.bbm_voice_notification_end_call, context.getString(
                                R.string.end_call), endingCallPendingIntent);
                mainNotificationActions[1] = new af.a_2(
                        R.drawable.ic_answer, context.getString(
                                R.string.incoming_call_accept), answerCallPendingIntent);

                af.d_2 wearableExtender = createCallBuilder(contact, true);
                wearableExtender.a(context.getString(R.string.incoming_call_type_voice))
                        .b(MessageFormatter.getDisplayName(contact));
                wearableExtender.a(vibratePattern);
                wearableExtender.a(2, false);
                wearableExtender.a();

                af.s wearableIntent = buildWearableExtender(cpin, mainNotificationActions, context, callStatus);
                wearableIntent.b = R.drawable.ic_answer;
                wearableExtender.a(wearableIntent);
                notifier.a(2, wearableExtender.d());
            }
            break;
        case 2:
        case 3:
        case 4:
            i.setAction("");
            final PendingIntent pCancelVoiceCall = PendingIntent.getBroadcast(context,
                    9000, i, PendingIntent.FLAG_CANCEL_CURRENT);

            final Intent i3 = new Intent(context, MediaServiceChangeReceiver.class);
            i3.setAction("");
            final PendingIntent pVoiceCallAction = PendingIntent.getBroadcast(context,
                    9000, i3, PendingIntent.FLAG_CANCEL_CURRENT);

            // Get a generic message
            String notificationSubText = "";
            if (callStatus == 2) {
                notificationSubText = context.getString(R.string.voicecall_status_calling);
            } else if (callStatus == 3) {
                notificationSubText = context.getString(R.string.voicecall_status_connecting);
            } else {
                if (sessEncryptionDone) {
                    notificationSubText = context.getString(R.string.bbm_voice_ongoing_protected_call);
                } else {
                    notificationSubText = context.getString(R.string.bbm_voice_ongoing_call);
                }
            }

            if (callStatus == 4 && Alaska.getWearableState().connected) {
                af.d_2 wearableExtender = createCallBuilder(contact, false);
                wearableExtender.a(2, false);
                wearableExtender.b(context.getString(R.string.wearable_support))
                        .a(CallManager.getInstance(context).callStartTime);
                wearableExtender.l = true;
                wearableExtender.a(vibratePattern)
                        .b(context.getString(R.string.wearable_support));
                af.s wearableIntent = buildWearableExtender(cpin, new af.a_2[]{},
                        context, callStatus);
                wearableIntent.b = R.drawable.ic_answer;
                wearableExtender.a(wearableIntent);
                notifier.a(2, wearableExtender.d());
            }

            final af.d_2 builder = createCallBuilder(contact, false);
            builder.a(2, true);
            builder.b(notificationSubText);

            if (isMuted) {
                builder.a(R.drawable.bbm_voice_notification_unmute, context.getString(
                        R.string.unmute), pVoiceCallAction);
            } else {
                builder.a(R.drawable.bbm_voice_notification_mute, context.getString(
                        R.string.mute), pVoiceCallAction);
            }
            builder.a(R.drawable.bbm_voice_notification_end_call,
                    context.getString(R.string.end_call), pCancelVoiceCall);

            notifier.a(9000, builder.d());
            break;
        }

    }

    private af.d_2 createCallBuilder(Contact2 contact, boolean useFullScreenIntent) {

        final af.d_2 builder = new af.d_2(
                context);
        if (!useFullScreenIntent) {
            builder.d = CallIntentFactory.createContactIntent(context,
                    contact.uri);
        }
        builder.g = ImageUtil.toBitmap(
                ((AvatarContent) Alaska.getAvatarManager().getAvatar(
                        contact.uri, contact.avatarId).get()).image);
        builder.a(R.drawable.bbm_voice_notification)
                .a(MessageFormatter.getDisplayName(contact));
        builder.j = 0;
        builder.b(context.getString(R.string.bbm_voice_ongoing_call));
        return builder;
    }

    /**
     * Create and post the private chat request notification.
     * @param pin    private chat conversation identifier
     * @param name   private chat contact's name
     */
    public void postPrivateChatRequest(final String pin, final String name) {
        final af.d_2 builder = createBaseBuilder();



        final Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("active_section", R.id.slide_menu_item_main_chats);
        mainIntent.setAction("com.welbetia.ui.activities.action.SECTION_CHANGED");
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final Intent requestIntent = new Intent(context, PrivateChatRequestActivity.class);
        requestIntent.putExtra("extra_is_incoming", true);
        requestIntent.putExtra("extra_conversation_uri", pin);
        requestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final ax stackBuilder = ax.a(context);
        stackBuilder.a(mainIntent);
        stackBuilder.a(requestIntent);

        final PendingIntent pendingIntent = stackBuilder
                .a();
        builder.d = pendingIntent;

        builder.g = BitmapFactory.decodeResource(
                context.getResources(), getNotifIcon());

        final String title = context
                .getString(R.string.private_chat);
        final String text = context.getString(
                R.string.private_chat_conversation_notification_title, name);
        builder
                .a(R.drawable.ic_private_chat_header)
                .a(title)
                .b(text);
        builder.a(2, true);

        builder.j = 2;

        notifier.a(
                9001, builder.d());
    }

    /**
     * Create a notification for a private chat message.
     * @param pin    private chat conversation identifier
     * @param message    the message notification content
     * @param sound  whether the notification should play a sound and vibration
     */
    public void postPrivateChatMessage(final String pin, final ConnectionStateMessage message, boolean sound)
    {
        final af.d_2 builder;
        if (sound) {
            builder = createBaseBuilder();
        } else {
            builder = new af.d_2(context);
        }

        final Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("active_section", R.id.slide_menu_item_main_chats);
        mainIntent.setAction("com.welbetia.ui.activities.action.SECTION_CHANGED");
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final Intent conversationIntent = new Intent(context, PrivateConversationActivity.class);
        conversationIntent.putExtra("conversation_uri", pin);
        conversationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final ax stackBuilder = ax.a(context);
        stackBuilder.a(mainIntent);
        stackBuilder.a(conversationIntent);

        final PendingIntent pendingIntent = stackBuilder.a();
        builder.d = pendingIntent;

        builder.g = BitmapFactory.decodeResource(
                context.getResources(), getNotifIcon());

        builder
                .a(R.drawable.ic_private_chat_header)
                .a(context.getString(R.string.private_chat));
        builder.a(2, true);
        builder.j = 2;
        builder.a(R.drawable.ic_private_chat,
                context.getString(R.string.private_chat_entry_subtitle), pendingIntent);

        if (sound) {
            builder.b(context.getString(R.string.private_chat_message_notification_title));
        }

        if (message != null && message.alert != null) {
            final NotificationItem.Alert notifAlert = message.alert;
            builder.a(notifAlert.shouldVibrate() ? vibratePattern : null);
            if (notifAlert.getSoundUri() != null) {
                builder.a(Uri.parse(notifAlert.getSoundUri()));
            }
            setLedColor(builder, notifAlert.getLedColor());
        }

        notifier.a(9001, builder.d());
    }

    /**
     * Clear BBM setup notification (so it won't show again).
     */
    public void clearSetupNotification() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean("notify_setup_bbm_done", false)) {
            AppLogger.logDebug("clearBBMSetup: nothing to do");
        } else {
            AppLogger.logDebug("clearBBMSetup: clearing notification and saving flag");
            notifier.a(9002);

            final SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("notify_setup_bbm_done", true);
            edit.apply();
        }
    }

    public void postSetupNotification()
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean setupDonePref = prefs.getBoolean("notify_setup_bbm_done", false);

        if (setupDonePref || isSetupPosted)
        {
            AppLogger.logDebug("BBMNotificationManager.postBBMSetup: not displaying notification setupDonePref="
                    + setupDonePref + " mSetupNotificationPosted=" + isSetupPosted);
            return;
        }

        AppLogger.logDebug("BBMNotificationManager.postBBMSetup: will display notification");
        isSetupPosted = true;

        final Context context = this.context;
        final Intent notifyIntent = new Intent(context, MainActivity.class).putExtra(
                "com.welbetia.setup_notification", true);
        notifyIntent.putExtra("active_section", R.id.slide_menu_item_main_chats);
        notifyIntent.setAction("com.welbetia.ui.activities.action.SECTION_CHANGED");
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
                context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);



        final af.d_2 builder = createBaseBuilder();
        // set image
        builder.a(getSplatIcon());

        builder.g = BitmapFactory.decodeResource(context.getResources(), getSmallIcon());
        builder
        .a(context.getString(R.string.setup_notification_title))
        .b(context.getString(R.string.setup_notification_text));
        builder.d = pendingNotificationIntent;
        builder.a(2, true);

        notifier.a(9002, builder.d());
    }

    private af.s buildWearableExtender(String cpin, af.a_2[] mainNotificationActions,
            Context context, int callStatus) {
        final af.s wearableExtender = new af.s();
        final Intent i = new Intent(context, MediaServiceChangeReceiver.class);
        i.setAction(callStatus == 4 ? "" : "");
        i.putExtra("conversationUri", cpin);
        final PendingIntent wearableEndCallIntent = PendingIntent.getBroadcast(context,
                0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        final String[] messages = {
                this.context.getString(R.string.wear_quick_cant_take),
                this.context.getString(R.string.wear_quick_call_shortly),
                this.context.getString(R.string.wear_quick_im_on_my_way)};

        aq.a_2 inputBuilder =
                new aq.a_2("remoteInput");
        inputBuilder.a = this.context.getString(R.string.reply_with_voice);
        inputBuilder.b = messages;
        aq remoteInput = inputBuilder.a();

        final af.a_2 reply = new af.a_2.a_3(
                R.drawable.watch_reply, this.context.getString(R.string.quick_reply),
                wearableEndCallIntent).a(remoteInput).a();

        wearableExtender.b = R.drawable.ic_answer;
        wearableExtender.c = Gravity.START;
        wearableExtender.d = Gravity.CENTER_VERTICAL;
        wearableExtender.c = Gravity.START;
        wearableExtender.d = Gravity.CENTER_VERTICAL;

        for(int idx =0; idx < mainNotificationActions.length; ++idx) {
            wearableExtender.a(mainNotificationActions[idx]);
        }

        wearableExtender.a(reply);

        return wearableExtender;
    }

    /**
     * Create the status notification that shows the app's connection state
     * to the user.
     */
    public static Notification createOngoingNotification(final Context context, final AccountState.ConnectionState connectionState)
    {
        final af.d_2 builder = new af.d_2(context);

        final int smallIconResource = UiUtils.isLollipopOrLater() ? Notif.setIkonNotif() : Notif.setIkonNotif();
        builder.a(smallIconResource);
        builder.g = BitmapFactory.decodeResource(context.getResources(), getNotifIcon());
        builder.a(Notif.setAppName());

        final ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            // no internet connection
            builder.b(Notif.setNotConnected());
        } else if (connectionState.status == AccountState.ConnectionState2.CONNECTED) {
            // fully connected
            builder.b(Notif.setConnected());
        } else {
            // not fully connected or disconnected
            builder.b(context.getText((R.string.limited_bbm_access_info)));
        }

        builder.d = PendingIntent.getActivity(context.getApplicationContext(), 0,
                new Intent(context.getApplicationContext(), StartupActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent notificationExplanation = new Intent(context.getApplicationContext(), MainActivity.class);
        notificationExplanation.setAction("showOngoingNotificationExplanation");
        builder.d = PendingIntent.getActivity(context.getApplicationContext(), 0,
                notificationExplanation, PendingIntent.FLAG_UPDATE_CURRENT);

        final Bundle wearable = new Bundle();
        wearable.putBoolean("", true);
        if (builder.y == null) {
            builder.y = new Bundle(wearable);
        } else {
            builder.y.putAll(wearable);
        }

        return builder.d();
    }

    /**
     * Cancel the messages notification and notify listeners
     */
    public void cancelAll() {
        notifier.a(2);
        notifyItemDeleted();
    }

    /**
     * Refresh all listeners
     */
    public void refreshListeners() {
        isRefreshing = true;
        for(NotificationListener l: listeners) {
            l.onRefresh();
        }
        isRefreshing = false;
    }

    public interface NotificationListener {
        public Collection<NotificationItem> getItems();

        public void onConversationChanged(String pin);

        public void onRefresh();

        public void onDeleted();
    }

    public interface NotificationItem {
        public interface Alert {
            boolean shouldVibrate();
            String getSoundUri();
            int getLedColor();
            int getPriority();

        }
        public Long getTimestamp();


        public String getText();


        Bitmap getLargeIcon();

        int getSmallIcon();

        public PendingIntent getContentIntent();

        public PendingIntent getReplyIntent();

        public NotificationItem.Alert getAlert();

        public int getType();

        public String getTitle();

    }

    private void notifyItemDeleted(){
        isClearing = true;
        for(NotificationListener l: listeners) {
            l.onDeleted();
        }
        isClearing = false;
    }

    protected final BroadcastReceiver deleteReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            AppLogger.logInfo("Received broadcast about deleted notification: %s", intent);
            notifyItemDeleted();
        }
    };

    public final class NotificationComparator implements Comparator {
        @Override
        public int compare(final Object o1, final Object o2) {
            NotificationItem first = (NotificationItem) o1;
            NotificationItem second = (NotificationItem) o2;
            return first.getTimestamp().compareTo(
                    second.getTimestamp());
        }
    }
}
