/*
 * Builds a small playback overlay with a play/pause icon, a seek bar and a time label, and adds it
 * to or removes it from the anchor group to show or hide it. onPlayerCreated binds an ExoPlayer by
 * moving the shared listener onto it and wiring the click handlers. The icon image changes only
 * when the player commits a play-when-ready change. While show has queued it, a main-looper
 * handler refreshes the seek bar and time every 100 ms and can hide the overlay after 5 s.
 * onDetached clears every pending message, and playback errors are only logged.
 */
package com.jalsafen.videoplayer.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.jalsafen.resources.ResourceIds;

import java.lang.ref.WeakReference;

public class Mp4Controller implements PlaybackController {

  /**
   * Parent that the overlay is added to and removed from; whether the view has a parent is the
   * shown state read by isShown, show and hide.
   */
  private final ViewGroup anchor;

  public final View view;

  private final Context context;

  private final ImageView actionIcon;

  private final SeekBar seekBar;

  private final TextView currentTime;

  /**
   * Null until onPlayerCreated, so the seek listener and the refresh both check it before use.
   */
  private ExoPlayer player = null;

  /**
   * One listener instance kept for the controller's lifetime, so it can be removed from a previous
   * player when a new one is bound.
   */
  private final ExoPlayer.Listener listener = new PlayerListener();

  private static final int MSG_HIDE_AFTER_5S = 1;

  private static final int MSG_UPDATE_WATCH_DURATION = 2;

  private final Handler handler;

  public Mp4Controller(ViewGroup anchor, Context context) {
    this.handler = new PlayHandler(this);
    this.anchor = anchor;
    this.context = context;

    // Inflated with attachToRoot false: the anchor only supplies layout params, and the view is
    // not attached until show() adds it.
    view = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.kmk_mp4_controller, anchor, false);
    actionIcon = (ImageView) view.findViewById(ResourceIds.ViewIds.actionIcon);
    seekBar = (SeekBar) view.findViewById(ResourceIds.ViewIds.seekbar);
    currentTime = (TextView) view.findViewById(ResourceIds.ViewIds.time);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      long startPositionMs;

      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final ExoPlayer player = Mp4Controller.this.player;
        // Only user drags seek, so the progress that bindToCurrentPosition sets does not cause a
        // seek. Progress is in milliseconds because the max is set to the duration in
        // milliseconds.
        if (player != null && fromUser) {
          player.seekTo(progress);
        }
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
  }

  @Override public void onPlayerCreated(final ExoPlayer player) {
    // Detaching from the old player stops it from changing this overlay's icon once a new player
    // is bound.
    if (this.player != null) {
      this.player.removeListener(listener);
    }
    this.player = player;
    this.player.addListener(listener);

    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        hide();
      }
    });

    actionIcon.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Uses the player passed to this call, not the field. The icon is not changed here but
        // later, in onPlayWhenReadyCommitted.
        player.setPlayWhenReady(!player.getPlayWhenReady());
      }
    });
  }

  @Override public void onDetached() {
    // Cancels both the pending auto-hide and the self-repeating position refresh.
    handler.removeCallbacksAndMessages(null);
  }

  @Override public String getUUID() {
    return "";
  }

  @Override public void handleError(Throwable throwable) {
    Log.i("LiveStreaming", "Playback Error", throwable);
  }

  @Override public void setOnRetry(OnRetry onRetry) {
  }

  public boolean isShown() {
    return view.getParent() != null;
  }

  public void show() {
    show(true);
  }

  /**
   * Both message types are removed before they are queued again, so repeated calls never stack
   * refresh loops, and each auto-hide call restarts the timer. Example: show() at 0 s and again at
   * 3 s hides the overlay at 8 s.
   */
  public void show(boolean autoHide) {
    if (view.getParent() == null) {
      anchor.addView(view);
    }
    handler.removeMessages(MSG_HIDE_AFTER_5S);
    handler.removeMessages(MSG_UPDATE_WATCH_DURATION);
    handler.sendEmptyMessageDelayed(MSG_UPDATE_WATCH_DURATION, 100);
    if (autoHide) {
      handler.sendEmptyMessageDelayed(MSG_HIDE_AFTER_5S, 5000);
    }
  }

  public void hide() {
    if (view.getParent() != null) {
      anchor.removeView(view);
    }
  }

  public void setFullScreenClickListener(View.OnClickListener onClickListener) {

  }

  class PlayerListener implements ExoPlayer.Listener {

    @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    /**
     * Shows the pause image while the player will play, and the play arrow when it will not or
     * when no player is bound.
     */
    @Override public void onPlayWhenReadyCommitted() {
      final ExoPlayer player = Mp4Controller.this.player;
      if (player != null && player.getPlayWhenReady()) {
        actionIcon.setImageResource(ResourceIds.DrawableIds.ic_white_pause);
      } else {
        actionIcon.setImageResource(ResourceIds.DrawableIds.ic_white_play_arrow);
      }
    }

    @Override public void onPlayerError(ExoPlaybackException e) {
      // Passes on only the cause of the playback exception, which handleError writes to the log.
      handleError(e.getCause());
    }
  }

  private void bindToCurrentPosition() {
    final ExoPlayer player = this.player;
    // Does nothing until the duration is known and positive. All values are milliseconds cast to
    // int, while the label uses whole seconds; for example 65,400 ms of 3,600,000 ms reads
    // "00:01:05 / 01:00:00".
    if (player != null && player.getDuration() > 0) {
      seekBar.setProgress((int) player.getCurrentPosition());
      seekBar.setSecondaryProgress((int) player.getBufferedPosition());
      seekBar.setMax((int) player.getDuration());
      currentTime.setText(
          VODController.formatTime((player.getCurrentPosition()) / 1000, player.getDuration() / 1000));
    }
  }

  /**
   * Static and holding only a weak reference, so queued delayed messages do not keep the
   * controller alive.
   */
  static class PlayHandler extends Handler {

    private final WeakReference<Mp4Controller> controller;

    PlayHandler(Mp4Controller controller) {
      // Bound to the main looper so handleMessage always touches views on the UI thread.
      super(Looper.getMainLooper());
      this.controller = new WeakReference<>(controller);
    }

    @Override public void handleMessage(Message msg) {
      final Mp4Controller controller = this.controller.get();
      // If the controller has been collected, the message is dropped and the refresh is not queued
      // again, which ends the loop.
      if (controller != null) {
        switch (msg.what) {
          case MSG_HIDE_AFTER_5S:
            controller.hide();
            break;
          case MSG_UPDATE_WATCH_DURATION:
            controller.bindToCurrentPosition();
            // Queues itself again, so the refresh repeats every 100 ms until show() or onDetached
            // removes it.
            sendEmptyMessageDelayed(MSG_UPDATE_WATCH_DURATION, 100);
            break;
        }
      }
    }
  }
}
