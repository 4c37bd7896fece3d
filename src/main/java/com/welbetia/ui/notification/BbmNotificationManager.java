/*
 * Builds and posts the app's tray notifications through one NotificationManagerCompat. Message
 * notices use id 2, call notices use ids 2 and 9000, private chat notices use 9001, and the setup
 * notice uses 9002. Registered listeners supply the pending message items, which
 * updateNotifications gathers into a timestamp-ordered set and posts as either one rich
 * notification or a stacked inbox notification. Swiping the message notification away fires its
 * delete broadcast, which the receiver registered in the constructor turns into an onDeleted call
 * to every listener. Volatile fields record what the user has on screen, and other code reads them
 * through the getters.
 */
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
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppSettings;
import com.zennonix.app.R;
import com.welbetia.call.CallManager;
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
    /**
     * True only while notifyItemDeleted is calling the listeners. updateNotifications returns at
     * once while it is set, so a listener that reacts to onDeleted by asking for an update does
     * not re-post the notice during the pass.
     */
    private boolean isClearing = false;
    /**
     * True only while refreshListeners is running onRefresh on each listener. It blocks
     * updateNotifications in the same way isClearing does.
     */
    private boolean isRefreshing = false;
    /**
     * In-memory guard for the setup notice. postSetupNotification sets it, and nothing in this
     * class resets it, so the notice is posted at most once per manager instance.
     */
    private boolean isSetupPosted = false;

    /**
     * Vibrate pattern for notifications
     */
    protected static final long[] vibratePattern = new long[] {0, 500};

    /**
     * Base global context
     */
    public final Context context;

    /**
     * Notifier wrapper for managing notifications
     */
    public final NotificationManagerCompat notifier;

    /**
     * Callbacks run over this list in the order listeners were added. addListener does not check
     * for duplicates, so a listener added twice is called twice.
     */
    private final List<NotificationListener> listeners;

    /**
     *
     * @param appContext
     *            base global application context
     */
    public BbmNotificationManager(final Context appContext) {
        this.context = appContext;
        // The wrapper is taken from the application context given here, and every notify and
        // cancel in this class goes through it.
        notifier = NotificationManagerCompat.from(appContext);

        // The list is empty until addListener is called. Until then updateNotifications finds no
        // items and cancels id 2.
        listeners = new ArrayList<NotificationListener>();

        // deleteReceiver is a field initializer, so it already exists when the constructor body
        // runs. It listens for the same action string that createBaseBuilder puts in every delete
        // intent.
        appContext.registerReceiver(deleteReceiver,
                new IntentFilter("com.welbetia.notification_deleted"));
    }

    /**
     * The conversation the user has on screen, or null; the chat screens set it while resumed and
     * clear it when they pause.
     */
    volatile String activeConversation;

    /**
     * The field is volatile, so a value written on the UI thread is seen by any thread that later
     * calls getActiveConversation.
     */
    public void setActiveConversation(String conversationUri) {
        activeConversation = conversationUri;
    }

    /**
     * Listeners are kept in insertion order. updateNotifications, notifyListeners,
     * refreshListeners and notifyItemDeleted each walk them in that order.
     */
    public void addListener(NotificationListener listener) {
        listeners.add(listener);
    }

    /**
     * Settings are read again on every call, so a change to sound, priority, vibration or colour
     * applies to the next notice built. Callers add icons, text and intents, and may override
     * sound or vibration afterwards.
     */
    public NotificationCompat.Builder createBaseBuilder() {
        final AppSettings appSettings = Alaska.getSettings();

        // The stored sound setting is parsed as a URI and handed to setSound unchanged.
        final Uri sound = Uri.parse(appSettings.getNotificationSound());
        final boolean highPriority = appSettings.isHighPriority();
        final boolean vibrate = appSettings.isVibrateEnabled();
        final int color = appSettings.getLedColor();

        // setAutoCancel removes the notice when it is tapped. The delete intent broadcasts the
        // action that deleteReceiver listens for, so swiping the notice tells the listeners.
        NotificationCompat.Builder
        builder = new NotificationCompat.Builder(context)
        .setAutoCancel(true)
        .setDeleteIntent(PendingIntent.getBroadcast(
                context, 0, new Intent("com.welbetia.notification_deleted"), 0));

        // The high-priority setting picks between only two levels, PRIORITY_HIGH and
        // PRIORITY_DEFAULT.
        builder.setPriority(highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setSound(sound);
        // When vibration is off, no pattern is set, so the builder keeps its default vibration
        // behaviour.
        if(vibrate) {
            builder.setVibrate(vibratePattern);
        }

        // Apply custom LED color
        setLedColor(builder,color);

        return builder;
    }

    /**
     * Maps a colour index to a fixed colour passed to setColor. For example, 3 gives Color.GREEN
     * and 5 gives Color.BLUE. An index outside 0 to 6 falls through the switch, leaving the
     * builder's colour untouched.
     */
    private static void setLedColor(NotificationCompat.Builder b, int colorId){
        switch(colorId) {
        case 0:
            b.setColor(Color.RED);
            break;
        case 1:
            b.setColor(Color.WHITE);
            break;
        case 2:
            b.setColor(Color.YELLOW);
            break;
        case 3:
            b.setColor(Color.GREEN);
            break;
        case 4:
            b.setColor(Color.CYAN);
            break;
        case 5:
            b.setColor(Color.BLUE);
            break;
        case 6:
            b.setColor(-8388480);
            break;
        }
    }

    /**
     * Notify listeners that a conversation changed.
     *
     * @param pin    id of the conversation passed to the listeners
     */
    public void notifyListeners(final String pin) {
        // Each listener gets the same id in turn. No notice is rebuilt here, so callers that want
        // the tray updated must also call updateNotifications or refreshListeners.
        for(NotificationListener listener: listeners) {
            listener.onConversationChanged(pin);
        }
    }

    /**
     * Icon resource used for the large notification image.
     * */
    public static int getSmallIcon() {
        // The returned resource id is decoded with BitmapFactory and used as the large icon by the
        // stacked, single-item fallback and setup notices. The choice depends on the API level.
        return  UiUtils.isLollipopOrLater() ? Notif.setIkonV1() : Notif.setIkonSplat();
    }

    /**
     * Supplies the small icon for the stacked notice, the setup notice, and single items whose
     * getSmallIcon returns -1.
     */
    public static int getSplatIcon() {
        return UiUtils.isLollipopOrLater() ? Notif.setIkonSplat() : Notif.setIkonSplat();
    }

    /**
     * Used as the large icon bitmap for both private chat notices and for the ongoing
     * connection-status notice.
     */
    private static int getNotifIcon() {
        return  UiUtils.isLollipopOrLater() ? Notif.setIkonV1() : Notif.setIkonNotif();
    }

    public void notifyAccountUpdate(){
        // Passes whether CallManager reports an active call, so an update triggered by an account
        // change stays silent during a call.
        updateNotifications(CallManager.getInstance(context).isCallActive());
    }

    /**
     * Update the messages notification. If there are multiple messages then
     * combine them in one.
     */
    public void updateNotifications(boolean callInProgress) {
        // Calls made while listeners are being told of a deletion or refresh are dropped rather
        // than queued. The next call after the pass rebuilds from scratch.
        if (isClearing || isRefreshing) {
            return; // ignore event
        }

        // Items are ordered by ascending timestamp. Items with equal timestamps are told apart by
        // identity hash, so first() is the oldest item and last() the newest.
        TreeSet<NotificationItem> allPending = new TreeSet<NotificationItem>(
                new NotificationComparator());

        for(NotificationListener listener: listeners) {
            // Every listener's items are merged on each update, so the notice always reflects the
            // full current set rather than just the last change.
            allPending.addAll(listener.getItems());
        }

        // With nothing pending, id 2 is cancelled and the method returns before
        // WidgetUpdater.refresh. The widget is therefore not refreshed on this path.
        if (allPending.size() == 0) {
            notifier.cancel(2);
            return;
        } else if (allPending.size() > 1) {
            // The stacked branch handles two or more items. All of them share one builder, so
            // per-item alert settings applied later override earlier ones.
            NotificationCompat.Builder builder = createBaseBuilder();

            /** StackNotification Builder */
            NotificationCompat.InboxStyle inboxStyle;

            // set image
            builder.setSmallIcon(getSplatIcon());

            // The stacked notice always uses the app icon as its large image, since no single
            // item's picture fits a combined notice.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getSmallIcon()));

            context.getResources();
            // The title is the app name rather than any sender, because the inbox lines below
            // carry the per-item titles.
            builder = builder.setContentTitle(Notif.setAppName());
            // Building the style on the builder binds it, so lines added in the loop appear in the
            // expanded view when build is called.
            inboxStyle = new NotificationCompat.InboxStyle(builder);

            // Each pass of the loop overwrites the ticker, so the notice ends up with the ticker
            // of the last item processed.
            String tickertext = "";
            long lastTimestamp = 0;
            // stack messages notification type together
            int notifType = 0;
            // GenericNotification items bypass the timestamp check and do not move lastTimestamp.
            // Any other item is skipped only if it is older than the newest timestamp seen so far.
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
                // Each item adds one inbox line. The line is built from the stacked format string
                // with the item's title and text, escaped by StringUtils.formatForHtml and then
                // parsed by Html.fromHtml.
                inboxStyle.addLine(
                        Html.fromHtml(StringUtils.formatForHtml(String
                                .format(context
                                        .getString(R.string.stacked_notification_format), item.getTitle(),
                                        item.getText()))));
                // An item with an alert replaces the vibration, priority and colour from settings,
                // and the sound only when its URI is non-null. Because iteration runs oldest
                // first, the newest item with an alert wins.
                if(item.getAlert()!=null){
                    final NotificationItem.Alert notifAlert = item.getAlert();
                    // When an alert says not to vibrate, an empty pattern is set rather than null,
                    // explicitly giving no vibration.
                    builder.setVibrate(notifAlert.shouldVibrate()?vibratePattern:new long[0]);
                    if(notifAlert.getSoundUri()!=null){
                        builder.setSound(Uri.parse(notifAlert.getSoundUri()));
                    }
                    builder.setPriority(notifAlert.getPriority());
                    setLedColor(builder, notifAlert.getLedColor());
                }
            // Item types are OR-ed together as bit flags. For example, two type-16 items give 16
            // and open the groups section, while a 16 and a 32 give 48, which matches no single
            // type and falls to the chats section.
            notifType |= item.getType();
            }
            // Contact notification
            if (notifType == 2) {
            // Type 2 alone opens the invites section of the side menu.
            PendingIntent contactIntent = CallIntentFactory.createSectionIntent(context,
                    R.id.slide_menu_item_main_invites);
                    builder.setContentIntent(contactIntent);
            } else if (notifType == 16) {
            // Group notification
            PendingIntent groupIntent = CallIntentFactory.createSectionIntent(context,
                    R.id.slide_menu_item_main_groups);
                    builder.setContentIntent(groupIntent);
            } else if (notifType == 32) {
            // Channel notification
            PendingIntent chanIntent = CallIntentFactory.createSectionIntent(context,
                        R.id.slide_menu_item_main_channels);
                builder.setContentIntent(chanIntent);
            } else {
            // may be a chat or combination of types
            PendingIntent contactIntent = CallIntentFactory.createSectionIntent(context,
                    R.id.slide_menu_item_main_chats);
                    builder.setContentIntent(contactIntent);
            }

            // The ticker comes from the last item the loop processed.
            builder.setTicker(tickertext);

            if (UiUtils.isLollipopOrLater()) {
                // last() is the newest item by timestamp, so the collapsed text on Lollipop and
                // later shows the most recent message.
                if (allPending.last() != null) {
                    builder.setContentText(String.format(
                            context.getString(R.string
                                    .notification_message_ticker_format),
                            allPending.last().getTitle(),
                            allPending.last()
                                    .getText()));
                }
                // VISIBILITY_PRIVATE lets the lock screen show that a notice exists while hiding
                // its content.
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            }

            // Demote notification if in call
            if (callInProgress) {
                // This runs after every alert has been applied, so an ongoing call silences the
                // stacked notice whatever the settings or alerts requested.
                builder.setVibrate(null);
                final Uri soundUri = Uri.EMPTY;
                builder.setSound(soundUri);
            }

            // The stacked and single notices share id 2, so each update replaces whatever message
            // notice was showing.
            notifier.notify(2, builder.build());

        } else {
            // With exactly one item in the set, first() is that item.
            NotificationItem item = allPending.first();
            if (item == null) {
                return;
            }
            final String subject = item.getTitle();
            // An item with an empty title is not posted, and the method returns without cancelling
            // id 2 and without refreshing the widget. Any earlier notice under id 2 stays as it
            // was.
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

            NotificationCompat.Builder builder = createBaseBuilder();

            // set image
            builder.setSmallIcon(item.getSmallIcon()==-1?getSplatIcon():item.getSmallIcon());
            // When the item supplies no bitmap, the app icon is decoded in its place.
            builder.setLargeIcon(image == null ? BitmapFactory.decodeResource(
                    context.getResources(), getSmallIcon()) : image);

            builder = builder.setContentTitle(subjectText).setContentText(contentText).setTicker(tickertext);
            // The tap action is fixed here, before intent may be replaced by the reply intent
            // below. Tapping therefore always uses the content intent, and only the wearable reply
            // action uses the reply intent.
            builder.setContentIntent(intent);

            // If getReplyIntent throws UnsupportedOperationException, the error is logged and
            // intent keeps the content intent. The reply action then opens the same target as a
            // tap.
            if (UiUtils.supportsRemoteInput()) {
                try {
                    intent = item.getReplyIntent();
                } catch (UnsupportedOperationException e) {
                    AppLogger.logError(e.getMessage(), e);
                }
            }

            // Type 2 items that implement ActionableNotification get accept and ignore wearable
            // actions, and types 4 and 8 get a reply action. Any other type gets no wearable
            // extras.
            switch (item.getType()) {
                case 2:
                    if(item instanceof ActionableNotification) {
                        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

                        // Each action's PendingIntent is fetched from the item under its own key,
                        // so the item decides what accept and ignore do.
                        PendingIntent acceptIntent = ((ActionableNotification) item).getActionIntent("intent_accept_action");

                        PendingIntent ignoreIntent = ((ActionableNotification) item).getActionIntent("intent_ignore_action");

                        NotificationCompat.Action acceptAction = new NotificationCompat.Action.Builder(
                                R.drawable.watch_accept, context.getString(R.string.received_pending_invite_accept), acceptIntent).build();

                        NotificationCompat.Action ignoreAction = new NotificationCompat.Action.Builder(
                                R.drawable.watch_ignore, context.getString(R.string.received_pending_invite_ignore), ignoreIntent).build();

                        wearableExtender.addAction(acceptAction).addAction(ignoreAction);

                        // extend returns the same builder with the wearable extras added, so the
                        // earlier settings are kept.
                        builder = builder.extend(wearableExtender);
                    }
                    break;
                case 4:
                case 8:
                    NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                    // These strings are offered as preset choices in the wearable reply picker, in
                    // this order.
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

                    // The text the user picks or speaks is returned under the key "remoteInput" in
                    // the reply intent's results.
                    RemoteInput.Builder inputBuilder =
                            new RemoteInput.Builder("remoteInput");
                    inputBuilder.setLabel(context.getString(R.string.reply));
                    inputBuilder.setChoices(messages);
                    RemoteInput remoteInput = inputBuilder.build();

                    // Uses intent, which is the reply intent when remote input is supported and
                    // obtainable, and the content intent otherwise.
                    final NotificationCompat.Action replyact = new NotificationCompat.Action.Builder(R.drawable.watch_reply,
                            context.getString(R.string.reply), intent).addRemoteInput(remoteInput).build();

                    wearableExtender.addAction(replyact);
                    builder = builder.extend(wearableExtender);
            }

            // Applied after the wearable setup, so an item's alert overrides the settings-based
            // vibration, priority and colour. The settings sound is replaced only when the alert
            // gives a sound URI.
            if(item.getAlert()!=null){
                final NotificationItem.Alert notifAlert = item.getAlert();
                builder.setVibrate(notifAlert.shouldVibrate()?vibratePattern:new long[0]);
                builder.setPriority(notifAlert.getPriority());
                if(notifAlert.getSoundUri()!=null){
                    builder.setSound(Uri.parse(notifAlert.getSoundUri()));
                }
                setLedColor(builder, notifAlert.getLedColor());
            }
            // Demote notification if in call
            if (callInProgress) {
                // Applied after the alert, so an active call silences the notice even when the
                // item asked for sound or vibration.
                builder.setVibrate(null);
                final Uri soundUri = Uri.EMPTY;
                builder.setSound(soundUri);
            }

            if (UiUtils.isLollipopOrLater()) {
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            }

            notifier.notify(2,
                    builder.build());
        }
        // Reached only after one of the two posting branches, so the widget refreshes only when a
        // message notice was actually posted.
        WidgetUpdater.refresh(true);
    }

    /**
     * Post or update the voice call notification for the given call status.
     */
    public void updateCallNotification(String cpin, Contact2 contact,
            boolean isMuted, int callStatus, boolean sessEncryptionDone) {

        // Broadcasts built from this intent go to MediaServiceChangeReceiver. It is reused for the
        // end-call action in both branches of the switch.
        final Intent i = new Intent(context, MediaServiceChangeReceiver.class);

        // Status 1 posts only when a wearable is connected. Statuses 2, 3 and 4 post the ongoing
        // call notice. Any other status posts nothing and cancels nothing.
        switch (callStatus) {
        case 1:
            // The incoming-call notice is posted under id 2, so the message notice is cancelled
            // first and the listeners are told, through cancelAll.
            if (Alaska.getWearableState().connected) {
                cancelAll();
                i.setAction("");
                final PendingIntent endingCallPendingIntent = PendingIntent.getBroadcast(context,
                        2, i, PendingIntent.FLAG_CANCEL_CURRENT);

                final Intent answerCallIntent = new Intent(context, MediaServiceChangeReceiver.class);
                answerCallIntent.setAction("");
                final PendingIntent answerCallPendingIntent = PendingIntent.getBroadcast(context,
                        2, answerCallIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // These two actions go in front of the reply action that buildWearableExtender
                // adds, so the wearable shows end call, answer, and then reply.
                NotificationCompat.Action[] mainNotificationActions = new NotificationCompat.Action[2];
                mainNotificationActions[0] = new NotificationCompat.Action(
                        R.drawable.bbm_voice_notification_end_call, context.getString(
                                R.string.end_call), endingCallPendingIntent);
                mainNotificationActions[1] = new NotificationCompat.Action(
                        R.drawable.ic_answer, context.getString(
                                R.string.incoming_call_accept), answerCallPendingIntent);

                // Passing true leaves out the content intent, so tapping this notice does not open
                // the call screen.
                NotificationCompat.Builder wearableExtender = createCallBuilder(contact, true);
                wearableExtender.setContentTitle(context.getString(R.string.incoming_call_type_voice))
                        .setContentText(MessageFormatter.displayName(contact));
                wearableExtender.setVibrate(vibratePattern);
                wearableExtender.setOngoing(false);
                // setOnlyAlertOnce means re-posting id 2 while the call is still ringing updates
                // the notice without vibrating again.
                wearableExtender.setOnlyAlertOnce(true);

                NotificationCompat.WearableExtender wearableIntent = buildWearableExtender(cpin, mainNotificationActions, context, callStatus);
                wearableIntent.setContentIcon(R.drawable.ic_answer);
                wearableExtender.extend(wearableIntent);
                // This notice takes id 2 and replaces any message notice there.
                notifier.notify(2, wearableExtender.build());
            }
            break;
        case 2:
        case 3:
        case 4:
            i.setAction("");
            // Request code 9000 matches the id of the phone call notice whose mute and end actions
            // use these intents.
            final PendingIntent pCancelVoiceCall = PendingIntent.getBroadcast(context,
                    9000, i, PendingIntent.FLAG_CANCEL_CURRENT);

            final Intent voiceCallActionIntent = new Intent(context, MediaServiceChangeReceiver.class);
            voiceCallActionIntent.setAction("");
            final PendingIntent pVoiceCallAction = PendingIntent.getBroadcast(context,
                    9000, voiceCallActionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Get a generic message
            String notificationSubText = "";
            // The subtext follows the status. 2 gives the calling string and 3 the connecting
            // string. 4 gives the protected-call string when session encryption is done and the
            // plain ongoing-call string otherwise.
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

            // During an ongoing call with a wearable connected, a second, non-ongoing notice is
            // posted under id 2 alongside the phone notice under 9000.
            if (callStatus == 4 && Alaska.getWearableState().connected) {
                NotificationCompat.Builder wearableExtender = createCallBuilder(contact, false);
                wearableExtender.setOngoing(false);
                wearableExtender.setContentText(context.getString(R.string.wearable_support))
                        .setWhen(CallManager.getInstance(context).callStartTime);
                wearableExtender.setUsesChronometer(true);
                wearableExtender.setVibrate(vibratePattern)
                        .setContentText(context.getString(R.string.wearable_support));
                // An empty action array means the wearable gets only the reply action from
                // buildWearableExtender.
                NotificationCompat.WearableExtender wearableIntent = buildWearableExtender(cpin, new NotificationCompat.Action[]{},
                        context, callStatus);
                wearableIntent.setContentIcon(R.drawable.ic_answer);
                wearableExtender.extend(wearableIntent);
                notifier.notify(2, wearableExtender.build());
            }

            // The phone notice is ongoing, so the user cannot swipe it away. It stays until it is
            // cancelled or replaced under id 9000.
            final NotificationCompat.Builder builder = createCallBuilder(contact, false);
            builder.setOngoing(true);
            builder.setContentText(notificationSubText);

            // One action toggles mute, and its label and icon show the opposite of the current
            // state. Both states send pVoiceCallAction.
            if (isMuted) {
                builder.addAction(R.drawable.bbm_voice_notification_unmute, context.getString(
                        R.string.unmute), pVoiceCallAction);
            } else {
                builder.addAction(R.drawable.bbm_voice_notification_mute, context.getString(
                        R.string.mute), pVoiceCallAction);
            }
            builder.addAction(R.drawable.bbm_voice_notification_end_call,
                    context.getString(R.string.end_call), pCancelVoiceCall);

            // Each status change re-posts under 9000, which replaces the previous call notice
            // instead of adding another.
            notifier.notify(9000, builder.build());
            break;
        }

    }

    private NotificationCompat.Builder createCallBuilder(Contact2 contact, boolean useFullScreenIntent) {

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        // The flag only decides whether a content intent pointing at the contact's conversation is
        // set. Everything else on the builder is the same either way.
        if (!useFullScreenIntent) {
            builder.setContentIntent(CallIntentFactory.create(context,
                    contact.uri));
        }
        // The contact's avatar is fetched from the main model by avatar id and URI, and its image
        // is converted to a Bitmap.
        builder.setLargeIcon(ImageUtil.toBitmap(
                Alaska.getMainModel().getAvatar(
                        contact.avatarId, contact.uri).get().image));
        builder.setSmallIcon(R.drawable.bbm_voice_notification)
                .setContentTitle(MessageFormatter.displayName(contact));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // This default text is overwritten by each caller with a status-specific string.
        builder.setContentText(context.getString(R.string.bbm_voice_ongoing_call));
        return builder;
    }

    /**
     * Create and post the private chat request notification.
     * @param pin    private chat conversation identifier
     * @param name   private chat contact's name
     */
    public void postPrivateChatRequest(final String pin, final String name) {
        // Starts from createBaseBuilder, so the request plays the configured sound and vibration
        // and fires the delete broadcast when it is dismissed.
        final NotificationCompat.Builder builder = createBaseBuilder();



        final Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("active_section", R.id.slide_menu_item_main_chats);
        mainIntent.setAction("com.welbetia.ui.activities.action.SECTION_CHANGED");
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final Intent requestIntent = new Intent(context, PrivateChatRequestActivity.class);
        requestIntent.putExtra("extra_is_incoming", true);
        requestIntent.putExtra("extra_conversation_uri", pin);
        requestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The back stack is MainActivity on the chats section with PrivateChatRequestActivity on
        // top, so pressing Back from the request lands on the chat list.
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(mainIntent);
        stackBuilder.addNextIntent(requestIntent);

        // FLAG_UPDATE_CURRENT with request code 0 updates the extras of an existing matching
        // PendingIntent. A newer request therefore carries its own conversation URI.
        final PendingIntent pendingIntent = stackBuilder
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        builder.setLargeIcon(BitmapFactory.decodeResource(
                context.getResources(), getNotifIcon()));

        final String title = context
                .getString(R.string.private_chat);
        final String text = context.getString(
                R.string.private_chat_conversation_notification_title, name);
        builder
                .setSmallIcon(R.drawable.ic_private_chat_header)
                .setContentTitle(title)
                .setContentText(text);
        // An ongoing notice cannot be swiped away. Id 9001 is shared with postPrivateChatMessage,
        // so whichever is posted later replaces the other.
        builder.setOngoing(true);

        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        notifier.notify(
                9001, builder.build());
    }

    /**
     * Create a notification for a private chat message.
     * @param pin    private chat conversation identifier
     * @param message    the message notification content
     * @param sound  whether the notification should play a sound and vibration
     */
    public void postPrivateChatMessage(final String pin, final ConnectionStateMessage message, boolean sound)
    {
        final NotificationCompat.Builder builder;
        // Without sound, a bare builder is used. It has no configured sound, vibration, colour,
        // auto-cancel or delete broadcast.
        if (sound) {
            builder = createBaseBuilder();
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        final Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("active_section", R.id.slide_menu_item_main_chats);
        mainIntent.setAction("com.welbetia.ui.activities.action.SECTION_CHANGED");
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final Intent conversationIntent = new Intent(context, PrivateConversationActivity.class);
        conversationIntent.putExtra("conversation_uri", pin);
        conversationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // As with the chat request, the back stack puts the chats section under the private
        // conversation.
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(mainIntent);
        stackBuilder.addNextIntent(conversationIntent);

        final PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        builder.setLargeIcon(BitmapFactory.decodeResource(
                context.getResources(), getNotifIcon()));

        builder
                .setSmallIcon(R.drawable.ic_private_chat_header)
                .setContentTitle(context.getString(R.string.private_chat));
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // The action opens the same conversation stack as tapping the notice.
        builder.addAction(R.drawable.ic_private_chat,
                context.getString(R.string.private_chat_entry_subtitle), pendingIntent);

        // The content text is set only on the sound path, so a silent update shows just the title.
        if (sound) {
            builder.setContentText(context.getString(R.string.private_chat_message_notification_title));
        }

        // A null message or a message without an alert keeps whatever the chosen builder already
        // had. When the alert says not to vibrate, vibration is set to null.
        if (message != null && message.alert != null) {
            final NotificationItem.Alert notifAlert = message.alert;
            builder.setVibrate(notifAlert.shouldVibrate() ? vibratePattern : null);
            if (notifAlert.getSoundUri() != null) {
                builder.setSound(Uri.parse(notifAlert.getSoundUri()));
            }
            setLedColor(builder, notifAlert.getLedColor());
        }

        notifier.notify(9001, builder.build());
    }

    /**
     * Clear BBM setup notification (so it won't show again).
     */
    public void clearSetupNotification() {
        // The flag is stored in default shared preferences, so it survives restarts. Once it is
        // true, postSetupNotification never posts the notice again.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A repeat call finds the flag already set and does nothing, so cancel and the preference
        // write happen once.
        if (prefs.getBoolean("notify_setup_bbm_done", false)) {
            AppLogger.logDebug("clearBBMSetup: nothing to do");
        } else {
            AppLogger.logDebug("clearBBMSetup: clearing notification and saving flag");
            // Cancelling 9002 removes the ongoing setup notice, which the user cannot dismiss by
            // swiping.
            notifier.cancel(9002);

            final SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("notify_setup_bbm_done", true);
            edit.apply();
        }
    }

    public void postSetupNotification()
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Two guards apply. The persisted flag covers earlier runs, and isSetupPosted covers
        // repeat calls on this instance.
        final boolean setupDonePref = prefs.getBoolean("notify_setup_bbm_done", false);

        if (setupDonePref || isSetupPosted)
        {
            AppLogger.logDebug("BBMNotificationManager.postBBMSetup: not displaying notification setupDonePref="
                    + setupDonePref + " mSetupNotificationPosted=" + isSetupPosted);
            return;
        }

        AppLogger.logDebug("BBMNotificationManager.postBBMSetup: will display notification");
        // The flag is set before the notice is built, so a second call during this run returns
        // early even if this one is re-entered.
        isSetupPosted = true;

        final Context context = this.context;
        // The extra marks that MainActivity was opened from the setup notice. The section extra
        // and action open the chats section.
        final Intent notifyIntent = new Intent(context, MainActivity.class).putExtra(
                "com.welbetia.setup_notification", true);
        notifyIntent.putExtra("active_section", R.id.slide_menu_item_main_chats);
        notifyIntent.setAction("com.welbetia.ui.activities.action.SECTION_CHANGED");
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that matches, so only this newest
        // one stays valid.
        final PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
                context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);



        final NotificationCompat.Builder builder = createBaseBuilder();
        // set image
        builder.setSmallIcon(getSplatIcon());

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getSmallIcon()));
        builder
        .setContentTitle(context.getString(R.string.setup_notification_title))
        .setContentText(context.getString(R.string.setup_notification_text));
        builder.setContentIntent(pendingNotificationIntent);
        // Ongoing keeps the notice in the tray until clearSetupNotification cancels id 9002.
        builder.setOngoing(true);

        notifier.notify(9002, builder.build());
    }

    private NotificationCompat.WearableExtender buildWearableExtender(String cpin, NotificationCompat.Action[] mainNotificationActions,
            Context context, int callStatus) {
        final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        // The receiver gets the conversation URI of the call as an extra, so it can tell which
        // call the reply belongs to.
        final Intent i = new Intent(context, MediaServiceChangeReceiver.class);
        i.setAction(callStatus == 4 ? "" : "");
        i.putExtra("conversationUri", cpin);
        final PendingIntent wearableEndCallIntent = PendingIntent.getBroadcast(context,
                0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // These three strings are the preset choices offered for a quick reply during a call.
        final String[] messages = {
                this.context.getString(R.string.wear_quick_cant_take),
                this.context.getString(R.string.wear_quick_call_shortly),
                this.context.getString(R.string.wear_quick_im_on_my_way)};

        RemoteInput.Builder inputBuilder =
                new RemoteInput.Builder("remoteInput");
        inputBuilder.setLabel(this.context.getString(R.string.reply_with_voice));
        inputBuilder.setChoices(messages);
        RemoteInput remoteInput = inputBuilder.build();

        // The reply action sends the broadcast above with the chosen text attached under the key
        // "remoteInput".
        final NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
                R.drawable.watch_reply, this.context.getString(R.string.quick_reply),
                wearableEndCallIntent).addRemoteInput(remoteInput).build();

        wearableExtender.setContentIcon(R.drawable.ic_answer);
        wearableExtender.setContentIconGravity(Gravity.START);
        wearableExtender.setGravity(Gravity.CENTER_VERTICAL);
        wearableExtender.setContentIconGravity(Gravity.START);
        wearableExtender.setGravity(Gravity.CENTER_VERTICAL);

        // Caller actions are added before the reply, so they come first on the wearable. An empty
        // array leaves only the reply.
        for(int idx =0; idx < mainNotificationActions.length; ++idx) {
            wearableExtender.addAction(mainNotificationActions[idx]);
        }

        wearableExtender.addAction(reply);

        return wearableExtender;
    }

    /**
     * Create the status notification that shows the app's connection state
     * to the user.
     */
    public static Notification createOngoingNotification(final Context context, final AccountState.ConnectionState connectionState)
    {
        // Builds the connection-status notice and returns it without posting it. It is static and
        // uses only the given context.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        final int smallIconResource = UiUtils.isLollipopOrLater() ? Notif.setIkonNotif() : Notif.setIkonNotif();
        builder.setSmallIcon(smallIconResource);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getNotifIcon()));
        builder.setContentTitle(Notif.setAppName());

        final ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means no connection, and the not-connected text is shown whatever
        // the account state. With a network, CONNECTED shows the connected text and any other
        // state shows the limited-access text.
        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            // no internet connection
            builder.setContentText(Notif.setNotConnected());
        } else if (connectionState.state == AccountState.ConnectionStatus.CONNECTED) {
            // fully connected
            builder.setContentText(Notif.setConnected());
        } else {
            // not fully connected or disconnected
            builder.setContentText(context.getText((R.string.limited_bbm_access_info)));
        }

        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0,
                new Intent(context.getApplicationContext(), StartupActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT));

        final Intent notificationExplanation = new Intent(context.getApplicationContext(), MainActivity.class);
        notificationExplanation.setAction("showOngoingNotificationExplanation");
        // This replaces the StartupActivity intent set just above, since a builder keeps only the
        // last content intent. A tap therefore opens MainActivity with the explanation action.
        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0,
                notificationExplanation, PendingIntent.FLAG_UPDATE_CURRENT));

        final Bundle wearable = new Bundle();
        wearable.putBoolean("", true);
        // Existing extras are merged rather than replaced, so any extras already on the builder
        // are kept.
        if (builder.getExtras() == null) {
            builder.setExtras(new Bundle(wearable));
        } else {
            builder.getExtras().putAll(wearable);
        }

        return builder.build();
    }

    /**
     * Cancel the messages notification and notify listeners
     */
    public void cancelAll() {
        // Removes the message notice. The listeners are then told through onDeleted, with
        // updateNotifications blocked while they react.
        notifier.cancel(2);
        notifyItemDeleted();
    }

    /**
     * Refresh all listeners
     */
    public void refreshListeners() {
        // updateNotifications is ignored while listeners refresh. Callers that want the tray
        // rebuilt afterwards call updateNotifications.
        isRefreshing = true;
        for(NotificationListener l: listeners) {
            l.onRefresh();
        }
        isRefreshing = false;
    }

    /**
     * Listeners are the only source of message items. getItems is read on each update, and the
     * other three methods are callbacks from this manager.
     */
    public interface NotificationListener {
        public Collection<NotificationItem> getItems();

        public void onConversationChanged(String pin);

        public void onRefresh();

        public void onDeleted();
    }

    /**
     * Each item feeds one line of the stacked notice or one full notice. getTimestamp must not
     * return null, because the comparator calls compareTo on it. getSmallIcon returning -1 selects
     * the default icon. getAlert returning null keeps the settings.
     */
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
        // While this flag is set, a listener that reacts to onDeleted by calling
        // updateNotifications is ignored, so the notice the user just dismissed is not re-posted
        // during the pass.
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
            // Runs when the message notice is swiped away, and the delete intent from
            // createBaseBuilder delivers this broadcast.
            notifyItemDeleted();
        }
    };

    /**
     * Orders items for the TreeSet in updateNotifications. A result of zero would make the set
     * drop an item, so ties are broken.
     */
    public final class NotificationComparator implements Comparator {
        @Override
        public int compare(final Object o1, final Object o2) {
            NotificationItem first = (NotificationItem) o1;
            NotificationItem second = (NotificationItem) o2;
            // For example, items at 1000 and 2000 compare as negative, so the 1000 item comes
            // first. Two items both at 1000 fall through to the identity-hash comparison.
            int order = first.getTimestamp().compareTo(
                    second.getTimestamp());
            // items of the same time are told apart, so the set keeps each of them
            return order != 0 ? order : Integer.compare(System.identityHashCode(first), System.identityHashCode(second));
        }
    }

    /**
     * The id of the system message the chat list shows in its dialog, or null: while it is shown
     * the user has seen it, so its notice is not wanted.
     */
    private String shownSystemMessageId;

    /**
     * Stores the id of the system message the chat list is showing, or null once its dialog is
     * closed.
     */
    public void setShownSystemMessage(String messageId) {
        shownSystemMessageId = messageId;
    }

    public String getShownSystemMessage() {
        return shownSystemMessageId;
    }

    /**
     * Returns the URI set by setActiveConversation, or null while no chat screen is resumed.
     */
    public String getActiveConversation() {
        return activeConversation;
    }

    /**
     * The user has seen the conversation: its notices are dropped (the listeners are told it
     * changed). messageId, when given, names the message seen last; refresh makes the notices
     * again at once.
     */
    public void clearConversationNotification(String conversationUri, String messageId, boolean refresh) {
        // A null URI does nothing. No listener is told and nothing is refreshed.
        if (conversationUri == null) {
            return;
        }
        // Listeners learn through onConversationChanged. The tray is not rebuilt here.
        notifyListeners(conversationUri);
        if (refresh) {
            // Refreshing runs every listener's onRefresh with updateNotifications blocked until
            // the pass ends.
            refreshListeners();
        }
    }

    /**
     * What the user has on screen beyond a conversation (e.g. a group's events), or null: its
     * notices are not wanted while it is shown.
     */
    private volatile String activeContext;

    /**
     * The parameter shadows the context field only inside this setter. It holds a screen
     * identifier, not an Android Context.
     */
    public void setActiveContext(String context) {
        activeContext = context;
    }

    public String getActiveContext() {
        return activeContext;
    }

    /** The post whose comments are on screen, or null: its notices are not wanted meanwhile. */
    private volatile String activePostKey;
    /** The channel on screen, or null. */
    private volatile String currentChannel;

    /**
     * Stores the key of the post whose comments are showing. Null means no post is open.
     */
    public void setActivePostKey(String postKey) {
        activePostKey = postKey;
    }

    public String getActivePostKey() {
        return activePostKey;
    }

    /**
     * Stores the URI of the channel showing. Null means no channel is on screen.
     */
    public void setCurrentChannel(String channelUri) {
        currentChannel = channelUri;
    }

    public String getCurrentChannel() {
        return currentChannel;
    }

    /** The notices are made again, with no call going on. */
    public void updateNotifications() {
        // Equivalent to passing false, so the rebuilt notice keeps its sound and vibration even if
        // a call is actually active.
        updateNotifications(false);
    }
}
