/*
 * Drives the overlay controls for a live stream. It turns ExoPlayer state changes into a buffering
 * spinner, an error message or a quality picker, and reports start, buffering, watch-minute and
 * error events under a per-instance UUID. onPlayerCreated attaches the listener; the first READY
 * state fills the picker from renderer 0 and starts the watch-duration tick. A main-looper handler
 * with a weak reference runs that tick and the 5-second auto-hide, and onDetached clears its
 * queue. Retries go through the OnRetry callback set by the owner.
 */
package com.jalsafen.videoplayer.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.exoplayer.BehindLiveWindowException;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.jalsafen.resources.ResourceIds.LayoutIds;
import com.jalsafen.resources.ResourceIds.ViewIds;
import com.jalsafen.videoplayer.Video;
import com.jalsafen.videoplayer.VideoTracker;
import com.jalsafen.videoplayer.analytics.Events;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LiveStreamingController implements PlaybackController {
    private static final int MSG_HIDE_AFTER_5S = 1;
    private static final int MSG_UPDATE_WATCH_DURATION = 2;
    public final View view;
    private final ViewGroup anchor;
    private final Context context;
    private final View bufferingProgress;
    private final TextView actionMessage;
    private final ImageView actionIcon;
    private final TextView bitrateSwitcher;
    private final PopupMenu popupMenu;
    private final VideoTracker tracker;
    private final Video video;
    /**
     * Null until onPlayerCreated. The listener and menu code copy it to a local and check for null
     * before use.
     */
    private ExoPlayer player = null;
    private final ExoPlayer.Listener listener = new PlayerListener();
    private final Handler handler = new PlayHandler(this);
    /**
     * Only the first READY sends liveStart, starts the tick and builds the track list. Later READY
     * states report buffering time instead.
     */
    private boolean firstTime = true;
    /**
     * Sent with every tracker event and returned by getUUID.
     */
    private final String uuid = UUID.randomUUID().toString();
    private View fullScreenButton;
    /**
     * Display names ordered by track index in renderer 0, so a list position, a menu item id and a
     * track index are the same number.
     */
    private List<String> formats = new ArrayList<String>();
    /**
     * Wall-clock time of the last STATE_BUFFERING, or 0 when no buffering is waiting to be
     * reported.
     */
    private long startBuffering;

    class PlayerListener implements ExoPlayer.Listener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case ExoPlayer.STATE_ENDED:
                    bufferingProgress.setVisibility(View.GONE);
                    break;
                case ExoPlayer.STATE_PREPARING:
                    bufferingProgress.setVisibility(View.VISIBLE);
                    actionIcon.setVisibility(View.GONE);
                    // show(false) keeps the overlay up with no auto-hide timer while loading.
                    show(false);

                    break;
                case ExoPlayer.STATE_BUFFERING:
                    bufferingProgress.setVisibility(View.VISIBLE);
                    actionIcon.setVisibility(View.GONE);
                    show(false);

                    // Buffering at t=1,000 ms followed by READY at t=3,500 ms sends liveBuffers
                    // with 2,500 ms.
                    startBuffering = System.currentTimeMillis();

                    break;
                case ExoPlayer.STATE_READY:
                    bufferingProgress.setVisibility(View.GONE);
                    actionIcon.setVisibility(View.GONE);
                    // Overlay stays for 5 seconds once playback is ready.
                    show(true);

                    if (firstTime) {

                        tracker.send(Events.liveStart(uuid, video.id));
                        firstTime = false;
                        handler.sendEmptyMessage(MSG_UPDATE_WATCH_DURATION);
                        ExoPlayer thePlayer = player;
                        if (thePlayer != null && thePlayer.getTrackCount(0) > 0) {
                            formats.clear();
                            for (int i = 0, trackCount = thePlayer.getTrackCount(0); i < trackCount; i++) {
                                // The second argument is a 1-based label; index 0 gives "Track
                                // #1".
                                formats.add(ControllerUtils.trackName(thePlayer.getTrackFormat(0, i), "Track #" + (i + 1)));

                            }
                            // getSelectedTrack indexes formats directly, which holds because the
                            // list has one entry per track in track order.
                            bitrateSwitcher.setText(formats.get(thePlayer.getSelectedTrack(0)));
                            bitrateSwitcher.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Rebuilt on every click. Each item's id and order are the
                                    // track index, which onMenuItemClick passes back to
                                    // setSelectedTrack.
                                    popupMenu.getMenu().clear();
                                    for (int i = 0; i < formats.size(); i++) {
                                        popupMenu.getMenu().add(1, i, i, formats.get(i));
                                    }

                                    popupMenu.show();
                                    // Keeps the overlay up with no auto-hide while the menu is
                                    // open. The dismiss listener restarts the 5-second timer.
                                    show(false);
                                }
                            });
                            bitrateSwitcher.setVisibility(View.VISIBLE);
                        } else {
                            bitrateSwitcher.setVisibility(View.GONE);
                        }
                    } else if (startBuffering != 0) {
                        // Only a READY that follows a STATE_BUFFERING reports, so a state replayed
                        // by onMenuItemClick while READY sends nothing.
                        tracker.send(Events.liveBuffers(uuid, video.id, System.currentTimeMillis() - startBuffering));
                    }
                    // Cleared on every READY so the next buffering period is timed from its own
                    // start.
                    startBuffering = 0;

                    break;
                case ExoPlayer.STATE_IDLE:
                    bufferingProgress.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onPlayWhenReadyCommitted() {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Unwraps the cause so handleError can match data-source exception types instead of
            // the ExoPlaybackException wrapper.
            handleError(error.getCause() != null ? error.getCause() : error);
        }
    }

    public LiveStreamingController(ViewGroup anchor, Context context, VideoTracker tracker, Video video) {
        this.anchor = anchor;
        this.context = context;
        this.tracker = tracker;
        this.video = video;
        // Inflated without attaching; show adds it to anchor when needed and hide removes it.
        this.view = LayoutInflater.from(context).inflate(LayoutIds.kmk_live_controller, anchor, false);

        bufferingProgress = view.findViewById(ViewIds.bufferProgress);
        actionMessage = (TextView) view.findViewById(ViewIds.actionMessage);
        actionIcon = (ImageView) view.findViewById(ViewIds.actionIcon);

        bitrateSwitcher = (TextView) view.findViewById(ViewIds.bitrateSwitcher);
        // Anchored to the bitrate label so the menu opens next to it.
        popupMenu = new PopupMenu(context, bitrateSwitcher);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ExoPlayer thePlayer = player;
                if (thePlayer != null) {
                    // The item id is the track index in renderer 0, as set when the menu was
                    // built.
                    thePlayer.setSelectedTrack(0, item.getItemId());
                    // Replays the current state so the overlay reflects the switch.
                    listener.onPlayerStateChanged(thePlayer.getPlayWhenReady(), thePlayer.getPlaybackState());
                    bitrateSwitcher.setText(formats.get(thePlayer.getSelectedTrack(0)));
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                show(true);
            }
        });

        this.fullScreenButton = view.findViewById(ViewIds.fullscreenButton);
    }

    @Override
    public void onPlayerCreated(final ExoPlayer player) {
        // Detaches from a previous player so a replaced player no longer drives this overlay.
        if (this.player != null) {
            this.player.removeListener(listener);
        }
        this.player = player;
        this.player.addListener(listener);

        // Tap-to-hide. handleError may swap this for a retry action or clear it; calling
        // onPlayerCreated again restores it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });


    }

    @Override
    public void onDetached() {
        // Drops pending hide and tick messages; otherwise the watch tick keeps rescheduling itself
        // every 500 ms.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public String getUUID() {
        return uuid;
    }

    /**
     * Static and holding a weak reference, so queued messages do not keep the controller alive. A
     * message arriving after collection is ignored and the tick stops.
     */
    static class PlayHandler extends Handler {
        private final WeakReference<LiveStreamingController> controller;
        private long watchedMs = 0L;
        /**
         * Starts at -1 so the first tick reports minute 0 at once.
         */
        private long lastMinutes = -1;
        private long lastTick = System.currentTimeMillis();

        PlayHandler(LiveStreamingController controller) {
            super(Looper.getMainLooper());
            this.controller = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            LiveStreamingController theController = controller.get();
            if (theController != null)
                switch (msg.what) {
                    case MSG_UPDATE_WATCH_DURATION:
                        updateWatchDuration(theController);
                        break;
                    case MSG_HIDE_AFTER_5S:
                        theController.hide();
                        break;
                }
        }

        private void updateWatchDuration(LiveStreamingController theController) {
            watchedMs += (System.currentTimeMillis() - lastTick);
            lastTick = System.currentTimeMillis();
            // For example, watchedMs 125,000 gives minute 2. If lastMinutes is 1, livePlay is sent
            // with 2; later ticks in that minute send nothing.
            long minutes = watchedMs / 60000;
            if (minutes > lastMinutes) {
                theController.tracker.send(Events.livePlay(theController.uuid,
                        theController.video.id, minutes));
                lastMinutes = minutes;
            }
            sendEmptyMessageDelayed(MSG_UPDATE_WATCH_DURATION, 500);//check minute changed every 500ms
        }
    }


    @Override
    public void handleError(final Throwable error) {
        Log.i("LiveStreaming", "Playback Error", error);
        // show(false) brings the overlay up without auto-hide, so any message stays visible.
        show(false);
        // Falling behind the live window retries at once and leaves only the spinner showing.
        if (error instanceof BehindLiveWindowException) {
            onRetry.execute();
            bufferingProgress.setVisibility(View.VISIBLE);
        } else if (error instanceof HttpDataSource.InvalidResponseCodeException) {
            onRetry.execute();
            bufferingProgress.setVisibility(View.VISIBLE);
        } else if (error instanceof HttpDataSource.HttpDataSourceException) {
            bufferingProgress.setVisibility(View.GONE);
            actionMessage.setText("Koneksi Terputus.\nSentuh layar untuk mencoba lagi.");
            actionMessage.setVisibility(View.VISIBLE);
            actionIcon.setVisibility(View.VISIBLE);
            tracker.send(Events.liveErrors(uuid, video.id, error));

            // Replaces tap-to-hide. Every later tap retries again until onPlayerCreated or another
            // error replaces it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetry.execute();
                    actionMessage.setVisibility(View.GONE);
                    actionIcon.setVisibility(View.GONE);
                    bufferingProgress.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Any other error shows a final message with no retry.
            bufferingProgress.setVisibility(View.GONE);
            actionMessage.setText("Tidak dapat memainkan video");
            actionMessage.setVisibility(View.VISIBLE);
            actionIcon.setVisibility(View.GONE);
            tracker.send(Events.liveErrors(uuid, video.id, error));
            // Taps on the overlay do nothing after this kind of error.
            view.setOnClickListener(null);
        }
    }

    /**
     * Does nothing until setOnRetry supplies the owner's callback, so earlier retries only change
     * the overlay.
     */
    private OnRetry onRetry = new OnRetry() {
        @Override
        public void execute() {

        }
    };

    @Override
    public void setOnRetry(OnRetry callback) {
        this.onRetry = callback;
    }

    public boolean isShown() {
        // Shown means attached to a parent, which show and hide control.
        return view.getParent() != null;
    }

    public void show() {
        show(true);
    }

    /**
     * Attaches the view at most once. Each call cancels any pending hide, and autoHide true starts
     * a fresh 5-second countdown.
     */
    public void show(boolean autoHide) {
        if (view.getParent() == null)
            anchor.addView(view);
        handler.removeMessages(MSG_HIDE_AFTER_5S);
        if (autoHide)
            handler.sendEmptyMessageDelayed(MSG_HIDE_AFTER_5S, 5000);
    }

    public void hide() {
        if (view.getParent() != null)
            anchor.removeView(view);
    }

    public void setFullScreenClickListener(View.OnClickListener listener) {
        // Null hides the full-screen button and clears its listener.
        if (listener != null) {
            fullScreenButton.setOnClickListener(listener);
            fullScreenButton.setVisibility(View.VISIBLE);
        } else {
            fullScreenButton.setVisibility(View.GONE);
            fullScreenButton.setOnClickListener(null);
        }
    }
}
