package com.welbetia.setup;

import android.os.Bundle;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.BbmService;
import com.zennonix.app.R;

/**
 * Setup screen for the fatal error state: the core stopped on a fatal error, and the service layer
 * does not start it again until the error is reset. Restart resets it, which starts the core, and
 * moves on to the setup screen of the state that follows.
 */
public final class FatalErrorActivity extends SetupBaseActivity {
    private ReportProblemView reportProblem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_fatal_error);
        reportProblem = (ReportProblemView) findViewById(R.id.report_problem);

        findViewById(R.id.fatal_error_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logWarning("Restart", FatalErrorActivity.class);
                // The fatal error state is only reported while the service is bound.
                BbmService.getServiceLayer(Alaska.getInstance().serviceBinder.getService()).resetFatalError();
                replaceWithNextActivity();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        reportProblem.refresh();
    }
}
