package com.welbetia.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennonix.app.AppLogger;
import com.zennonix.app.CoreError;
import com.zennonix.app.SetupErrorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's event tracker: the metrics gathered while the app runs (setup times, counts of
 * actions) and the events reported with them. The analytics service is not part of this build:
 * each report goes to the Mixpanel log (see {@link AppLogger#logMixpanelReport}).
 */
public class ConfigEntries {

    /** The names of the metrics, as they are reported. */
    public enum Metric {
        TotalSetupTime,
        TotalLoadingTime,
        TimeInSplash,
        TimeInLogin,
        TimeInSettingUpBbm,
        TimeInFindFriendsLoading,
        TimeInDeviceSwitchLoading,
        TimeInDeviceSwitch,
        TimeInAddFriends,
        TimeInInviteFriends,
        TimeInSetupError,
        NumberOfBbidErrors,
        LastBbidError,
        NumberOfBbmCoreErrors,
        LastBbmCoreError,
        NumberOfAddFriends,
        NumberOfInviteFriends,
        NumberOfSentAddFriends,
        NumberOfSentInviteFriends,
        DeviceSwitchCancelCount,
        DeviceSwitchContinueCount,
        AllowContactUpload,
        NewAccount,
        TimeInChatsTab,
        TimeInContactsTab,
        TimeInRecentUpdatesTab,
        TimeInGroupPhoto,
        TimeInGroupLists,
        TimeInGroupEvents,
        TimeInGroupDiscussion,
        StickerId,
        StickerPackId,
        StickerPrice,
        StickerClickLink,
        StickerSelectionSource,
        StickerSourceStickerId,
        StickerSourceStoreGridLocation,
        StickerSuccessfulPurchase,
        StoreVGSelectionSource,
        AdFacebookNotAvailable
    }

    /** The kinds of setup events. */
    public enum EventType {
        SignUpEvent,
        SignInEvent,
        SetupStalled
    }

    /** Events of the store and the stickers. */
    public enum Event {
        StoreVGListViewEvent,
        StickerPurchaseEvent,
        StickerActionClickEvent
    }

    public enum EventName {
        StoreVGActionClickEvent
    }

    public enum EventProperty {
        StoreVGId,
        StoreVGSelectionSource
    }

    /** Error codes reported with {@code trackEvent}. */
    public enum Defaults {
        BBM33329,
        BBMCH13683,
        BBMCH13828,
        BBMCH14913
    }

    /** Where the store was opened from; the ordinals match {@link StoreInvokeSource}'s. */
    public enum InvokeSource {
        Tab,
        IntentFilter,
        ViewProfile
    }

    /** Where the store was opened from, as sent in an intent's extra (by ordinal). */
    public enum StoreInvokeSource {
        Tab,
        IntentFilter
    }

    public enum NavigationSource {
        Tab
    }

    public enum PurchaseResult {
        True,
        False,
        Failed
    }

    public enum StoreVGSelSource {
        StoreHomePage
    }

    public enum ViewSource {
        ViewAll
    }

    public enum ViewSourceKind {
        FullSticker,
        Link,
        Store,
        StoreFeaturedSticker
    }

    public enum AppViewSourceKind {
        Link
    }

    private static final String COUNT_PREFIX = "event_count_";

    /** The distinct id under which this installation's events are reported. */
    public String mixpanelTag = "";

    public long timeInSplash;
    public long timeInLogin;
    public long timeInSettingUpBbm;
    public long timeInFindFriendsLoading;
    public long timeInDeviceSwitchLoading;
    public long timeInDeviceSwitch;
    public long timeInAddFriends;
    public long timeInInviteFriends;
    public long timeInSetupError;
    public int numberOfBbidErrors;
    public int lastBbidError;
    public int numberOfBbmCoreErrors;
    public CoreError lastBbmCoreError;
    public int numberOfAddFriends;
    public int numberOfInviteFriends;
    public int numberOfSentAddFriends;
    public int numberOfSentInviteFriends;
    public int deviceSwitchCancelCount;
    public int deviceSwitchContinueCount;
    public int setupErrorCount;
    /** The last reason the setup stopped, or null. */
    public SetupErrorType lastSetupError;

    public int chatListVisits;
    public int chatListChats;
    public int quickReplyCount;
    public int quickReplyInGroupCount;
    public int stickerDetailsViewCount;
    public int subscriptionsViewCount;
    public int stickersViewCount;
    public int topPicksViewCount;
    public boolean adFacebookNotAvailable;

    public ConfigEntries() {
    }

    /** Reports the event name with its properties. */
    protected void report(String name, JSONObject properties) {
        AppLogger.logMixpanelReport(properties == null ? new JSONObject() : properties, mixpanelTag, name);
    }

    public void record(EventType type, JSONObject properties) {
        report(type.toString(), properties);
    }

    public void logEvent(Event event, JSONObject properties) {
        report(event.toString(), properties);
    }

    public void trackEvent(EventName name, JSONObject properties) {
        report(name.toString(), properties);
    }

    /** Reports the event name with no properties. */
    public void trackEvent(Context context, String name) {
        report(name, null);
    }

    /** Adds one to the count kept under key (it lasts across runs) and reports the new count. */
    public void trackCount(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long count = prefs.getLong(COUNT_PREFIX + key, 0L) + 1L;
        prefs.edit().putLong(COUNT_PREFIX + key, count).apply();
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, count);
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
        report(key, properties);
    }

    /**
     * Reports the counts gathered since the last update (chat list visits and chats, quick
     * replies, store views) and starts them again from zero.
     */
    public void sendUpdate(Context context) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("chatListVisits", chatListVisits);
            properties.put("chatListChats", chatListChats);
            properties.put("quickReplyCount", quickReplyCount);
            properties.put("quickReplyInGroupCount", quickReplyInGroupCount);
            properties.put("stickerDetailsViewCount", stickerDetailsViewCount);
            properties.put("subscriptionsViewCount", subscriptionsViewCount);
            properties.put("stickersViewCount", stickersViewCount);
            properties.put("topPicksViewCount", topPicksViewCount);
        } catch (JSONException e) {
            AppLogger.logError(e);
            return;
        }
        report("update", properties);
        chatListVisits = 0;
        chatListChats = 0;
        quickReplyCount = 0;
        quickReplyInGroupCount = 0;
        stickerDetailsViewCount = 0;
        subscriptionsViewCount = 0;
        stickersViewCount = 0;
        topPicksViewCount = 0;
    }
}
