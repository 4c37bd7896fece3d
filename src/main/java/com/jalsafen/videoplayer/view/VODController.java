/*
 * Controls on-demand playback: it mirrors ExoPlayer state into a play, pause or reload icon, a
 * buffering spinner, a seek bar, a time label and a track picker, and sends playback events
 * through VideoTracker. State changes reach PlayerListener and go to bindToPlaybackState, which
 * sets visibility, the icon and the click action for each state. The first READY also reports the
 * start delay and builds the track list. While the view is attached, a main-looper handler calls
 * bindToCurrentPosition every 200 ms. That call moves the seek bar and sends a watch event
 * whenever the 5% bucket changes. An HTTP data source error offers a tap to retry through OnRetry,
 * and any other error shows a fatal message.
 */
package com.jalsafen.videoplayer.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.jalsafen.resources.ResourceIds;
import com.jalsafen.videoplayer.Video;
import com.jalsafen.videoplayer.VideoTracker;
import com.jalsafen.videoplayer.analytics.Events;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VODController implements PlaybackController {
  private final ViewGroup anchor;

  /**
   * Message text set by setErrorMessage and shown by handleError; it stays null until that is
   * called.
   */
  private String networkError;

  private String fatalError;

  private final View bufferingProgress;

  private final ImageView actionIcon;

  private final SeekBar seekBar;

  private final TextView currentTime;

  private final View controllerView;

  private final TextView bitrateSwitcher;

  private final View fullscreen;

  private final TextView actionMessage;

  /**
   * Display names of renderer 0's tracks, indexed by track index. The popup menu uses the same
   * index as its item id, so a choice maps straight back to a track.
   */
  private List<String> formats = new ArrayList<>();

  private final PopupMenu popupMenu;

  private final ControllerHandler handler;

  private final VideoTracker tracker;

  private final Video video;

  private ExoPlayer player;

  /**
   * Only the first READY sends the start event and builds the track list. Later READY states
   * report the end of buffering instead.
   */
  private boolean firstReady = true;

  /**
   * The start event reports the seconds between construction and the first READY.
   */
  private final long createdAt = System.currentTimeMillis();

  private final ExoPlayer.Listener listener = new PlayerListener();

  /**
   * A no-op default, so a retry tap before setOnRetry is called does nothing instead of failing on
   * null.
   */
  private OnRetry onRetry = new OnRetry() {
    @Override public void execute() {

    }
  };

  public VODController(Context context, ViewGroup anchor, VideoTracker tracker, Video video) {
    this.anchor = anchor;
    this.tracker = tracker;
    this.video = video;

    this.controllerView =
        LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.kmk_vod_controller, anchor, false);
    bufferingProgress = controllerView.findViewById(ResourceIds.ViewIds.bufferProgress);
    actionIcon = (ImageView) controllerView.findViewById(ResourceIds.ViewIds.actionIcon);
    seekBar = (SeekBar) controllerView.findViewById(ResourceIds.ViewIds.seekbar);
    currentTime = (TextView) controllerView.findViewById(ResourceIds.ViewIds.time);
    bitrateSwitcher = (TextView) controllerView.findViewById(ResourceIds.ViewIds.bitrateSwitcher);
    fullscreen = controllerView.findViewById(ResourceIds.ViewIds.fullscreenButton);
    actionMessage = (TextView) controllerView.findViewById(ResourceIds.ViewIds.actionMessage);
    handler = new ControllerHandler(this);

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Position at the start of a drag, read again when the drag ends to build the seek event.
      long startPositionMs;

      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final ExoPlayer player = VODController.this.player;
        if (player != null && fromUser) {
          player.seekTo(progress);
        }
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
        final ExoPlayer player = VODController.this.player;
        if (player != null) {
          startPositionMs = player.getCurrentPosition();
        }
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        final ExoPlayer player = VODController.this.player;
        if (player != null) {
          // Remaining time is measured from where the drag began, not from where it ended.
          // Example: a duration of 600,000 ms and a start of 120,000 ms send 120 s and 480 s.
          long remainingMs = player.getDuration() - startPositionMs;
          tracker.send(Events.vodSeek(VODController.this.video.playUUID, VODController.this.video,
              startPositionMs / 1000, remainingMs / 1000));
        }
      }
    });
    this.popupMenu = new PopupMenu(context, bitrateSwitcher);
    this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem menuItem) {
        ExoPlayer player = VODController.this.player;
        if (player != null) {
          // The item id is the track index given when the menu was built. The track is selected on
          // renderer 0, then the UI and the label are rebound from the track the player reports as
          // selected.
          player.setSelectedTrack(0, menuItem.getItemId());
          bindToPlaybackState(player.getPlayWhenReady(), player.getPlaybackState());
          bitrateSwitcher.setText(formats.get(player.getSelectedTrack(0)));
        }
        return true;
      }
    });
    this.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
      @Override public void onDismiss(PopupMenu popupMenu) {
        // Closing the menu shows the overlay again with the 5 s auto-hide started anew.
        VODController.this.show(true);
      }
    });
  }

  /**
   * Only the listener moves here; the icon and overlay click actions are set later by
   * bindToPlaybackState.
   */
  @Override public void onPlayerCreated(ExoPlayer player) {
    if (this.player != null) {
      this.player.removeListener(listener);
    }
    player.addListener(listener);
    this.player = player;
  }

  @Override public void onDetached() {
    // Removes the pending hide and stops the 200 ms refresh loop.
    handler.removeCallbacksAndMessages(null);
  }

  @Override public String getUUID() {
    return video.playUUID;
  }

  public void setErrorMessage(String networkError, String fatalError) {
    this.networkError = networkError;
    this.fatalError = fatalError;
  }

  public boolean isShown() {
    return controllerView.getParent() != null;
  }

  /**
   * The refresh loop starts only when the view is newly attached. Calling with autoHide false
   * leaves any hide that is already queued in place.
   */
  public void show(boolean autoHide) {
    if (controllerView.getParent() == null) {
      anchor.addView(controllerView);
      handler.sendEmptyMessage(MSG_UPDATE_TIME);
    }
    if (autoHide) {
      handler.removeMessages(MSG_HIDE);
      handler.sendEmptyMessageDelayed(MSG_HIDE, 5000);
    }
  }

  public void hide() {
    if (controllerView.getParent() != null) {
      handler.removeMessages(MSG_HIDE);
      anchor.removeView(controllerView);
    }
  }

  /**
   * A null listener hides the fullscreen button and clears its click handler; any other listener
   * makes it visible.
   */
  public void setOnFullscreenClickListener(View.OnClickListener onClickListener) {
    if (onClickListener != null) {
      fullscreen.setOnClickListener(onClickListener);
      fullscreen.setVisibility(View.VISIBLE);
    } else {
      fullscreen.setVisibility(View.GONE);
      fullscreen.setOnClickListener(null);
    }
  }

  /**
   * Every error shows the overlay without auto-hide, stops the spinner and is reported. An
   * HttpDataSourceException counts as a network error that can be retried. Any other error shows
   * the fatal text with no icon and no tap action.
   */
  @Override public void handleError(Throwable error) {
    show(false);
    bufferingProgress.setVisibility(View.GONE);
    tracker.send(Events.vodError(video.playUUID, video, error));
    if (error instanceof HttpDataSource.HttpDataSourceException) {
      actionMessage.setText(networkError);
      actionMessage.setVisibility(View.VISIBLE);
      actionIcon.setVisibility(View.VISIBLE);
      actionIcon.setImageResource(ResourceIds.DrawableIds.ic_white_reload);
      controllerView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // Runs the retry, switches the overlay to buffering and removes this listener, so each
          // error allows a single retry tap.
          onRetry.execute();
          actionMessage.setVisibility(View.GONE);
          actionIcon.setVisibility(View.GONE);
          bufferingProgress.setVisibility(View.VISIBLE);
          controllerView.setOnClickListener(null);
        }
      });
    } else {
      actionMessage.setText(fatalError);
      actionMessage.setVisibility(View.VISIBLE);
      actionIcon.setVisibility(View.GONE);
      controllerView.setOnClickListener(null);
    }
  }

  @Override public void setOnRetry(OnRetry onRetry) {
    this.onRetry = onRetry;
  }

  private class PlayerListener implements ExoPlayer.Listener {

    @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      bindToPlaybackState(playWhenReady, playbackState);
    }

    @Override public void onPlayWhenReadyCommitted() {
    }

    @Override public void onPlayerError(ExoPlaybackException e) {
      // Unwraps the cause when there is one, so an HTTP data source failure wrapped in
      // ExoPlaybackException reaches the network branch of handleError.
      handleError(e.getCause() != null ? e.getCause() : e);
    }
  }

  private static final int MSG_HIDE = 1;

  private static final int MSG_UPDATE_TIME = 2;

  /**
   * Same weak-reference, main-looper pattern as the other controllers, so queued messages neither
   * keep the controller alive nor touch views off the UI thread.
   */
  private static class ControllerHandler extends Handler {

    private final WeakReference<VODController> controller;

    private ControllerHandler(VODController controller) {
      super(Looper.getMainLooper());
      this.controller = new WeakReference<>(controller);
    }

    @Override public void handleMessage(Message msg) {
      final VODController controller = this.controller.get();
      if (controller != null) {
        switch (msg.what) {
          case MSG_HIDE:
            controller.hide();
            break;
          case MSG_UPDATE_TIME:
            controller.bindToCurrentPosition();
            // Drops any other queued refresh before queuing the next. A reattach sends an extra
            // one, and this keeps it to a single loop.
            removeMessages(msg.what);
            sendEmptyMessageDelayed(MSG_UPDATE_TIME, 200);
            break;
        }
      }
    }
  }

  /**
   * Starts at -1 so the first refresh always sends a watch event, even for the 0% bucket.
   */
  private long lastPercentage = -1;

  private void bindToCurrentPosition() {
    final ExoPlayer player = this.player;
    if (player != null && player.getDuration() > 0) {
      // watched percentage, rounded down to steps of 5%
      long metricPosition = (player.getCurrentPosition()) * 20 / player.getDuration();
      // Example: 37,000 ms of 120,000 ms gives 740,000 / 120,000 = 6, so 30%. The event's second
      // figure scales video.duration by that percentage.
      long percentage = metricPosition * 5;
      seekBar.setProgress((int) player.getCurrentPosition());
      seekBar.setSecondaryProgress((int) player.getBufferedPosition());
      seekBar.setMax((int) player.getDuration());

      currentTime.setText(
          formatTime((player.getCurrentPosition()) / 1000, player.getDuration() / 1000));

      // Sends only when the bucket changes, so seeking back into an earlier bucket sends another
      // event for it.
      if (percentage != lastPercentage) {
        lastPercentage = percentage;
        tracker.send(Events.vodWatch(video.playUUID, video, lastPercentage,
            lastPercentage * video.duration / 100));
      }
    }
  }

  /**
   * Zero means no buffering is being timed. It is set when BUFFERING starts and cleared on every
   * READY.
   */
  private long startBufferingMs = 0;

  /**
   * Called from the player listener and directly after clicks and track changes. Every state
   * except READY shows the overlay without auto-hide. READY shows it with the 5 s auto-hide and
   * lets a tap hide it.
   */
  private void bindToPlaybackState(boolean playWhenReady, int playbackState) {
    switch (playbackState) {
      case ExoPlayer.STATE_IDLE:
        bufferingProgress.setVisibility(View.GONE);
        show(false);
        break;
      case ExoPlayer.STATE_PREPARING:
        actionIcon.setVisibility(View.GONE);
        bufferingProgress.setVisibility(View.VISIBLE);
        show(false);
        break;
      case ExoPlayer.STATE_BUFFERING:
        actionIcon.setVisibility(View.GONE);
        bufferingProgress.setVisibility(View.VISIBLE);
        show(false);
        startBufferingMs = System.currentTimeMillis();
        break;
      case ExoPlayer.STATE_READY:
        bufferingProgress.setVisibility(View.GONE);
        actionIcon.setVisibility(View.VISIBLE);
        // The icon shows the action a tap will take: pause while playing, resume while paused.
        if (playWhenReady) {
          actionIcon.setImageResource(ResourceIds.DrawableIds.ic_white_pause);
          actionIcon.setOnClickListener(pauseOnClick());
        } else {
          actionIcon.setImageResource(ResourceIds.DrawableIds.ic_white_play_arrow);
          actionIcon.setOnClickListener(resumeOnClick());
        }
        if (firstReady) {
          tracker.send(Events.vodStart(video.playUUID, video,
              (System.currentTimeMillis() - createdAt) / 1000));
          firstReady = false;
          ExoPlayer player = this.player;
          // Only renderer 0 is listed. Tracks with no derived name fall back to a 1-based label
          // such as "Track #2", and the switcher is hidden when there are no tracks.
          if (player != null && player.getTrackCount(0) > 0) {
            formats.clear();
            int tracks = player.getTrackCount(0);
            for (int i = 0; i < tracks; i++) {
              formats.add(ControllerUtils.trackName(player.getTrackFormat(0, i), "Track #" + (i + 1)));
            }
            bitrateSwitcher.setText(formats.get(player.getSelectedTrack(0)));
            bitrateSwitcher.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View view) {
                // The menu is rebuilt from formats on every open, with the index used as both item
                // id and order.
                popupMenu.getMenu().clear();
                for (int i = 0; i < VODController.this.formats.size(); i++) {
                  popupMenu.getMenu().add(Menu.FIRST, i, i, VODController.this.formats.get(i));
                }
                popupMenu.show();
                // Keeps the overlay shown while the menu is open.
                VODController.this.show(false);
              }
            });

            bitrateSwitcher.setVisibility(View.VISIBLE);
          } else {
            bitrateSwitcher.setVisibility(View.GONE);
          }
        } else if (startBufferingMs != 0) {
          tracker.send(Events.vodBufferFinished(video.playUUID, video,
              System.currentTimeMillis() - startBufferingMs));
        }
        startBufferingMs = 0;
        show(true);
        // In READY a tap on the overlay hides it. handleError later replaces or clears this
        // listener.
        controllerView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            hide();
          }
        });
        break;
      case ExoPlayer.STATE_ENDED:
        bufferingProgress.setVisibility(View.GONE);
        actionIcon.setVisibility(View.VISIBLE);
        actionIcon.setImageResource(ResourceIds.DrawableIds.ic_white_reload);
        // At the end the icon becomes a reload button that seeks to 0 and plays again.
        actionIcon.setOnClickListener(repeatOnClick());
        show(false);
        break;
    }
  }

  private View.OnClickListener pauseOnClick() {
    return new View.OnClickListener() {
      @Override public void onClick(View view) {
        final ExoPlayer player = VODController.this.player;
        if (player != null) {
          player.setPlayWhenReady(false);
          // Rebinds at once with the new flag instead of waiting for the player's callback, then
          // reports the pause.
          bindToPlaybackState(false, player.getPlaybackState());
          tracker.send(Events.vodPause(video.playUUID, video));
        }
      }
    };
  }

  private View.OnClickListener resumeOnClick() {
    return new View.OnClickListener() {
      @Override public void onClick(View view) {
        final ExoPlayer player = VODController.this.player;
        if (player != null) {
          player.setPlayWhenReady(true);
          // Rebinds at once with playWhenReady true, then reports the resume.
          bindToPlaybackState(true, player.getPlaybackState());
          tracker.send(Events.vodResume(video.playUUID, video));
        }
      }
    };
  }

  private View.OnClickListener repeatOnClick() {
    return new View.OnClickListener() {
      @Override public void onClick(View view) {
        final ExoPlayer player = VODController.this.player;
        if (player != null) {
          player.seekTo(0);
          player.setPlayWhenReady(true);
          bindToPlaybackState(false, player.getPlaybackState());
        }
      }
    };
  }

  /**
   * Formats whole seconds as colon-separated two-digit groups. Example: (5, 90) gives "00:05 /
   * 01:30", and (65, 3600) gives "00:01:05 / 01:00:00". A duration of zero or less returns " - ".
   */
  public static String formatTime(long positionSeconds, long durationSeconds) {
    if (durationSeconds > 0) {
      StringBuilder totalStr = new StringBuilder();
      StringBuilder currentStr = new StringBuilder();
      int i = 0;
      // the position uses as many ":xx" groups as the duration needs, at least two
      while (durationSeconds > 0 || i < 2) {
        totalStr.insert(0, String.format(":%02d", durationSeconds % 60));
        durationSeconds /= 60;
        i++;
      }
      // Post-decrement runs the loop exactly i times, once for each group the duration used.
      while (i-- > 0) {
        currentStr.insert(0, String.format(":%02d", positionSeconds % 60));
        positionSeconds /= 60;
      }
      // Each string was built with a leading ':', which is removed here before joining.
      return currentStr.replace(0, 1, "") + " / " + totalStr.replace(0, 1, "");
    } else {
      return " - ";
    }
  }
}
