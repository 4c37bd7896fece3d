/*
 * Each setup activity gets the shared setup manager in onCreate. It turns the manager's active
 * screen into an explicit intent, then either starts that activity for a result under request code
 * 0 or replaces itself with it and passes on its own reply target. A child's 100 or 202 result
 * makes this activity finish with the same code, so a cancel or a success unwinds the whole chain
 * of nested setup activities. Contacts permission answers are stored in preferences, and a first
 * refusal asks once more before onPermissionsChecked runs.
 */
package com.welbetia.setup;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.contacts2.ContactMatches;
import com.google.common.base.Optional;

/**
 * Base class for all views that participate in the Setup flow.
 */
public class SetupBaseActivity extends BaliWatchedActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Assigned in onCreate; calling getCurrentState or either launch method before that
     * dereferences null.
     */
    private SetupManager stateManager;

    private SetupState getCurrentState() {
            // The active screen is read on every call, so a launch follows the state as it is at
            // call time.
            return stateManager.getActiveScreen().screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stateManager = Alaska.getInstance().getSetupManager();

        // Injection runs after stateManager is set, so injected code that runs later can rely on
        // it.
        getComponent3().inject(this);
    }


    /**
     * Creates an intent to launch the activity of the given state.
     * The result is absent if the state has no activity.
     */
    public static Optional<Intent> buildLaunchIntent(Context context, SetupState state) {
       Optional<Intent> nextIntent = Optional.absent();
        // An empty class name, which only STATE_MAIN_UI has, gives an absent result; a null name
        // would throw here.
        if (!state.activityClassName.isEmpty()) {
            Intent intent = new Intent();
            // The class name is taken as given, so SetupState must hold fully qualified names.
            intent.setComponent(new ComponentName(context, state.activityClassName));
            nextIntent = Optional.of(intent);
        }
        return nextIntent;
    }

    /**
     * Starts the activity of the current setup state and waits for its result.
     *
     * Calls finishWithSuccess if there is no next activity.
     */
    protected final void startNextActivity() {
        SetupState currentState = getCurrentState();
        Optional<Intent> intent = buildLaunchIntent(this, currentState);

        if (intent.isPresent()) {
            AppLogger.logLifecycle("Launching nested activity " + currentState.activityClassName, getClass());
            // Request code 0 is the only code onActivityResult acts on.
            startActivityForResult(intent.get(), 0);

            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        } else {
            // With no screen to show, the flow counts as done and returns 202 up the chain.
            finishWithSuccess();
        }
    }

    /**
     * Replaces this activity with the activity of the current setup state, forwarding the result.
     *
     * Calls finishWithSuccess if there is no next activity.
     */
    protected final void replaceWithNextActivity() {
        SetupState currentState = getCurrentState();
        Optional<Intent> intent = buildLaunchIntent(this, currentState);

        if (intent.isPresent()) {
            Intent i = intent.get();
            // setFlags replaces any existing flags, and FORWARD_RESULT hands this activity's reply
            // target to the new activity, so its result goes to this activity's caller.
            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            AppLogger.logLifecycle("Replacing activity with " + currentState.activityClassName, getClass());
            startActivity(i);
            // finish comes after startActivity so the reply target is handed over before this
            // activity goes away.
            finish();
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        } else {
            finishWithSuccess();
        }
    }

    /**
     * Finishes this activity and returns the cancel result (100) to the parent activity.
     */
    protected final void finishWithCancel() {
        AppLogger.logLifecycle("Exiting activity", getClass());

        // setResult must come before finish for the code to reach the parent.
        setResult(100);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Finishes this activity and returns the success result (202) to the parent activity.
     */
    protected final void finishWithSuccess() {
        AppLogger.logLifecycle("Returning success from activity", getClass());

        setResult(202);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logLifecycle("onActivityResult", getClass());

        // A child result of 202 makes this activity return 202, and its parent does the same in
        // turn; other result codes, such as the platform's cancel code 0 from pressing back, leave
        // this activity open.
        if (requestCode == 0) {
            if (resultCode == 100) {
                finishWithCancel();
            } else if (resultCode == 202) {
                finishWithSuccess();
            }
        }
    }
    /**
     * Empty hook for subclasses; it runs after request 15 is granted or request 16 is answered
     * either way, and not after the repeated request or an unknown code.
     */
    protected void onPermissionsChecked() {}

    /**
     * Stores the outcome of the contacts permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        // When both arrays are empty, nothing is stored and the hook is not called; if only one is
        // empty, the code goes on and acknowledged is false.
        if (permissions.length == 0 && grantResults.length == 0){
            AppLogger.logWarning("empty permissions and/or grantResults");
            return;
        }
        SharedPreferences.Editor prefEdit;
        // Only the first result counts, and an empty grantResults counts as a refusal.
        boolean acknowledged = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch(requestCode){
            case 15:
                if (acknowledged) {
                     prefEdit = Alaska.getPreferences().edit();
                    prefEdit.putBoolean("has_shown_contact_upload", true);
                    prefEdit.putBoolean("icerberg_upload_allowed", true);
                    prefEdit.apply();
                    // The return value is not used.
                    ContactMatches.hasPendingContacts(Alaska.getMainModel());
                }else{
                    // asks again, answered under request code 16
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 16);

                    // Returns so that onPermissionsChecked waits for the answer to request 16.
                    return;
                }
                break;
            case 16:
                if (acknowledged) {
                    prefEdit = Alaska.getPreferences().edit();
                    prefEdit.putBoolean("has_shown_contact_upload", true);
                    prefEdit.putBoolean("icerberg_upload_allowed", true);
                    prefEdit.apply();
                    ContactMatches.hasPendingContacts(Alaska.getMainModel());
                } else {
                    // A second refusal turns upload off and marks the contact upload and both add
                    // and invite prompts as shown.
                    prefEdit= Alaska.getPreferences().edit();
                    prefEdit.putBoolean("has_shown_contact_upload",true);
                    prefEdit.putBoolean("icerberg_upload_allowed",false);
                    prefEdit.putBoolean("has_shown_pyk_add",true);
                    prefEdit.putBoolean("has_shown_pyk_invite",true);
                    prefEdit.apply();
                }
                break;
            default:
                // Unknown request codes return without calling onPermissionsChecked.
                return;
        }
        onPermissionsChecked();
    }
}
