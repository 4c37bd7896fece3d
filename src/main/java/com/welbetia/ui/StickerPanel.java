package com.welbetia.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.R;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The lower pane that shares the user's live location with the conversation for a while: it shows
 * how long the location is shared and a button to share it. Sharing needs the location service
 * (googleApiClient) connected; the callback hears whether it went out, failed or the pane was
 * closed without sharing.
 */
public class StickerPanel extends EmoticonItem {

    public interface Listener {
        void onStickerSelected(String action, String id);

        void onStickerFailed(int errorCode, String id);

        void onStickerDismissed();
    }

    /** The location service was not connected. */
    public static final int ERROR_LOCATION_UNAVAILABLE = 1;
    private static final int DEFAULT_DURATION_SECONDS = 15 * 60;

    public final Context context;
    public FragmentActivity activity;
    public String conversationUri;
    public Listener callback;
    public GoogleApiClient googleApiClient;

    private final TextView durationView;
    private int durationSeconds = DEFAULT_DURATION_SECONDS;
    private boolean shared;
    private boolean dismissed;

    public StickerPanel(Context context, char unused) {
        super(context);
        this.context = context;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        durationView = new TextView(context);
        durationView.setGravity(Gravity.CENTER);
        layout.addView(durationView);
        Button shareButton = new Button(context);
        shareButton.setText(R.string.attach_list_send_location);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        layout.addView(shareButton);
        addView(layout);
        showDuration();
    }

    /** How long the location is shared, in seconds. */
    public void setDuration(int durationSeconds) {
        this.durationSeconds = durationSeconds;
        showDuration();
    }

    private void showDuration() {
        int minutes = Math.max(1, durationSeconds / 60);
        durationView.setText(getResources().getQuantityString(R.plurals.location_share_minutes, minutes, minutes));
    }

    void share() {
        if (callback == null) {
            return;
        }
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            callback.onStickerFailed(ERROR_LOCATION_UNAVAILABLE, conversationUri);
            return;
        }
        shared = true;
        callback.onStickerSelected("share_location", conversationUri);
    }

    @Override
    public void hide() {
        super.hide();
        // Closing the pane without sharing counts as dismissing it.
        if (!shared && !dismissed && callback != null) {
            dismissed = true;
            callback.onStickerDismissed();
        }
    }
}
