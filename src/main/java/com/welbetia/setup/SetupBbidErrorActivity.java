package com.welbetia.setup;

import android.os.Bundle;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;

/**
 * Setup screen for the BBID error state: BBID has answered, but the core does not know the
 * account's credentials. Retry reads the BBID user properties again and asks the core for its
 * states; the screen moves on once the setup state is no longer STATE_BBID_ERROR.
 */
public final class SetupBbidErrorActivity extends SetupBaseActivity {
    private ReportProblemView reportProblem;

    /**
     * Started in onResume and stopped in onPause.
     */
    private final BackgroundTask bbidErrorStateTask = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            if (Alaska.getInstance().getSetupManager().screenStateValue.get().screen != SetupState.STATE_BBID_ERROR) {
                replaceWithNextActivity();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_bbid_error);
        reportProblem = (ReportProblemView) findViewById(R.id.report_problem);

        findViewById(R.id.setup_bbid_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logWarning("Retry", SetupBbidErrorActivity.class);
                Alaska.getInstance().resetBbidUserProperties();
                Alaska.getMainModel().refresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        bbidErrorStateTask.start();
        reportProblem.refresh();
    }

    @Override
    public void onPause() {
        bbidErrorStateTask.stop();
        super.onPause();
    }
}
