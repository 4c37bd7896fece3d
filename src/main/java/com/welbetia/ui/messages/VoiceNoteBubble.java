package com.welbetia.ui.messages;

import android.app.Activity;

import com.welbetia.messages.viewholders.VoiceNoteViewHolder;
import com.welbetia.ui.adapters.VoiceNoteAdapter;

/**
 * The classic bubble of a voice note, played through the list's shared player.
 */
public final class VoiceNoteBubble extends ClassicBubbleHolder {
    public VoiceNoteBubble(Activity activity, VoiceNoteAdapter voiceNoteSource, Boolean incoming) {
        super(new VoiceNoteViewHolder(activity, voiceNoteSource, incoming));
    }
}
