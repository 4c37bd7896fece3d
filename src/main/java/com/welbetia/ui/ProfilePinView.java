/*
 * Shows a profile PIN row and sets which child views are visible from a PinState. It also offers
 * copy, share and custom-PIN entry actions. The constructor inflates the layout into this view,
 * onFinishInflate looks up the children and wires their click handlers, and setState then sets the
 * visibility of each child for the chosen state. setPin and setState share the pin field: setState
 * reads it for the not-subscribed and subscribed-not-created states, so set the pin before the
 * state that depends on it. Tapping the not-created text starts subscriptionTask, which checks the
 * custom PIN entitlement and opens either the subscription screen or the shop link.
 */
package com.welbetia.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.DataStore;
import com.welbetia.ui.activities.CustomPinSubscriptionActivity;
import com.welbetia.util.UiUtils;

/**
 * View that displays pin and action options
 */
public final class ProfilePinView extends LinearLayout {

    /**
     * Contex of the view
     */
    private Context context;

    /*
     * Assorted child views
     */
    private TextView pinText,
                    pinNotCreatedText,
                    pinTitleLabel,
                    friendPinLabel,
                    friendPinLabelLink,
                    pinRestoringText;
    private ProgressBar progressBar;
    private ImageButton sharePinButton,
                        copyPinButton;
    private ImageView profilePinIcon;

    /*
     * Wrapper layout for pin|share|copy
     */
    private View customPinLayout;

    /**
     * Click listener to assign to the share button
     */
    private OnClickListener shareClickListener;

    /**
     * Stores the pin displayed.
     */
    private String pin = "";

    /**
     * stores the current state of profile pin view
     */
    private PinState state = PinState.OWN_CUSTOM_PIN_NOT_SUBSCRIBED;

    /**
     * Possible states for the profile pin view
     */
    public enum PinState {
        /**
         * OWN_PIN and OWN_CUSTOM_PIN_SUBSCRIBED_CREATED show the same views. Each value has its
         * own case in setState, so the default branch there is reached only by falling through
         * from OWN_CUSTOM_PIN_SUBSCRIBED_NOT_CREATED.
         */
        OWN_PIN,
        OWN_CUSTOM_PIN_NOT_SUBSCRIBED,
        OWN_CUSTOM_PIN_SUBSCRIBED_NOT_CREATED,
        OWN_CUSTOM_PIN_SUBSCRIBED_CREATED,
        OWN_CUSTOM_PIN_RESTORING,
        /**
         * Like the own-PIN states but without the share button, and copy keeps the PIN's case as
         * stored.
         */
        FRIEND_CUSTOM_PIN_NO_ADD,
        DISABLE
    }

