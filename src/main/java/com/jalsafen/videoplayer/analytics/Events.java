/*
 * Builds the analytics events for live streams and videos. Each public method pairs an event name
 * from the LIVESTREAM:: or VIDEO:: family with a property map made by a private helper. The
 * helpers start from a common map: VOD maps carry the play UUID and the video's id and duration,
 * while live maps carry the livestreaming id and embed=false. Both kinds add the app name, the app
 * version, the build and device fields and fixed player fields, then the keys specific to each
 * event. App name and version come from shared static state that initializeApp sets once, so
 * events built before that call report "Uninitialized" for both.
 */
package com.jalsafen.videoplayer.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.exoplayer.ExoPlaybackException;
import com.jalsafen.plentycore.PlentyEvent;
import com.jalsafen.videoplayer.Video;

import java.util.HashMap;
import java.util.Map;

public class Events {

    /**
     * Throwing here stops instantiation even through reflection, which a private constructor alone
     * does not prevent.
     */
    private Events() {
        throw new RuntimeException("No Instances");
    }

    static class AppInfo {
        final String appName;
        final String appVersion;

        AppInfo(String appName, String appVersion) {
            this.appName = appName;
            this.appVersion = appVersion;
        }
    }

    /**
     * A sentinel that initializeApp compares by reference, so only this exact object counts as not
     * yet initialized.
     */
    private static final AppInfo UNINITIALIZED = new AppInfo("Uninitialized", "Uninitialized");

    private static AppInfo info = UNINITIALIZED;

    public static PlentyEvent liveStart(String playUUID, long livestreamingId) {
        return new PlentyEvent("LIVESTREAM::START", createLiveStart(playUUID, livestreamingId));
    }

    public static PlentyEvent livePlay(String playUUID, long livestreamingId, long minutes) {
        return new PlentyEvent("LIVESTREAM::PLAY", createLivePlay(playUUID, livestreamingId, minutes));
    }

    public static PlentyEvent liveBuffers(String playUUID, long livestreamingId, long milliseconds) {
        return new PlentyEvent("LIVESTREAM::BUFFER", createLiveBuffers(playUUID, livestreamingId, milliseconds));
    }

    public static PlentyEvent liveErrors(String playUUID, long livestreamingId, Throwable error) {
        return new PlentyEvent("LIVESTREAM::ERROR", createLiveError(playUUID, livestreamingId, error));
    }

    public static PlentyEvent vodStart(String playUUID, Video video, long setupTime) {
        return new PlentyEvent("VIDEO::START", createVodStart(playUUID, video, setupTime));
    }

    public static PlentyEvent vodBufferFinished(String playUUID, Video video, long milliseconds) {
        return new PlentyEvent("VIDEO::BUFFER", createBuffer(playUUID, video, milliseconds));
    }

    public static PlentyEvent vodResume(String playUUID, Video video) {
        return new PlentyEvent("VIDEO::RESUME", createVodCommon(playUUID, video));
    }

    public static PlentyEvent vodPause(String playUUID, Video video) {
        return new PlentyEvent("VIDEO::PAUSE", createVodCommon(playUUID, video));
    }

    public static PlentyEvent vodSeek(String playUUID, Video video, long position, long offset) {
        return new PlentyEvent("VIDEO::SEEK", createVodSeek(playUUID, video, position, offset));
    }

    public static PlentyEvent vodWatch(String playUUID, Video video, long percentage, long duration) {
        return new PlentyEvent("VIDEO::WATCH", createVodWatch(playUUID, video, percentage, duration));
    }

    public static PlentyEvent vodError(String playUUID, Video video, Throwable error) {
        return new PlentyEvent("VIDEO::ERROR", createVideoError(playUUID, video, error));
    }

    private static Map<String, Object> createVodStart(String playUUID, Video videoId, long setupTime) {
        Map<String, Object> events = createVodCommon(playUUID, videoId);
        events.put("setup_time", setupTime);
        return events;
    }

    private static Map<String, Object> createBuffer(String playUUID, Video videoId, long milliseconds) {
        Map<String, Object> events = createVodCommon(playUUID, videoId);
        // Integer division truncates the value: 2500 ms gives seconds=2 and milliseconds=2500.
        events.put("seconds", milliseconds / 1000);
        events.put("milliseconds", milliseconds);
        return events;
    }

    /**
     * A fresh HashMap on every call lets each caller add its own keys without touching other
     * events. The video must be non-null, because reading video.id would otherwise throw a
     * NullPointerException.
     */
    private static Map<String, Object> createVodCommon(String playUUID, Video video) {
        Map<String, Object> events = new HashMap<>();
        events.put("play_uuid", playUUID);
        events.put("video_id", video.id);
        events.put("video_duration", video.duration);

        events.put("app_name", info.appName);
        events.put("app_version", info.appVersion);

        events.put("platform", "app-android");
        events.put("serial", android.os.Build.SERIAL);
        events.put("product", android.os.Build.PRODUCT);
        events.put("brand", android.os.Build.BRAND);
        events.put("device", android.os.Build.DEVICE);
        events.put("manufacturer", android.os.Build.MANUFACTURER);
        events.put("model", android.os.Build.MODEL);
        events.put("sdk_version", android.os.Build.VERSION.SDK_INT);
        events.put("player_name", "kmkexoplayer");
        events.put("player_version", "1.5.10.9-bbm");

        return events;
    }

