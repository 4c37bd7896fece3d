/*
 * Contract for a player overlay: it takes the new ExoPlayer, detach, errors and a retry callback.
 */
package com.jalsafen.videoplayer.view;

import com.google.android.exoplayer.ExoPlayer;

public interface PlaybackController {
  interface OnRetry {
    void execute();
  }

  void onPlayerCreated(final ExoPlayer player);

  void onDetached();

  String getUUID();

  void handleError(Throwable error);

  void setOnRetry(OnRetry onRetry);
}
