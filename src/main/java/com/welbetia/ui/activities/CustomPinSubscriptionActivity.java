/*
 * Entitlement-gated version of the custom PIN screen. The user enters a PIN and confirms it
 * through the header's positive button and a dialog, and the result arrives later in onEvent.
 * Whether input is allowed is held in entitlementOk, set either from the launch intent or by a
 * background check that starts on each resume and stops on pause. Every change to the positive
 * button's enabled state passes through setPositiveEnabled, which refuses to enable it while
 * entitlementOk is false. The PIN request goes to the main model, and answers reach onEvent
 * through the listener registered in onCreate and removed in onDestroy.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.DataStore.AppRequestFactory;
import com.welbetia.model.DataStore.Entitlement;
import com.welbetia.model.DataStore.VanityPinResult;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.HeaderButtonProgressActionBar;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.util.UiUtils;

import org.json.JSONException;

public final class CustomPinSubscriptionActivity extends BaliWatchedActivity implements EventListener {
    EditText pinEditText;
    HeaderButtonProgressActionBar actionBar;
    private TextView errorText;
    private ImageView bannerView;
    /**
     * True once the screen may accept a PIN; both input listeners and setPositiveEnabled read it.
     * It starts false, is set true in onCreate when the intent turns the check off, and otherwise
     * only entitlementTask writes it.
     */
    private boolean entitlementOk;
    /**
     * Read from the launch intent; when false, entitlementTask does nothing and entitlementOk
     * keeps the value onCreate gave it.
     */
    private boolean runEntitlementCheck;
    /**
     * When the check is on, reads the custom PIN entitlement. NOT_ENTITLED and RESTORING each show
     * their own toast and leave input blocked; any other value allows input. Setting entitlementOk
     * to true does not enable the button by itself; that happens on the next text change or Done
     * action that passes the checks.
     */
    private BackgroundTask entitlementTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            if (CustomPinSubscriptionActivity.this.runEntitlementCheck) {
                Entitlement entitlement = Alaska.getMainModel().getCustomPinEntitlement();
                if (entitlement == Entitlement.NOT_ENTITLED) {
                    UiUtils.showToast((Context) CustomPinSubscriptionActivity.this, CustomPinSubscriptionActivity.this.getString(R.string.subscriptions_not_entitled));
                    CustomPinSubscriptionActivity.this.entitlementOk = false;
                } else if (entitlement == Entitlement.RESTORING) {
                    UiUtils.showToast((Context) CustomPinSubscriptionActivity.this, CustomPinSubscriptionActivity.this.getString(R.string.subscriptions_restoring));
                    CustomPinSubscriptionActivity.this.entitlementOk = false;
                } else {
                    CustomPinSubscriptionActivity.this.entitlementOk = true;
                }
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_custompin);
        this.actionBar = (HeaderButtonProgressActionBar) findViewById(R.id.header_progress_toolbar);
        this.actionBar.setTitle(getResources().getString(R.string.custom_pin_activity_title));
        this.actionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling from the header ends the screen with 91.
                CustomPinSubscriptionActivity.this.finishWithResult(91);
            }
        });
        this.actionBar.setPositiveButtonLabel(getString(R.string.custom_pin_confirm_postivie_text));
        this.actionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No length or validity check happens here; the button is only clickable once
                // setPositiveEnabled has enabled it. Only the dialog's positive button sends the
                // request, switching the header to progress mode and locking the field until
                // onEvent answers.
                if (CustomPinSubscriptionActivity.this.pinEditText != null) {
                    final String pin = CustomPinSubscriptionActivity.this.pinEditText.getText().toString();
                    final InfoDialog dialog = InfoDialog.newInstance(true);
                    dialog.title = CustomPinSubscriptionActivity.this.getResources().getString(R.string.custom_pin_activity_title);
                    dialog.setFirstInfoText(pin)
                            .setSecondInfoText(CustomPinSubscriptionActivity.this.getResources().getString(R.string.custom_pin_confirm_text))
                            .setNegativeTextRes(R.string.cancel_narrowbutton)
                            .setPositiveTextRes(R.string.custom_pin_confirm_postivie_text).positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                            CustomPinSubscriptionActivity.this.actionBar.setProgressMode(true);
                            CustomPinSubscriptionActivity.this.pinEditText.setEnabled(false);
                            Alaska.getMainModel().setVanityPin(pin);
                        }
                    };
                    dialog.setCancelable(false);
                    dialog.showDialog(CustomPinSubscriptionActivity.this);
                }
            }
        });
        setupToolbarNavigation(this.actionBar, true, this.actionBar.getNegativeListener());
        // entitlementOk is still false here, because the intent is read further down, so the
        // positive button starts disabled.
        setPositiveEnabled(false);
        this.bannerView = (ImageView) findViewById(R.id.custom_pin_banner_image);
        this.bannerView.setImageDrawable(getResources().getDrawable(R.drawable.custom_pin_banner));
        this.pinEditText = (EditText) findViewById(R.id.custom_pin_edit_text);
        this.errorText = (TextView) findViewById(R.id.custom_pin_error_text);
        // Starts hidden with GONE; showPinError switches it between GONE and VISIBLE.
        this.errorText.setVisibility(View.GONE);
        this.pinEditText.setFocusable(true);
        this.pinEditText.setFocusableInTouchMode(true);
        this.pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is the value of EditorInfo.IME_ACTION_DONE. The error is always cleared first.
                // When entitled, a valid PIN enables the button, an invalid non-empty PIN shows
                // INVALID and disables it, and an empty field just disables it. When not entitled,
                // the button is left as it was. Returning false lets the default Done handling
                // run.
                if (actionId == 6) {
                    CustomPinSubscriptionActivity.this.showPinError(VanityPinResult.SUCCESS);
                    String userInput = CustomPinSubscriptionActivity.this.pinEditText.getText().toString();
                    if (CustomPinSubscriptionActivity.this.entitlementOk) {
                        if (userInput != null && !userInput.isEmpty()) {
                            if (InviteHelper.isValidPin(userInput)) {
                                CustomPinSubscriptionActivity.this.setPositiveEnabled(true);
                                return false;
                            }
                            CustomPinSubscriptionActivity.this.showPinError(VanityPinResult.INVALID);
                        }
                        CustomPinSubscriptionActivity.this.setPositiveEnabled(false);
                    }
                }
                return false;
            }
        });
        this.pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence input, int start, int before, int count) {
                // Runs only when entitled and the text has at least three characters; otherwise
                // the error and button keep their state. For example, typing "abc" before the
                // entitlement check has set entitlementOk changes nothing.
                if (CustomPinSubscriptionActivity.this.entitlementOk && input.length() >= 3) {
                    String userInput = input.toString();
                    if (userInput == null || userInput.isEmpty() || InviteHelper.isValidPin(userInput)) {
                        CustomPinSubscriptionActivity.this.showPinError(VanityPinResult.SUCCESS);
                        CustomPinSubscriptionActivity.this.setPositiveEnabled(true);
                        return;
                    }
                    CustomPinSubscriptionActivity.this.showPinError(VanityPinResult.INVALID);
                    CustomPinSubscriptionActivity.this.setPositiveEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ((TextView) findViewById(R.id.custom_pin_learn_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomPinSubscriptionActivity.this.startActivity(new Intent(Alaska.getInstance().getApplicationContext(), GenericTextActivity.class));
            }
        });
        // Registered so that setVanityPinResult messages reach onEvent; removed again in
        // onDestroy.
        Alaska.getMainNativeModel().addListener(this);
        // With no intent or no extras, the check runs. With extras, "runEntitlementCheck" defaults
        // to true; passing false skips the background check and allows input at once.
        if (getIntent() == null || getIntent().getExtras() == null) {
            this.runEntitlementCheck = true;
        } else {
            this.runEntitlementCheck = getIntent().getExtras().getBoolean("runEntitlementCheck", true);
            if (!this.runEntitlementCheck) {
                this.entitlementOk = true;
            }
        }
        // Default result set up front, so if the activity finishes without finishWithResult the
        // caller receives 90.
        setResult(90);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restarted on every resume and stopped on pause, so entitlement is checked again each
        // time the screen returns to the foreground.
        this.entitlementTask.start();
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.entitlementTask.stop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clears the banner drawable from the view before the activity goes away.
        this.bannerView.setImageDrawable(null);
        Alaska.getMainNativeModel().removeListener(this);
    }

    /**
     * Enabling works only while entitlementOk is true; otherwise the button is forced off, so
     * setPositiveEnabled(true) before entitlement leaves it disabled. A null action bar is
     * ignored.
     */
    private void setPositiveEnabled(boolean enabled) {
        if (this.actionBar != null) {
            if (this.entitlementOk) {
                this.actionBar.setPositiveButtonEnabled(enabled);
            } else {
                this.actionBar.setPositiveButtonEnabled(false);
            }
        }
    }

    /**
     * Unlike CustomPinCreateActivity, SUCCESS hides the text with GONE and REFUSED has its own
     * message. USED and RESERVED share the reserved text, INVALID has its own, and every other
     * value shows the temporary-failure text. error must not be null, because a switch on a null
     * enum throws.
     */
    protected final void showPinError(VanityPinResult error) {
        if (error == VanityPinResult.SUCCESS) {
            this.errorText.setVisibility(View.GONE);
            return;
        }
        String errorMsg;
        switch (error) {
            case USED:
            case RESERVED:
                errorMsg = getResources().getString(R.string.set_vanitypin_result_reserved);
                break;
            case INVALID:
                errorMsg = getResources().getString(R.string.set_vanitypin_result_invalid);
                break;
            case REFUSED:
                errorMsg = getResources().getString(R.string.set_vanitypin_result_refused);
                break;
            default:
                errorMsg = getResources().getString(R.string.set_vanitypin_result_temporary_failure);
                break;
        }
        this.errorText.setText(errorMsg);
        this.errorText.setVisibility(View.VISIBLE);
        AppLogger.logDebug("custom pin error: " + error.toString());
    }

    /**
     * The result must be set before finish to reach the caller; it replaces the 90 set in
     * onCreate.
     */
    protected final void finishWithResult(int customPinCreated) {
        setResult(customPinCreated);
        finish();
    }

    @Override
    public final void onResync() {
    }

    @Override
    public final void onEvent(ServiceMessage message) {
        // Only answers to setVanityPin are handled. Progress mode is turned off once the result
        // string parses; a JSONException is logged and leaves the UI unchanged.
        if ("setVanityPinResult".equals(message.type)) {
            try {
                VanityPinResult vpr = VanityPinResult.fromString(message.data.getString("result"));
                this.actionBar.setProgressMode(false);
                if (vpr == VanityPinResult.SUCCESS) {
                    UiUtils.showToast(this, getString(R.string.set_vanitypin_result_success));
                    final String pin = Alaska.getMainModel().getLocalPin();
                    // Without a stored PIN, or when the activity is flagged stopped, the share
                    // prompt is skipped and the screen finishes with 91 at once.
                    if (pin == null || pin.isEmpty() || this.stopped) {
                        finishWithResult(91);
                        return;
                    }
                    InfoDialog dialog = InfoDialog.newInstance(true);
                    final String feedItem = getString(R.string.custom_pin_shared_feed_item, new Object[]{pin});
                    // Skip finishes with 91. OK posts the formatted feed item through the main
                    // model and finishes with 90. The dialog is not cancelable, so only these two
                    // buttons end the screen.
                    dialog.setTitleRes(R.string.share_to_feed_title).setFirstInfoText(getString(R.string.custom_pin_share_to_feed_body, new Object[]{pin})).setNegativeTextRes(R.string.button_skip).negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            CustomPinSubscriptionActivity.this.finishWithResult(91);
                        }
                    };
                    dialog.setPositiveTextRes(R.string.ok).positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Alaska.getMainModel().send(AppRequestFactory.createFeedItemRequest(feedItem));
                            CustomPinSubscriptionActivity.this.finishWithResult(90);
                        }
                    };
                    dialog.setCancelable(false);
                    dialog.showDialog(this);
                    return;
                }
                // On failure the field locked at confirmation is unlocked for another try and the
                // mapped error is shown; the positive button keeps its current state.
                this.pinEditText.setEnabled(true);
                showPinError(vpr);
            } catch (JSONException ex) {
                AppLogger.logError("Error parsing custom pin response", new Object[0]);
                AppLogger.logDebug(ex);
            }
        }
    }
}