    private static Map<String, Object> createVodWatch(String playUUID, Video videoId, long percentage, long duration) {
        Map<String, Object> events = createVodCommon(playUUID, videoId);
        events.put("percentage", percentage);
        events.put("duration", duration);
        return events;
    }

    private static Map<String, Object> createVodSeek(String playUUID, Video videoId, long position, long offset) {
        Map<String, Object> events = createVodCommon(playUUID, videoId);
        events.put("position", position);
        events.put("offset", offset);
        return events;
    }

    /**
     * Holds the same app, device and player fields as createVodCommon, but is keyed by
     * livestreaming_id and adds embed=false.
     */
    private static Map<String, Object> createLiveCommon(String playUUID, long livestreamingId) {
        Map<String, Object> events = new HashMap<>();
        events.put("play_uuid", playUUID);
        events.put("livestreaming_id", livestreamingId);

        events.put("app_name", info.appName);
        events.put("app_version", info.appVersion);

        events.put("platform", "app-android");
        events.put("serial", android.os.Build.SERIAL);
        events.put("product", android.os.Build.PRODUCT);
        events.put("brand", android.os.Build.BRAND);
        events.put("device", android.os.Build.DEVICE);
        events.put("manufacturer", android.os.Build.MANUFACTURER);
        events.put("model", android.os.Build.MODEL);
        events.put("sdk_version", android.os.Build.VERSION.SDK_INT);
        events.put("player_name", "kmkexoplayer");
        events.put("player_version", "1.5.10.9-bbm");
        events.put("embed", false);

        return events;
    }

    static Map<String, Object> createLiveStart(String playUUID, long livestreamingId) {
        // A start event carries only the common live fields.
        return createLiveCommon(playUUID, livestreamingId);
    }

    static Map<String, Object> createLivePlay(String playUUID, long livestreamingId, long minutes) {
        Map<String, Object> events = createLiveCommon(playUUID, livestreamingId);
        events.put("minutes", minutes);
        return events;
    }

    static Map<String, Object> createLiveBuffers(String playUUID, long livestreamingId, long milliseconds) {
        Map<String, Object> events = createLiveCommon(playUUID, livestreamingId);
        events.put("seconds", milliseconds / 1000);
        events.put("milliseconds", milliseconds);
        return events;
    }

    static Map<String, Object> createLiveError(String playUUID, long livestreamingId, Throwable error) {
        Map<String, Object> events = createLiveCommon(playUUID, livestreamingId);

        // An ExoPlaybackException is reported by the simple name of its cause, or by its own name
        // when there is no cause. For example, one wrapping an IOException gives
        // "Playback.IOException". Any other throwable gives "Load." plus its own class name. The
        // error must be non-null.
        if (error instanceof ExoPlaybackException) {
            events.put("message", "Playback." + (error.getCause() != null ? error.getCause() : error).getClass().getSimpleName());
        } else {
            events.put("message", "Load." + error.getClass().getSimpleName());
        }

        // getMessage() may be null, and then full_message is stored as null.
        events.put("full_message", error.getMessage());
        return events;
    }

    static Map<String, Object> createVideoError(String playUUID, Video video, Throwable error) {
        Map<String, Object> events = createVodCommon(playUUID, video);

        // Uses the same Playback./Load. classification as createLiveError, applied on top of the
        // VOD common fields.
        if (error instanceof ExoPlaybackException) {
            events.put("message", "Playback." + (error.getCause() != null ? error.getCause() : error).getClass().getSimpleName());
        } else {
            events.put("message", "Load." + error.getClass().getSimpleName());
        }

        events.put("full_message", error.getMessage());
        return events;
    }

    public static void initializeApp(Context context) {
        // Locking on the class makes concurrent first calls set info only once. Any later call
        // does nothing, even when it passes a different context.
        synchronized (Events.class) {
            if (info == UNINITIALIZED) {
                String appVersion;
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // Combines the version name and code, for example name 2.1 and code 21 give
                    // "2.1 (21)".
                    appVersion = String.format("%s (%s)", pInfo.versionName, pInfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // When the package lookup fails, only the version falls back to "unknown"; the
                    // app name is still read below.
                    appVersion = "unknown";
                }

                // The app label is lowercased using the default locale before it is stored.
                String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString().toLowerCase();
                info = new AppInfo(appName, appVersion);
            }
        }
    }
}
