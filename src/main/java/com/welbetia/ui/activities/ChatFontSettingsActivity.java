/*
 * Lets the user choose the chat font scale with a slider, a reset button or a pinch gesture, and
 * previews the choice on a sample message bubble. All three inputs go through the slider. Its
 * progress is a pixel offset above the minimum font size, and its listener turns that offset into
 * a zoom factor relative to the default size. The zoom factor is a clamped observable value handed
 * to the sample MessageItem. A background task running between onResume and onPause binds that
 * item to the bubble, and onDestroy writes the final value to preferences.
 */
package com.welbetia.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.Message2;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.ui.messages.TextBubbleHolder;
import com.welbetia.util.ObservableValue;

/**
 * Activity to adjust chat font size and preview the result.
 */
public final class ChatFontSettingsActivity extends BaseActivity {

    // Current chat zoom factor, clamped between the minimum and maximum font scale.
    private ObservableValue<Float> zoomFactor;

    // Background task that keeps the preview bubble bound to the sample message.
    private BackgroundTask previewRefresher;

    /**
     * dispatchTouchEvent feeds it every touch, and its onScale callback drives the slider.
     */
    private ScaleGestureDetector scaleDetector;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_font_settings);

        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar), getResources().getString(R.string.settings_activity_chat_font_size));

        // The bubble holder is created with true and its view is added to the sample container;
        // previewRefresher binds it later.
        TextBubbleHolder sentMessage = new TextBubbleHolder(this, true);
        final LinearLayout sample = (LinearLayout) findViewById(R.id.sample_container);
        sample.addView(sentMessage.createView(getLayoutInflater(), sample));

        int defaultFontSize = getResources().getDimensionPixelSize(R.dimen.fontSizeDefault);
        MessageViewHelper.setScale(defaultFontSize);
        final int maxFontSize = getResources().getDimensionPixelSize(R.dimen.fontSizeMaximum);
        final int minFontSize = getResources().getDimensionPixelSize(R.dimen.fontSizeMinimum);
        // The slider covers font sizes in pixels: for example, with a minimum of 12, a default of
        // 16 and a maximum of 24, the range is 12 and the zoom factor spans 0.75 to 1.5.
        final int range = maxFontSize - minFontSize;
        final float zoomFactorMin = minFontSize / (float) defaultFontSize;
        final float zoomFactorMax = maxFontSize / (float) defaultFontSize;

        // Zoom factor relative to the default font size; 1 when none has been saved.
        float initialValue = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getFloat("conversation_zoom_factor", 1f);
        // set is overridden so that every update from the slider lands between zoomFactorMin and
        // zoomFactorMax; values are cast to Float, so callers must pass a Float.
        zoomFactor = new ObservableValue(initialValue) {
            @Override
            public void set(Object value) {
                Float f = (Float) value;
                super.set(Math.max(zoomFactorMin, Math.min(zoomFactorMax, f)));
            }
        };

        final SeekBar bar = (SeekBar) findViewById(R.id.chat_font_zoom);
        bar.setMax(range);
        // Maps the zoom factor back to a pixel offset: with the numbers above, a saved factor of
        // 1.25 gives round(20) - 12 = 8, and Math.max keeps a factor below the minimum from giving
        // negative progress.
        bar.setProgress(Math.max(0, Math.round(zoomFactor.get() * defaultFontSize) - minFontSize));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Fires for user drags and also for the setProgress calls from reset and pinch, since
            // fromUser is not checked; for example, progress 4 gives (12 + 4) / 16 = 1.0.
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // The setter clamps the value between zoomFactorMin and zoomFactorMax.
                ChatFontSettingsActivity.this.zoomFactor.set((float) (minFontSize + progress) / defaultFontSize);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        View reset = findViewById(R.id.chat_font_reset);
        if (reset != null) {
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Progress equal to the default minus the minimum maps back to a zoom factor
                    // of exactly 1, for example 16 - 12 = 4.
                    bar.setProgress(defaultFontSize - minFontSize);
                }
            });
        }

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            // The gesture's scale factor multiplies the current zoom: for example, 1.25 x 1.0 x 16
            // rounds to 20, giving progress 8 and a zoom of 1.25; SeekBar.setProgress clamps
            // out-of-range results, and returning true makes the detector measure later factors
            // from this point.
            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                // Move the slider; its listener updates the zoom factor.
                bar.setProgress(Math.round(detector.getScaleFactor() * zoomFactor.get() * defaultFontSize) - minFontSize);
                return true;
            }

            @Override
            public boolean onScaleBegin(final ScaleGestureDetector detector) {
                // Returning true accepts the gesture, so onScale calls follow.
                return true;
            }

            @Override
            public void onScaleEnd(final ScaleGestureDetector detector) {
            }
        });

        Message2 m = new Message2();
        m.text = getResources().getString(R.string.settings_activity_chat_font_sample);
        // Current time in whole seconds.
        m.timestamp = System.currentTimeMillis() / 1000L;
        // The store's message names its sender by uri (Message2.senderUri).
        m.senderUri = Alaska.getMainModel().getMyUser().uri;
        // The zoomFactor observable is passed in so the preview follows each change, and the
        // sample is placed on the incoming side.
        final MessageItem item = new MessageItem(m, false, false, false, false, ChatActivityConfig.BubbleSide.INCOMING, zoomFactor);

        // Binds the sample message to the preview bubble.
        previewRefresher = new BackgroundTask() {
            @Override
            protected void run() throws TaskException {
                sentMessage.bind(item, 0);
            }
        };
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Pinch gestures go to the scale detector; while scaling, the views below don't get the event.
        scaleDetector.onTouchEvent(ev);
        return scaleDetector.isInProgress() || super.dispatchTouchEvent(ev);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        previewRefresher.start();
    }

    @Override
    protected final void onPause() {
        super.onPause();
        previewRefresher.stop();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor sharedPreferencesEditor = Alaska.getPreferences().edit();
        // Saves the clamped zoom factor under the same key that onCreate reads.
        sharedPreferencesEditor.putFloat("conversation_zoom_factor", zoomFactor.get());
        sharedPreferencesEditor.apply();
    }
}
