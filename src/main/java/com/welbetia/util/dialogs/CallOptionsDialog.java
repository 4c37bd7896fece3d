package com.welbetia.util.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zennonix.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The choice of how to reach the chat's contact: a voice call, a video call (when video is
 * offered) or a shred of the chat (when shred is offered). Nothing is offered while stickers load.
 */
public class CallOptionsDialog {

    public interface Listener {
        void onOptionSelected(boolean voiceSelected, boolean videoSelected, boolean shredSelected);
    }

    private static final int VOICE = 0;
    private static final int VIDEO = 1;
    private static final int SHRED = 2;

    private final Activity activity;
    private final boolean loading;
    private final boolean callInProgress;
    private final boolean videoEnabled;
    private final boolean shredEnabled;
    private final Listener listener;

    public CallOptionsDialog(Activity activity, boolean voiceOnly, boolean videoOnly, boolean loading,
            boolean callInProgress, boolean videoEnabled, boolean shredEnabled, Listener listener) {
        this.activity = activity;
        this.loading = loading;
        this.callInProgress = callInProgress;
        this.videoEnabled = videoEnabled && !voiceOnly;
        this.shredEnabled = shredEnabled && !voiceOnly && !videoOnly;
        this.listener = listener;
    }

    public void show() {
        if (loading) {
            return;
        }
        final List<Integer> options = new ArrayList<Integer>();
        List<String> labels = new ArrayList<String>();
        options.add(VOICE);
        labels.add(activity.getString(R.string.call_option_voice));
        if (videoEnabled) {
            options.add(VIDEO);
            labels.add(activity.getString(R.string.dialog_video));
        }
        if (shredEnabled) {
            options.add(SHRED);
            labels.add(activity.getString(R.string.entitlement_shred));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (callInProgress) {
            builder.setTitle(R.string.bbm_voice_ongoing_call);
        }
        builder.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int option = options.get(which);
                listener.onOptionSelected(option == VOICE, option == VIDEO, option == SHRED);
            }
        });
        builder.show();
    }
}
