/*
 * Lets the user pick a custom PIN, checks it as it is typed, confirms it in a dialog and submits
 * it, then reacts to the service's later answer. Typing and the keyboard Done action run
 * InviteHelper.isValidPin and set the save button and error text through showPinError.
 * onSaveClicked shows a confirmation dialog; its positive button shows progress, locks the field
 * and calls setVanityPin. The answer comes back as a setVanityPinResult message to onEvent, which
 * is only possible because onCreate registers the activity with the main native model and
 * onDestroy removes it. On success a share dialog ends the screen with result 90 or 91; on failure
 * the field is unlocked and the error shown.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.DataStore;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.util.UiUtils;

import org.json.JSONException;

public class CustomPinCreateActivity extends BaliWatchedActivity implements EventListener {

    @BindView(R.id.main_toolbar)
    Toolbar mToolbar;
    @BindView(R.id.info_textview)
    TextView mInfoTextView;
    @BindView(R.id.error_textview)
    TextView mErrorTextView;
    @BindView(R.id.custom_pin_sign_in_button)
    Button mSaveButton;
    @BindView(R.id.custom_pin_edit_text)
    EditText mCustomPinEditView;
    @BindView(R.id.custom_pin_progress)
    View mProgressBar;

    /**
     * Used for setVanityPin, getLocalPin and send. ButterKnife does not bind it, and the dialog
     * handlers and onEvent use it without a null check, so it must be set before a save is
     * confirmed or a result arrives.
     */
    DataStore vanityPinService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_pin_create);

        // injects this activity's dependencies
        getComponent3().inject(this);

        // Binding must come after setContentView, because ButterKnife looks each view up in the
        // inflated layout, and every listener set below uses those fields.
        ButterKnife.bind(this);

        // From here on, service messages reach onEvent, including the answer to the request sent
        // from onSaveClicked.
        Alaska.getMainNativeModel().addListener(this);

        this.mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomPinCreateActivity.this.onSaveClicked();
            }
        });

        // The resource text is rendered through Html.fromHtml rather than shown as plain text, and
        // tapping it opens GenericTextActivity.
        mInfoTextView.setText(Html.fromHtml(getString(R.string.custom_pin_free_info)));
        mInfoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomPinCreateActivity.this.startActivity(new Intent(Alaska.getInstance().getApplicationContext(), GenericTextActivity.class));
            }
        });

        this.setToolbarTitle(mToolbar, getString(R.string.custom_pin_activity_title));

        this.mCustomPinEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // On Done the error is cleared first, then the field is checked again. A valid PIN
                // enables save. An invalid non-empty PIN shows INVALID and disables save. An empty
                // field just disables save. Returning false leaves the action unconsumed, so the
                // default IME handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    showPinError(DataStore.VanityPinResult.SUCCESS);
                    String userInput = mCustomPinEditView.getText().toString();

                    if ((userInput != null) && !userInput.isEmpty()) {
                        if (InviteHelper.isValidPin(userInput)) {
                            mSaveButton.setEnabled(true);
                            return false;
                        }

                        showPinError(DataStore.VanityPinResult.INVALID);
                    }

                    mSaveButton.setEnabled(false);
                }

                return false;
            }
        });

        mCustomPinEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence input, int start, int before, int count) {
                // Checks begin only at three characters, so shorter input keeps the last error and
                // button state. For example, deleting from "abcd" to "ab" leaves whatever state
                // "abc" produced.
                if (input.length() >= 3) {
                    String userInput = input.toString();
                    if (!TextUtils.isEmpty(userInput) && InviteHelper.isValidPin(userInput)) {
                        showPinError(DataStore.VanityPinResult.SUCCESS);
                        mSaveButton.setEnabled(true);
                    } else {
                        showPinError(DataStore.VanityPinResult.INVALID);
                        mSaveButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard before the default back handling finishes the activity.
        UiUtils.hideKeyboard(this, true);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with addListener in onCreate so that no bus events reach the destroyed
        // activity.
        Alaska.getMainNativeModel().removeListener(this);
    }

    /**
     * Required by EventListener; this screen does nothing on resync.
     */
    @Override
    public final void onResync() {
    }

    @Override
    public final void onEvent(ServiceMessage message) {
        // Only the answer to setVanityPin is handled, and other message types are ignored. The
        // progress bar shown by onSaveClicked is hidden only after the "result" string parses. A
        // JSONException is just logged and changes nothing on screen.
        if ("setVanityPinResult".equals(message.type)) {
            try {
                DataStore.VanityPinResult vpr = DataStore.VanityPinResult.fromString(message.data.getString("result"));
                this.mProgressBar.setVisibility(View.GONE);

                if (vpr == DataStore.VanityPinResult.SUCCESS) {
                    UiUtils.showToast(this, getString(R.string.set_vanitypin_result_success));

                    // The share prompt needs the stored PIN and an activity that is not flagged
                    // stopped. If the PIN is null or empty, or the activity is stopped, the screen
                    // finishes at once with 91.
                    final String pin = this.vanityPinService.getLocalPin();
                    if (pin != null && !pin.isEmpty() && !stopped) {
                        final InfoDialog dialog = InfoDialog.newInstance(true);
                        // Final so that the positive listener below can capture it and post the
                        // same text it was built from.
                        final String feedItem = getString(R.string.custom_pin_shared_feed_item, pin);
                        // Skip returns 91 without posting. OK, below, posts the formatted feed
                        // item through send and returns 90, so the caller can tell whether the PIN
                        // was shared.
                        dialog.setTitleRes(R.string.share_to_feed_title)
                                .setFirstInfoText(getString(R.string.custom_pin_share_to_feed_body, pin))
                                .setNegativeTextRes(R.string.button_skip)
                                .negativeListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        CustomPinCreateActivity.this.finishWithResult(91);
                                    }
                                };

                        dialog.setPositiveTextRes(R.string.ok).positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                CustomPinCreateActivity.this.vanityPinService.send(DataStore.AppRequestFactory.createFeedItemRequest(feedItem));
                                CustomPinCreateActivity.this.finishWithResult(90);
                            }
                        };

                        // Not cancelable, so back or an outside tap cannot dismiss it; the screen
                        // ends only through one of the two buttons.
                        dialog.setCancelable(false);
                        dialog.showDialog(this);
                    } else {
                        finishWithResult(91);
                    }
                } else {
                    // Any non-success result unlocks the field that onSaveClicked locked, so the
                    // user can edit and retry, and shows the matching message.
                    this.mCustomPinEditView.setEnabled(true);
                    showPinError(vpr);
                }
            } catch (JSONException ex) {
                AppLogger.logError("Error parsing custom pin response", new Object[0]);
                AppLogger.logDebug(ex);
            }
        }
    }

    /**
     * The result must be set before finish so that the starting activity receives it.
     */
    protected final void finishWithResult(int customPinCreated) {
        this.setResult(customPinCreated);
        this.finish();
    }

    /**
     * SUCCESS hides the text with INVISIBLE, which keeps its layout space. Otherwise INVALID gets
     * its own text, and USED and RESERVED share the reserved text. Every other value, REFUSED
     * included, falls to the temporary-failure text. error must not be null, because a switch on a
     * null enum throws NullPointerException.
     */
    protected final void showPinError(DataStore.VanityPinResult error) {
        String errorMsg;
        if (error == DataStore.VanityPinResult.SUCCESS) {
            mErrorTextView.setVisibility(View.INVISIBLE);
        } else {
            switch (error) {
                case INVALID:
                    errorMsg = getResources().getString(R.string.set_vanitypin_result_invalid);
                    break;
                case USED:
                case RESERVED:
                    errorMsg = getResources().getString(R.string.set_vanitypin_result_reserved);
                    break;
                default:
                    errorMsg = getResources().getString(R.string.set_vanitypin_result_temporary_failure);
                    break;
            }

            mErrorTextView.setText(errorMsg);
            mErrorTextView.setVisibility(View.VISIBLE);

            AppLogger.logDebug("custom pin error: " + error.toString());
        }
    }

    protected final void onSaveClicked() {
        if (this.mCustomPinEditView != null) {
            final String pin = this.mCustomPinEditView.getText().toString();

            // Only the length is checked here, not isValidPin. An empty PIN or one shorter than
            // three characters shows INVALID and sends nothing.
            if (TextUtils.isEmpty(pin) || pin.length() < 3) {
                showPinError(DataStore.VanityPinResult.INVALID);
            } else {
                // The PIN is shown as the dialog title for confirmation, and only the positive
                // button sends it.
                final InfoDialog dialog = InfoDialog.newInstance(true);
                dialog.title = pin;
                dialog.setSecondInfoText(getResources().getString(R.string.custom_pin_free_confirm_text))
                        .setNegativeTextRes(R.string.cancel)
                        .setPositiveTextRes(R.string.correct).positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog.dismiss();
                                // Showing progress and locking the field keep the PIN from
                                // changing while the request is pending, until onEvent answers.
                                CustomPinCreateActivity.this.mProgressBar.setVisibility(View.VISIBLE);
                                CustomPinCreateActivity.this.mCustomPinEditView.setEnabled(false);
                                CustomPinCreateActivity.this.vanityPinService.setVanityPin(pin);
                            }
                        };

                dialog.setCancelable(false);
                dialog.showDialog(this);
            }
        }
    }
}
