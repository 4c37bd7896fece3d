/*
 * Shows a waiting screen while setup runs, flips through three feature panels, times the current
 * setup phase, and then hands off to the next setup screen. Two background watchers read the setup
 * manager's screen state. One picks the loading title and event-tracker metric from the global
 * setup state; the other opens the contact access prompt as a dialog when setup asks for it. A
 * handler-driven rotator flips in a new panel every 4.5 seconds, and on each tick it checks
 * isReadyToMoveOn to leave. The first flip starts from the first layout pass; onPause cancels the
 * rotator, both watchers and the timer, and onResume starts them again.
 */
package com.welbetia.setup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppSettings;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.network.ConfigEntries;
import com.welbetia.util.ObservableValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class LoadingActivity extends SetupBaseActivity
{
    private LinearLayout loadingRoot;
    /**
     * True while the contact access prompt dialog is open. isReadyToMoveOn refuses to leave while
     * it holds, and promptWatcher builds no second dialog.
     */
    ObservableValue<Boolean> promptShowing;
    /**
     * Set only while the prompt is open. The dismiss and cancel listeners and onPermissionsChecked
     * reset it to null.
     */
    Dialog promptDialog;
    private LinearLayout featureVoiceLayout;
    private LinearLayout featureStickersLayout;
    private LinearLayout featureGlympseLayout;
    private TextView loadingTitle;
    /**
     * The metric being timed, or null. Every startTimer is paired with a stopTimer through
     * clearCurrentTimeState.
     */
    private ConfigEntries.Metric currentTimeState;
    private final BackgroundTask setupStateWatcher;
    private final BackgroundTask promptWatcher;
    private final Runnable featureRotator;
    /**
     * Panel view ids in flip order; currentFeatureIndex always indexes into this array of three.
     */
    private final int[] featureIds;
    private Handler handler;
    private AppSettings setupSettings;
    /**
     * Stays -1 until the first panel has been flipped in. onResume uses that to tell whether
     * rotation had already begun.
     */
    private int currentFeatureIndex;
    /**
     * True while featureRotator is posted on the handler, so scheduleRotation never queues a
     * second copy of it.
     */
    private boolean cyclePending;
    
    public LoadingActivity() {
        this.promptShowing = new ObservableValue<Boolean>(false);
        // Chooses the loading title and the timed metric for the current setup phase.
        this.setupStateWatcher = new BackgroundTask((byte) 0) {
            @Override
            protected final void run() {
                final SetupState state = Alaska.getInstance().getSetupManager().screenStateValue.get().screen;
                ConfigEntries.Metric currentTimeState;
                // Only the loading and pending screens get a metric. Any other screen yields null,
                // and the check below then leaves whatever timer is already running untouched.
                if (SetupState.STATE_LOADING != state && SetupState.STATE_PENDING != state) {
                    currentTimeState = null;
                }
                else {
                    // optString returns an empty string for a missing key, so an absent state
                    // falls to the final setting-up branch. For example, state Ongoing with
                    // progressMessage Transferring gives the device switch title and metric, and
                    // Ongoing with any other message gives setting up.
                    final JSONObject setupState = Alaska.getMainModel().getGlobal("setupState").getJson();
                    final String stateName = setupState.optString("state");
                    if (stateName.equals("Ongoing")) {
                        if (setupState.optString("progressMessage").equals("Transferring")) {
                            currentTimeState = ConfigEntries.Metric.TimeInDeviceSwitchLoading;
                            LoadingActivity.this.loadingTitle.setText(Html.fromHtml(LoadingActivity.this.getString(R.string.setup_device_switch)));
                        }
                        else {
                            currentTimeState = ConfigEntries.Metric.TimeInSettingUpBbm;
                            LoadingActivity.this.loadingTitle.setText(Html.fromHtml(LoadingActivity.this.getString(R.string.setup_setting_up_bbm)));
                        }
                    }
                    else if (stateName.equals("Success")) {
                        // Find friends is chosen only when the feature is on, contacts may be
                        // read, and the find-friends step or the contact upload is still
                        // outstanding. For example, enabled, permitted, done but not uploaded
                        // gives find friends; not enabled gives setting up.
                        if (LoadingActivity.this.setupSettings.isFindFriendsEnabled() && LoadingActivity.this.setupSettings.hasContactsPermission() && (!LoadingActivity.this.setupSettings.isFindFriendsDone() || !LoadingActivity.this.setupSettings.isContactsUploaded())) {
                            currentTimeState = ConfigEntries.Metric.TimeInFindFriendsLoading;
                            LoadingActivity.this.loadingTitle.setText(Html.fromHtml(LoadingActivity.this.getString(R.string.find_friends)));
                        }
                        else {
                            currentTimeState = ConfigEntries.Metric.TimeInSettingUpBbm;
                            LoadingActivity.this.loadingTitle.setText(Html.fromHtml(LoadingActivity.this.getString(R.string.setup_setting_up_bbm)));
                        }
                    }
                    else {
                        currentTimeState = ConfigEntries.Metric.TimeInSettingUpBbm;
                        LoadingActivity.this.loadingTitle.setText(Html.fromHtml(LoadingActivity.this.getString(R.string.setup_setting_up_bbm)));
                    }
                }
                // The timer switches only when the phase changes. The old metric is stopped first
                // so at most one timer runs, and a repeat run with the same metric keeps the
                // existing timer going.
                if (currentTimeState != null && LoadingActivity.this.currentTimeState != currentTimeState) {
                    LoadingActivity.this.clearCurrentTimeState();
                    if (currentTimeState != null) {
                        Alaska.getEventTracker().startTimer(currentTimeState);
                        LoadingActivity.this.currentTimeState = currentTimeState;
                    }
                }
            }
        };
        // Shows the contact access prompt as a dialog over this screen when the setup manager's
        // target screen is the prompt activity.
        this.promptWatcher = new BackgroundTask((byte) 0) {
            @Override
            protected final void run() throws TaskException {
                final SetupState state = Alaska.getInstance().getSetupManager().screenStateValue.get().screen;
                // The promptShowing check keeps a second dialog from being built while one is
                // already open.
                if (!LoadingActivity.this.promptShowing.get() && state.activityClassName.equals(ContactListAccessPromptActivity.class.getName())) {
                    LoadingActivity.this.promptDialog = ContactListAccessPromptActivity.createPromptDialog(LoadingActivity.this, new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(final DialogInterface dialogInterface) {
                            // Dismissing only clears the flag, so isReadyToMoveOn can again report
                            // that setup may proceed.
                            LoadingActivity.this.promptShowing.set(false);
                            LoadingActivity.this.promptDialog = null;
                        }
                    }, new DialogInterface.OnCancelListener() {
                        // Cancelling the prompt clears the same state as dismissing it and also
                        // closes this screen.
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            LoadingActivity.this.promptShowing.set(false);
                            LoadingActivity.this.promptDialog = null;
                            LoadingActivity.this.finish();
                        }
                    });
                    // Once the prompt is up, this watcher stops and phase timing stops. The flag
                    // is set before show, so isReadyToMoveOn holds the screen for as long as the
                    // dialog is open.
                    LoadingActivity.this.promptWatcher.stop();
                    LoadingActivity.this.clearCurrentTimeState();
                    LoadingActivity.this.promptShowing.set(true);
                    LoadingActivity.this.promptDialog.show();
                }
            }
        };
        // One rotation tick: leave if setup has moved past this screen, otherwise flip to the next
        // panel and schedule the following tick.
        this.featureRotator = new Runnable() {
            @Override
            public final void run() {
                // Cleared first because this post has now run. If it stayed true, scheduleRotation
                // would believe a tick was pending and never post again.
                LoadingActivity.this.cyclePending = false;
                if (LoadingActivity.this.isReadyToMoveOn()) {
                    LoadingActivity.this.replaceWithNextActivity();
                }
                else {
                    final int previousIndex = LoadingActivity.this.currentFeatureIndex;
                    // The first pick is random in 0 to 2: Math.random is below 1, so the product
                    // is below 3 before truncation. Later picks advance cyclically; for example,
                    // index 2 becomes (2 + 1) % 3 = 0.
                    if (LoadingActivity.this.currentFeatureIndex < 0) {
                        LoadingActivity.this.currentFeatureIndex = (int)(Math.random() * LoadingActivity.this.featureIds.length);
                    }
                    else {
                        LoadingActivity.this.currentFeatureIndex = (LoadingActivity.this.currentFeatureIndex + 1) % LoadingActivity.this.featureIds.length;
                    }
                    final List<Animator> animators = new ArrayList<Animator>();
                    // On the first flip no panel is leaving, so only the incoming animations run.
                    if (previousIndex >= 0) {
                        final View outgoingView = LoadingActivity.this.findViewById(LoadingActivity.this.featureIds[previousIndex]);
                        // The outgoing panel tips back to -90 degrees and fades out over 300 ms,
                        // speeding up as it goes.
                        final ObjectAnimator rotateOut = ObjectAnimator.ofFloat(outgoingView, View.ROTATION_X, new float[] { 0.0f, -90.0f }).setDuration(300L);
                        rotateOut.setInterpolator(new AccelerateInterpolator());
                        animators.add(rotateOut);
                        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(outgoingView, View.ALPHA, new float[] { 1.0f, 0.0f }).setDuration(300L);
                        fadeOut.setInterpolator(new AccelerateInterpolator());
                        animators.add(fadeOut);
                    }
                    final View incomingView = LoadingActivity.this.findViewById(LoadingActivity.this.featureIds[LoadingActivity.this.currentFeatureIndex]);
                    final ObjectAnimator rotateIn = ObjectAnimator.ofFloat(incomingView, View.ROTATION_X, new float[] { 90.0f, 0.0f }).setDuration(300L);
                    rotateIn.setInterpolator(new DecelerateInterpolator());
                    // The incoming panel starts 200 ms later and swings from 90 degrees to flat.
                    // The two overlap between 200 and 300 ms, and the flip ends at 500 ms.
                    rotateIn.setStartDelay(200L);
                    animators.add(rotateIn);
                    final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(incomingView, View.ALPHA, new float[] { 0.0f, 1.0f }).setDuration(300L);
                    fadeIn.setInterpolator(new DecelerateInterpolator());
                    fadeIn.setStartDelay(200L);
                    animators.add(fadeIn);
                    final AnimatorSet set = new AnimatorSet();
                    set.playTogether(animators);
                    set.start();
                    LoadingActivity.this.scheduleRotation();
                }
            }
        };
        this.featureIds = new int[] { R.id.feature_voice, R.id.feature_stickers, R.id.feature_glympse };
        this.setupSettings = Alaska.getSettings();
        this.handler = new Handler();
        this.currentFeatureIndex = -1;
    }
    
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_setup2_loading);
        this.loadingRoot = (LinearLayout)this.findViewById(R.id.loading_root);
        this.featureVoiceLayout = (LinearLayout)this.findViewById(R.id.feature_voice);
        this.featureStickersLayout = (LinearLayout)this.findViewById(R.id.feature_stickers);
        this.featureGlympseLayout = (LinearLayout)this.findViewById(R.id.feature_glympse);
        this.loadingTitle = (TextView)this.findViewById(R.id.loading_title);
        // Feature titles use the bold face and descriptions the light one; the screen title also
        // uses the light face.
        final Typeface boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        final Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        this.loadingTitle.setTypeface(lightTypeface);
        // getDimension already returns pixels, so sizes are applied with COMPLEX_UNIT_PX to avoid
        // scaling them a second time.
        this.loadingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.setup_loading_title_bar_font_size));
        final float titleSize = this.getResources().getDimension(R.dimen.setup_loading_feature_title_font_size);
        final float descriptionSize = this.getResources().getDimension(R.dimen.setup_loading_feature_description_font_size);
        this.applyFeatureStyle(R.id.feature_voice_title, R.id.feature_voice_description, boldTypeface, lightTypeface, titleSize, descriptionSize);
        this.applyFeatureStyle(R.id.feature_stickers_title, R.id.feature_stickers_description, boldTypeface, lightTypeface, titleSize, descriptionSize);
        this.applyFeatureStyle(R.id.feature_glympse_title, R.id.feature_glympse_description, boldTypeface, lightTypeface, titleSize, descriptionSize);
        this.loadingRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // Removed on the first call so the pivots and the first flip happen once. The
                // pivots need measured widths and heights, which are still zero before layout.
                LoadingActivity.this.loadingRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Flip the feature panels around their bottom centre
                LoadingActivity.this.featureVoiceLayout.setPivotX(LoadingActivity.this.featureVoiceLayout.getWidth() / 2);
                LoadingActivity.this.featureVoiceLayout.setPivotY(LoadingActivity.this.featureVoiceLayout.getHeight());
                LoadingActivity.this.featureStickersLayout.setPivotX(LoadingActivity.this.featureStickersLayout.getWidth() / 2);
                LoadingActivity.this.featureStickersLayout.setPivotY(LoadingActivity.this.featureStickersLayout.getHeight());
                LoadingActivity.this.featureGlympseLayout.setPivotX(LoadingActivity.this.featureGlympseLayout.getWidth() / 2);
                LoadingActivity.this.featureGlympseLayout.setPivotY(LoadingActivity.this.featureGlympseLayout.getHeight());
                // Same panel choice and flip as featureRotator but without the ready check. This
                // is what starts the rotation the first time the screen is laid out.
                final int previousIndex = LoadingActivity.this.currentFeatureIndex;
                if (LoadingActivity.this.currentFeatureIndex < 0) {
                    LoadingActivity.this.currentFeatureIndex = (int)(Math.random() * LoadingActivity.this.featureIds.length);
                }
                else {
                    LoadingActivity.this.currentFeatureIndex = (LoadingActivity.this.currentFeatureIndex + 1) % LoadingActivity.this.featureIds.length;
                }
                final List<Animator> animators = new ArrayList<Animator>();
                if (previousIndex >= 0) {
                    final View outgoingView = LoadingActivity.this.findViewById(LoadingActivity.this.featureIds[previousIndex]);
                    final ObjectAnimator rotateOut = ObjectAnimator.ofFloat(outgoingView, View.ROTATION_X, new float[] { 0.0f, -90.0f }).setDuration(300L);
                    rotateOut.setInterpolator(new AccelerateInterpolator());
                    animators.add(rotateOut);
                    final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(outgoingView, View.ALPHA, new float[] { 1.0f, 0.0f }).setDuration(300L);
                    fadeOut.setInterpolator(new AccelerateInterpolator());
                    animators.add(fadeOut);
                }
                final View incomingView = LoadingActivity.this.findViewById(LoadingActivity.this.featureIds[LoadingActivity.this.currentFeatureIndex]);
                final ObjectAnimator rotateIn = ObjectAnimator.ofFloat(incomingView, View.ROTATION_X, new float[] { 90.0f, 0.0f }).setDuration(300L);
                rotateIn.setInterpolator(new DecelerateInterpolator());
                rotateIn.setStartDelay(200L);
                animators.add(rotateIn);
                final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(incomingView, View.ALPHA, new float[] { 0.0f, 1.0f }).setDuration(300L);
                fadeIn.setInterpolator(new DecelerateInterpolator());
                fadeIn.setStartDelay(200L);
                animators.add(fadeIn);
                final AnimatorSet set = new AnimatorSet();
                set.playTogether(animators);
                set.start();
                LoadingActivity.this.scheduleRotation();
            }
        });
    }
    
    public final void onResume() {
        super.onResume();
        // Setup may have advanced while this screen was paused, so it leaves at once if the target
        // screen has changed.
        if (this.isReadyToMoveOn()) {
            this.replaceWithNextActivity();
        }
        else if (this.currentFeatureIndex >= 0) {
            this.scheduleRotation();
        }
        this.setupStateWatcher.start();
        this.promptWatcher.start();
    }
    
    public final void onPause() {
        super.onPause();
        // Removing the posted rotator and clearing cyclePending together let onResume schedule it
        // again. With the flag left set, rotation would never resume.
        this.handler.removeCallbacks(this.featureRotator);
        this.cyclePending = false;
        this.promptWatcher.stop();
        this.setupStateWatcher.stop();
        // Stops the phase timer so paused time is not counted; the setup watcher starts a fresh
        // timer after resume.
        this.clearCurrentTimeState();
    }
    
    private void applyFeatureStyle(final int titleId, final int descriptionId, final Typeface titleTypeface, final Typeface descriptionTypeface, final float titleSize, final float descriptionSize) {
        final TextView textView = (TextView)this.findViewById(titleId);
        textView.setTypeface(titleTypeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        final TextView descriptionView = (TextView)this.findViewById(descriptionId);
        descriptionView.setTypeface(descriptionTypeface);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize);
    }
    
    /**
     * True only when the setup manager's target screen is neither this activity nor the contact
     * prompt activity, and no prompt dialog is open.
     */
    private boolean isReadyToMoveOn() {
        final SetupState state = Alaska.getInstance().getSetupManager().screenStateValue.get().screen;
        final String promptActivityName = ContactListAccessPromptActivity.class.getName();
        final String loadingActivityName = LoadingActivity.class.getName();
        final String nextActivityName = state.activityClassName;
        return !nextActivityName.equals(loadingActivityName) && !nextActivityName.equals(promptActivityName) && !this.promptShowing.get();
    }
    
    private void scheduleRotation() {
        if (!this.cyclePending) {
            // The next tick runs 4.5 s after this call, which comes right after a flip starts, so
            // flips begin about 4.5 s apart.
            this.handler.postDelayed(this.featureRotator, 4500L);
            this.cyclePending = true;
        }
    }
    
    /**
     * Does nothing when no timer runs, which lets pause, the prompt and phase changes all call it
     * freely.
     */
    private void clearCurrentTimeState() {
        if (this.currentTimeState != null) {
            Alaska.getEventTracker().stopTimer(this.currentTimeState);
            this.currentTimeState = null;
        }
    }
    
    @Override
    protected final void onPermissionsChecked() {
        // The flag is cleared before moving on so that isReadyToMoveOn no longer holds this
        // screen.
        this.promptShowing.set(false);
        // Expects the prompt dialog opened by promptWatcher to be present, since it is dismissed
        // without a null check.
        this.promptDialog.dismiss();
        this.promptDialog = null;
        this.replaceWithNextActivity();
    }
}
