/*
 * Binds the report-problem screen's views to the fields of a ReportProblemActivity and later
 * releases them. The constructor looks up five required views by resource id inside source and
 * assigns them to the target. unbind sets those same fields back to null, so the activity no
 * longer holds them.
 */
package com.welbetia.ui.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public final class ReportProblemActivity_ViewBinding implements Unbinder {
    private ReportProblemActivity target;

    public ReportProblemActivity_ViewBinding(ReportProblemActivity target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.main_toolbar, "field 'mToolbar'", Toolbar.class);
        target.mStepMainView = Utils.findRequiredView(source, R.id.activity_report_problem_step_main_view, "field 'mStepMainView'");
        target.mChooseToReport = Utils.findRequiredViewAsType(source, R.id.choose_to_report_title, "field 'mChooseToReport'", ListView.class);
        target.mStepProgressView = Utils.findRequiredView(source, R.id.activity_report_problem_step_progress_bar_view, "field 'mStepProgressView'");
        target.mReportStatusTextView = Utils.findRequiredViewAsType(source, R.id.report_status, "field 'mReportStatusTextView'", TextView.class);
    }

    @Override
    public final void unbind() {
        // The field is read into a local and nulled before the views are cleared, so a second
        // unbind call finds null and throws instead of clearing twice.
        ReportProblemActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mToolbar = null;
        target.mStepMainView = null;
        target.mChooseToReport = null;
        target.mStepProgressView = null;
        target.mReportStatusTextView = null;
    }
}
