/*
 * Screen shown while setup reports an error. onResume starts a timer and two background tasks. The
 * first task either moves on to the next activity when setup is no longer in the error state, or
 * maps the current setup error to a title and a description and counts each new error on the event
 * tracker. The second task refreshes the model when credentials are verified but setup has not
 * been requested. The Retry button only resets user properties and refreshes the model, leaving
 * navigation to the tasks. onPause stops the tasks and then the timer.
 */
package com.welbetia.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.zennonix.app.SetupErrorType;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.model.DataStore;
import com.welbetia.network.ConfigEntries;
import com.welbetia.util.UiUtils;

public final class SetupErrorActivity extends SetupBaseActivity {
    private TextView errorTitle;

    private TextView errorDescription;

    /**
     * Starts as null, so the first error seen is always counted. After that it holds the last
     * error that was counted.
     */
    private SetupErrorType lastErrorType;
    private ReportProblemView reportProblem;

    private BackgroundTask errorStateTask = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            final Alaska alaska = Alaska.getInstance();
            Alaska.getMainNativeModel();
            DataStore dataStore = Alaska.getMainModel();
            // Show the correct page based on the current setup error
            if (alaska.getSetupManager().screenStateValue.get().screen != SetupState.STATE_ERROR) {
                // Not in the error state, continue with the setup process
                replaceWithNextActivity();
            } else {
                // Default texts. Cases that set no description leave it empty.
                String title = getString(R.string.a_problem_has_occurred_in_bbm);
                String description = "";

                // Get the correct error information
                SetupErrorType errcode = (Alaska.getInstance().isServiceUnavailable() ? com.google.common.base.Optional.of(SetupErrorType.TemporaryServerError) : dataStore.getSetupError()).or(SetupErrorType.UnknownError);
                switch (errcode) {
                    case NoBlackBerryData:
                        title = getString(R.string.no_blackberry_data);
                        description = getString(R.string.bbm_is_unable_to_connect_to_the_server);
                        break;
                    // Temporary and permanent server errors share the same title and description.
                    case TemporaryServerError:
                    case PermanentServerError:
                        title = getString(R.string.temporary_server_error);
                        description = getString(R.string.a_temporary_server_error_has_occurred);
                        break;
                    // These two cases keep the default title and set no description.
                    case InvalidSetupState:
                        title = getString(R.string.a_problem_has_occurred_in_bbm);
                        break;
                    case RestartRequired:
                        title = getString(R.string.a_problem_has_occurred_in_bbm);
                        break;
                    case VerifyDeviceTime:
                        title = getString(R.string.incorrect_device_time);
                        description = getString(R.string.please_ensure_the_device_time_is_correctly_set);
                        break;
                    case AttemptingReconnect:
                        title = getString(R.string.bbm_has_lost_its_connection);
                        break;
                    case Disabled:
                        title = getString(R.string.unable_to_connect);
                        description = getString(R.string.you_need_a_data_plan_to_use_bbm);
                        break;
                    case FileNotValid:
                        title = getString(R.string.file_not_valid);
                        description = getString(R.string.backup_file_is_not_valid);
                        break;
                    case EmailNotValid:
                        title = getString(R.string.email_not_valid);
                        description = getString(R.string.there_is_no_bbm_account_associated_with_this_email_address);
                        break;
                    // errcode is never null here, because the or call above always supplies a
                    // fallback.
                    default:
                        AppLogger.logInfo("Default Error title used for error  %s", errcode.name());
                        break;
                }

                errorTitle.setText(title);
                errorDescription.setText(description);

                // Count each newly shown error for analytics
                if (lastErrorType != errcode) {
                    lastErrorType = errcode;
                    ConfigEntries tracker = Alaska.getEventTracker();
                    SetupErrorType errorType = lastErrorType;
                    // Only a change of error is counted. The same error on repeated runs adds 1
                    // once, while the sequence A, B, A adds 3.
                    tracker.setupErrorCount++;
                    tracker.lastSetupError = errorType;
                }
            }

        }
    };

    // Refresh when the credentials are verified but setup has not been requested yet
    private BackgroundTask setupStateTask = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            // The model is refreshed only when both values match, ignoring case: credentials
            // Verified and setup NotRequested.
            String setupState = Alaska.getMainModel().getGlobal("setupState").getJson().optString("state");
            String credentialsState = Alaska.getMainModel().getGlobal("bbidState").getJson().optString("credentials");
            if (credentialsState.equalsIgnoreCase("Verified") && setupState.equalsIgnoreCase("NotRequested")) {
                Alaska.getMainModel().refresh();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean lightTheme = UiUtils.isLightTheme();

        // We need to change the style here by setting a theme
        setTheme(lightTheme ? R.style.BBMAppThemeLight : R.style.BBMAppTheme);

        // Runs after setTheme so the layout inflates with the chosen theme. Both layouts must
        // contain error, errorDescription, report_problem and button_retry, because the lookups
        // below are used without null checks.
        setContentView(lightTheme ? R.layout.activity_setup2_error_bbid_web_refresh : R.layout.activity_setup2_error);

        errorTitle = (TextView) findViewById(R.id.error);
        errorDescription = (TextView) findViewById(R.id.errorDescription);
        reportProblem = (ReportProblemView) findViewById(R.id.report_problem);

        // Handle button events
        Button retry = (Button) findViewById(R.id.button_retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry does not navigate; after the refresh, errorStateTask decides whether to
                // leave this screen.
                AppLogger.logWarning("Retry", SetupErrorActivity.class);
                Alaska.getInstance().resetBbidUserProperties();
                Alaska.getMainModel().refresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer runs only while the screen is resumed. It is paired with stopTimer in onPause.
        Alaska.getEventTracker().startTimer(ConfigEntries.Metric.TimeInSetupError);
        // The tasks start after the timer, and onPause stops them in reverse order before stopping
        // the timer and calling super.
        errorStateTask.start();
        setupStateTask.start();
        // The report-problem view is refreshed on every resume, not only on creation.
        reportProblem.refresh();
    }

    @Override
    public void onPause() {
        setupStateTask.stop();
        errorStateTask.stop();
        Alaska.getEventTracker().stopTimer(ConfigEntries.Metric.TimeInSetupError);
        super.onPause();
    }
}
