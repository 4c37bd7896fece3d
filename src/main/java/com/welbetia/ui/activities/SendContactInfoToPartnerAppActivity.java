/*
 * Serves a request from a partner app named by the "appId" extra and hands a chosen contact back
 * to it. onStart loads the partner app's record; once it is known to be registered, a contact-info
 * request is sent and a single-choice contact picker is opened. The picker's result is resolved to
 * a numeric contact id, and once the reply message has arrived, an ACTION_VIEW intent with a
 * partner uri built from the app's uri, that id, the caller's "context" extra and the message is
 * started. An unregistered or blank app id instead shows a dialog that finishes the activity when
 * cancelled.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.Loader;
import com.welbetia.async.Task;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.PartnerApp;
import com.welbetia.model.Requests;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.conversation.format.PartnerAppRequest;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;

public class SendContactInfoToPartnerAppActivity extends BaliWatchedActivity {

    private String appId;
    private String context;
    /**
     * Recreated in each onStart and disposed in onStop.
     */
    private Loader<PartnerApp> partnerInfo;
    private Loader<Long> contactId;
    /**
     * Starts as an empty string; the send task treats empty as "no reply yet".
     */
    private ObservableValue<String> message = new ObservableValue<String>("");
    /**
     * onStart runs again when the picker returns, and this flag keeps the new task from checking
     * the partner or launching the picker a second time.
     */
    private boolean pickerLaunched;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // A missing intent or missing appId extra finishes the activity at once.
        if (UiUtils.checkFailed(this, i != null && i.getStringExtra("appId") != null, "")) {
            finish();
            return;
        } else {
            // save appId & context...
            appId = i.getStringExtra("appId");
            // A blank appId, e.g. "  ", shows the invalid-request dialog, and context is left
            // unread.
            if (appId != null && TextUtils.isEmpty(appId.trim())) {
                showInvalidRequestDialog();
                return;
            }
            context = i.getStringExtra("context");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // request info about the partner app so we can determine whether it exists or not
        final PartnerAppRequest request = new PartnerAppRequest(appId);
        partnerInfo = new Loader((byte) 0) {
            @Override
            protected final Object compute() throws TaskException {
                return request.get();
            }
        };

        TaskRunner.run(new Task() {
            @Override
            public final boolean run() throws TaskException {
                // Reports done without work when the picker was already opened in an earlier
                // onStart.
                if (pickerLaunched) {
                    return true;
                }
                PartnerApp pa = partnerInfo.get();
                // MAYBE means no answer has come back yet, NO means the app is not registered; any
                // other value continues to the send.
                if (pa.registered == TriState.MAYBE) {
                    return false; // we didn't get a reply yet
                }

                if (pa.registered == TriState.NO) {
                    showInvalidRequestDialog();
                    return true;
                }

                // all good, proceed with a send
                Alaska.getMainNativeModel().addListener(AlertUtils.createValueListener(message));

                Alaska.getMainModel().send(Requests.AppRequestFactory.contactInfoRequest(appId));

                // finally launch the contacts picker...
                Intent launchIntent = new Intent(SendContactInfoToPartnerAppActivity.this, SelectContactActivity.class);
                launchIntent.putExtra("com.welbetia.onlyone", true);
                launchIntent.putExtra("com.welbetia.showifbusy", true);
                // Set before startActivityForResult so the flag is already true when onStart runs
                // again on return.
                pickerLaunched = true;
                startActivityForResult(launchIntent, 1);
                return true;
            }
        });
    }

    @Override
    public void onStop() {
        if (partnerInfo != null) {
            // Null when onStop follows an onCreate that returned early, because onStart has not
            // yet created the loader in that case.
            partnerInfo.dispose();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        AppLogger.logDebug("TPA: onActivityResult: " + resultCode + " req: " + requestCode + " data: " + data);

        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logLifecycle("onActivityResult", SendContactInfoToPartnerAppActivity.class);
        // Any result other than RESULT_OK, including a cancelled picker, ends the flow without
        // contacting the partner app.
        if (resultCode != Activity.RESULT_OK) {
            finish();
            return;
        }

        switch (requestCode) {
            case 1:
                final ArrayList<String> contactUris = data.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
                final ArrayList<String> contactPins = data.getStringArrayListExtra("com.welbetia.selectedcontactspins");

                // we need to resolve the contact to a valid BBM id first...
                contactId = new Loader((byte) 0) {
                    @Override
                    protected final Object compute() throws TaskException {
                        // A uri is preferred over a pin, and only the first entry of either list
                        // is used; e.g. uris [a, b] resolve a's userId, and no uris or pins
                        // resolve to 0.
                        if (contactUris != null && contactUris.size() > 0) {
                            String firstUri = contactUris.get(0);
                            return Alaska.getMainModel().getContact(firstUri).userId;
                        }
                        if (contactPins != null && contactPins.size() > 0) {
                            return Long.valueOf(MessageFormatter.findPykContactByPin(contactPins.get(0)).id);
                        }
                        return Long.valueOf(0L);
                    }
                };

                TaskRunner.run(new Task() {
                    @Override
                    public final boolean run() throws TaskException {
                        long id = contactId.get();
                        PartnerApp pa = partnerInfo.get();
                        String msg = message.get();
                        // Returns false while the reply message is still empty, as the MAYBE
                        // branch does while the partner answer is pending; the partner app is not
                        // opened until a message is present.
                        if (TextUtils.isEmpty(msg)) {
                            return false;
                        }

                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The contact id is passed as its decimal string; context is whatever the
                        // caller sent, possibly null.
                        String uri = AlertUtils.buildPartnerAppUri(pa.uri, String.valueOf(id), context, msg);
                        intent.setData(Uri.parse(uri));
                        AppLogger.logDebug("Invoke TPA Uri: " + uri + " in " + SendContactInfoToPartnerAppActivity.class.getName());

                        // If no app handles the uri, the failure is logged and the activity still
                        // finishes below.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AppLogger.logInfo("Invoke TPA failed in " + SendContactInfoToPartnerAppActivity.class.getName());
                            AppLogger.logError(e);
                        }
                        finish();
                        return true;
                    }
                });
                break;
        }
    }

    /**
     * The dialog's only exit shown here is cancel, which finishes the activity.
     */
    private void showInvalidRequestDialog() {
        AlertUtils.showDialog(this, getString(R.string.partner_app_invalid_request_dialog),
                getString(R.string.partner_app_not_registered_dialog_title),
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        finish();
                    }
                });
    }
}