    /**
     * Creates a ProfilePinView.
     *
     * @param context the view's context.
     * @param attrs   attribute set.
     */
    public ProfilePinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attaches the layout's children to this view, but they are looked up only in
        // onFinishInflate. The child fields stay null until that callback runs, which is why the
        // setters check them for null.
        LayoutInflater.from(context).inflate(R.layout.view_profile_pin, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // assign all control references from the inflated content
        customPinLayout = findViewById(R.id.custom_pin_layout);
        pinNotCreatedText = (TextView) findViewById(R.id.pin_not_created_textview);
        pinNotCreatedText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the entitlement check defined in subscriptionTask below. That field is
                // initialised at construction, before this callback can run.
                subscriptionTask.start();
            }
        });
        pinRestoringText = (TextView) findViewById(R.id.pin_restoring_textview);
        pinTitleLabel = (TextView) findViewById(R.id.pin_title_label);
        pinText = (TextView) findViewById(R.id.pin_textview);
        sharePinButton = (ImageButton) findViewById(R.id.share_pin_button);
        sharePinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so setShareButtonClickListener works before
                // or after inflation. With no listener set, the click does nothing.
                if (shareClickListener != null) {
                    shareClickListener.onClick(view);
                }
            }
        });
        copyPinButton = (ImageButton) findViewById(R.id.copy_pin_button);
        copyPinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies nothing while no PIN has been set, since pin starts as an empty string.
                if (pinText != null && !pin.isEmpty()) {
                    String label = "simple text";

                    // Only the own PIN is copied in upper case
                    String text = (state == PinState.OWN_PIN) ? pin.toUpperCase() : pin;
                    // In OWN_PIN state a stored pin of 2a3b4c is copied as 2A3B4C. In every other
                    // state it is copied unchanged.
                    ClipData data = ClipData.newPlainText(label, text);

                    UiUtils.copyToClipboard(context, data);
                    String infoMsg = context.getResources().getString(R.string.pin_copied);
                    // The cast requires the view's context to be an Activity.
                    UiUtils.showToast((Activity) context, infoMsg, -1);
                }
            }
        });
        profilePinIcon = (ImageView) findViewById(R.id.profile_pin_icon_view);
        friendPinLabel = (TextView) findViewById(R.id.custom_pin_friend_label);
        UiUtils.trackEvent();
        friendPinLabelLink = (TextView) findViewById(R.id.custom_pin_friend_label_link);
        friendPinLabelLink.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                UiUtils.trackEvent();
                // Opens the custom PIN shop item through a VIEW intent on this URI. When no
                // activity handles it, ActivityNotFoundException is logged as a warning instead of
                // propagating.
                final Intent shopIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("bbm://shop/item/custom_pin"));
                try {
                    context.startActivity(shopIntent);
                } catch (IllegalStateException e) {
                    UiLogger.logError(e);
                } catch (ActivityNotFoundException e) {
                    UiLogger.logWarning("Unable to launch custom pin");
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.custom_pin_progress);
    }

    /**
     * Sets the title.
     *
     * @param title Can be null or empty.
     */
    public void setTitle(String title) {
        if (pinTitleLabel != null) {
            pinTitleLabel.setText(title);
        }
    }

    /**
     * Sets the PIN into the relevant text view if available.
     *
     * @param pin The PIN to be displayed.
     */
    public void setPin(String pin) {
        // The pin is stored only once pinText exists, so a call before onFinishInflate is dropped
        // entirely. It does not re-apply the state, so call setState afterwards for the views to
        // reflect an empty or non-empty pin.
        if (pinText != null) {
            this.pin = pin;
            pinText.setText(pin);
        }
    }

    /**
     * Sets the OnClickListener attached to the share button.
     *
     * @param clickListener
     */
    public void setShareButtonClickListener(OnClickListener clickListener) {
        this.shareClickListener = clickListener;
    }

    /**
     * Set all views status
     *
     * @param state The pin state
     */
    public void setState(PinState state) {
        this.state = state;
        // A null state throws NullPointerException here, after this.state has already been
        // overwritten.
        UiLogger.logDebug("ProfilePinViewsetting profile state:" + state.toString());
        if (pinTitleLabel != null) {
            // Every state resets the title text and removes any title click listener, even states
            // that then hide the title.
            setTitle(context.getString(R.string.custom_pin_activity_title));
            pinTitleLabel.setOnClickListener(null);
            ContextCompat.getColor(getContext(), R.color.profile_header_field_desc_color);
        }

        switch (state) {
            case DISABLE:
                applyVisibility(customPinLayout, GONE);
                applyVisibility(pinTitleLabel, GONE);
                applyVisibility(pinText, GONE);
                applyVisibility(copyPinButton, GONE);
                applyVisibility(sharePinButton, GONE);
                applyVisibility(pinNotCreatedText, GONE);
                applyVisibility(friendPinLabel, GONE);
                applyVisibility(friendPinLabelLink, GONE);
                applyVisibility(pinRestoringText, GONE);
                applyVisibility(progressBar, GONE);
                applyVisibility(profilePinIcon, GONE);
                break;

            case OWN_CUSTOM_PIN_NOT_SUBSCRIBED: {
                applyVisibility(customPinLayout, GONE);
                applyVisibility(pinTitleLabel, GONE);
                applyVisibility(customPinLayout, GONE);
                applyVisibility(pinText, GONE);
                applyVisibility(copyPinButton, GONE);
                applyVisibility(sharePinButton, GONE);
                // The not-created prompt shows only while no pin is stored. After setPin with a
                // non-empty value, this state hides every child.
                int notCreatedVisibility = GONE;
                if (TextUtils.isEmpty(pin)) {
                    UiUtils.trackEvent();
                    notCreatedVisibility = VISIBLE;
                }
                applyVisibility(pinNotCreatedText, notCreatedVisibility);
                applyVisibility(friendPinLabel, GONE);
                applyVisibility(friendPinLabelLink, GONE);
                applyVisibility(pinRestoringText, GONE);
                applyVisibility(progressBar, GONE);
                applyVisibility(profilePinIcon, GONE);
                break;
            }

            case OWN_CUSTOM_PIN_SUBSCRIBED_CREATED:
            // Shows the title plus pin, copy and share. Both states render identically and differ
            // only in how copy formats the pin.
            case OWN_PIN:
                applyVisibility(pinTitleLabel, VISIBLE);
                applyVisibility(customPinLayout, VISIBLE);
                applyVisibility(pinText, VISIBLE);
                applyVisibility(copyPinButton, VISIBLE);
                applyVisibility(sharePinButton, VISIBLE);
                applyVisibility(pinNotCreatedText, GONE);
                applyVisibility(friendPinLabel, GONE);
                applyVisibility(friendPinLabelLink, GONE);
                applyVisibility(pinRestoringText, GONE);
                applyVisibility(progressBar, GONE);
                applyVisibility(profilePinIcon, GONE);
                break;

            case FRIEND_CUSTOM_PIN_NO_ADD:
                applyVisibility(pinTitleLabel, VISIBLE);
                applyVisibility(pinText, VISIBLE);
                applyVisibility(copyPinButton, VISIBLE);
                applyVisibility(customPinLayout, VISIBLE);
                applyVisibility(sharePinButton, GONE);
                applyVisibility(pinNotCreatedText, GONE);
                applyVisibility(friendPinLabel, GONE);
                applyVisibility(friendPinLabelLink, GONE);
                applyVisibility(pinRestoringText, GONE);
                applyVisibility(progressBar, GONE);
                applyVisibility(profilePinIcon, GONE);
                break;

            // Only the restoring text and the progress bar stay visible.
            case OWN_CUSTOM_PIN_RESTORING:
                applyVisibility(pinTitleLabel, GONE);
                applyVisibility(customPinLayout, GONE);
                applyVisibility(pinText, GONE);
                applyVisibility(copyPinButton, GONE);
                applyVisibility(sharePinButton, GONE);
                applyVisibility(pinNotCreatedText, GONE);
                applyVisibility(friendPinLabel, GONE);
                applyVisibility(friendPinLabelLink, GONE);
                applyVisibility(pinRestoringText, VISIBLE);
                applyVisibility(progressBar, VISIBLE);
                applyVisibility(profilePinIcon, GONE);
                break;

            case OWN_CUSTOM_PIN_SUBSCRIBED_NOT_CREATED:
                // A non-empty pin here logs a warning and breaks out without touching any
                // visibility, so the views keep whatever the previous state set. An empty pin
                // falls through into default.
                if (!TextUtils.isEmpty(pin)) {
                    UiLogger.logWarning("ProfilePinViewtry to show cpin not created view when cpin is not null");
                    break; // This state should not happen
                }

            default:
                applyVisibility(pinTitleLabel, GONE);
                // customPinLayout is made visible here and then hidden again below when
                // pinNotCreatedText exists, so with a prompt view the net result is that only the
                // prompt shows.
                applyVisibility(customPinLayout, VISIBLE);
                applyVisibility(pinText, GONE);
                applyVisibility(copyPinButton, GONE);
                applyVisibility(sharePinButton, GONE);
                applyVisibility(friendPinLabel, GONE);
                applyVisibility(friendPinLabelLink, GONE);
                applyVisibility(pinRestoringText, GONE);
                applyVisibility(progressBar, GONE);
                applyVisibility(profilePinIcon, GONE);
                UiUtils.trackEvent();
                    if (pinNotCreatedText != null) {
                        applyVisibility(customPinLayout, GONE);
                        applyVisibility(pinTitleLabel, GONE);
                        applyVisibility(pinNotCreatedText, VISIBLE);
                        // This replaces the prompt's text for good, so a later
                        // OWN_CUSTOM_PIN_NOT_SUBSCRIBED shows the same view with this text.
                        pinNotCreatedText.setText(Alaska.getInstance()
                                                        .getString(R.string.custom_pin_not_subscribed));
                    }
                break;
        }
    }

    /**
     * @return The currently visible pin state
     */
    public PinState getState() {
        return this.state;
    }

    /**
     * Performs a null comparison and sets the visibility. Callers here pass in
     * potentially null views and we want to accommodate them.
     *
     * @param view
     */
    private static void applyVisibility(View view, int visibility) {
        // Null views are skipped, so setState can run before onFinishInflate or with a layout
        // lacking some ids.
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /*
     * Subscribing or purchasing code.
     */
    private TaskRunner subscriptionTask = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            boolean shouldSubscribe = false;
            DataStore.Entitlement status = Alaska.getMainModel().getCustomPinEntitlement();
            if (status == DataStore.Entitlement.ENTITLED) {
                // The intent is built from the application context but started from the view's
                // context.
                Intent choosePinIntent = new Intent(Alaska.getInstance().getApplicationContext(), CustomPinSubscriptionActivity.class);
                context.startActivity(choosePinIntent);

                shouldSubscribe = true;
            } else if (status == DataStore.Entitlement.NOT_ENTITLED) {
                UiUtils.trackEvent();
                final Intent shopIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("bbm://shop/item/custom_pin"));
                try {
                    context.startActivity(shopIntent);
                } catch (IllegalStateException e) {
                    UiLogger.logError(e);
                } catch (ActivityNotFoundException e) {
                    UiLogger.logWarning("Unable to launch custom pin");
                }

                // Still true when the shop launch fails, because both exceptions are only logged.
                shouldSubscribe = true;
            } else {
                // Entitlement state not known yet
                shouldSubscribe = false;
            }
            return shouldSubscribe;
        }
    };


}
