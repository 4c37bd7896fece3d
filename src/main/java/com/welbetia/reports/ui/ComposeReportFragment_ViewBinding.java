/*
 * Connects ComposeReportFragment's four view fields to views found by id under a given root; Utils
 * fails if any view is missing or of the wrong type. unbind clears the fields again.
 */
package com.welbetia.reports.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;

public class ComposeReportFragment_ViewBinding<T extends ComposeReportFragment> implements Unbinder {
  protected T target;

  public ComposeReportFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.button_toolbar, "field 'toolbar'", ButtonToolbar.class);
    target.mReportProblemItems = Utils.findRequiredViewAsType(source, R.id.sp_report_problem_category, "field 'mReportProblemItems'", Spinner.class);
    target.mReportProblemText = Utils.findRequiredViewAsType(source, R.id.et_report_problem_text, "field 'mReportProblemText'", EditText.class);
    target.mScreenshot = Utils.findRequiredViewAsType(source, R.id.report_problem_screenshot, "field 'mScreenshot'", ImageView.class);
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // Calling unbind a second time throws, because target is nulled at the end of the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.toolbar = null;
    target.mReportProblemItems = null;
    target.mReportProblemText = null;
    target.mScreenshot = null;

    this.target = null;
  }
}
