/*
 * Hosts the report screen: it sets the layout and puts a ComposeReportFragment into the container
 * view, which does all the reporting work.
 */
package com.welbetia.reports.ui;

import android.os.Bundle;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;

/**
 * Activity for handling reporting of problems.
 *
 */
public class ComposeReportActivity extends BaliWatchedActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_report);
        // Adds the fragment only when the container is empty, so a recreated activity keeps the
        // fragment the system restored instead of stacking a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.container_fragment) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container_fragment, new ComposeReportFragment()).commit();
        }
    }

}
