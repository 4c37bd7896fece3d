package com.welbetia.ui.adapters;

import com.welbetia.async.MutableValue;
import com.welbetia.util.VoicePlayerState;

/**
 * An adapter whose voice note bubbles share one player, so only one note plays at a time.
 */
public interface VoiceNoteAdapter {
    MutableValue<VoicePlayerState> getAudioPlayer();
}
