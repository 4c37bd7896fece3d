/*
 * Shows a problem report screen: a list whose first row opens ComposeReportActivity and, on debug
 * or internal builds, a button that builds a log report archive. That button sets reportRequested
 * and moves to the progress step, where navigateToStep starts a ReportTask; the task reads
 * connection state on the main thread, builds the report in the background with LogCollector, then
 * copies the archive to external storage and finishes the activity. currentStep outlives a pause:
 * onPause cancels a running task, and onResume starts a new one while the progress step is still
 * current. After creation an in-app upgrade dialog may be shown when identity, setup state and a
 * global flag allow it.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.ap.Platform;
import com.zennonix.app.Alaska;
import com.zennonix.app.BuildSettings;
import com.zennonix.app.BuildType;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.nativeservice.AccountState.ConnectionState;
import com.welbetia.nativeservice.AccountState.IdentityState;
import com.welbetia.reports.ui.ComposeReportActivity;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.FileUtils;
import com.welbetia.util.LogCollector;
import com.welbetia.util.NetworkUtils;
import com.welbetia.util.UiUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportProblemActivity extends BaliWatchedActivity {

    /**
     * Built once per instance, as Android-<manufacturer>-<model>-<release>, and sent as the Device
     * field of the report.
     */
    private final String deviceInfo = String.format("Android-%s-%s-%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);

    @BindView(R.id.choose_to_report_list)
    ListView mChooseToReport;
    @BindView(R.id.step_progress)
    View mStepProgressView;
    @BindView(R.id.step_main)
    View mStepMainView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.status)
    TextView mReportStatusTextView;

    /**
     * Tracks the current view.
     */
    private int currentStep = ReportStep.STEP_MAIN;
    /**
     * Present only while a report is being built: absent before the first build and again after
     * onPause cancels it.
     */
    private Optional<ReportTask> reportTask = Optional.absent();

    /**
     * Identifies which steps the user can navigate through.
     */
    static final class ReportStep {
        public static final int STEP_MAIN = 1;
        public static final int STEP_ERROR = 2;
        public static final int STEP_PROGRESS = 3;
        public static final int STEP_DONE = 4;

        /**
         * values() hands out a clone, so callers cannot change this shared array.
         */
        private static final int[] VALUES = new int[] { STEP_MAIN, STEP_ERROR, STEP_PROGRESS, STEP_DONE };
        public static int[] values() {
            return VALUES.clone();
        }

        protected ReportStep() { }
    }

    public ReportProblemActivity() {
        // Both plugins are added in the constructor, before any lifecycle callback runs.
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem);
        ButterKnife.bind(this);
        getComponent3().inject(this);

        setToolbarTitle(mToolbar, getString(R.string.title_report_in_problem_reoport));

        // Titles come from the adapter's own array and subtitles from this one, matched by
        // position.
        final ReportAdapter adapter = new ReportAdapter(getApplicationContext(), getResources().getStringArray(R.array.choose_to_report_subtitle));
        mChooseToReport.setAdapter(adapter);
        mChooseToReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                // Only the first row does anything; clicks on other rows are ignored.
                if (position == 0) {
                    final Intent intent = new Intent(ReportProblemActivity.this, ComposeReportActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Only debug or internal builds show and wire the generate button.
        if (BuildSettings.buildType == BuildType.DEBUG || Alaska.isInternalVersion()) {
            final TextView generateButton = (TextView) findViewById(R.id.problem_report_generate);
            generateButton.setVisibility(View.VISIBLE);
            generateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    // Hiding the button keeps a second tap from starting another report while one
                    // is being built.
                    generateButton.setVisibility(View.GONE);
                    reportRequested = true;
                    navigateToStep(ReportStep.STEP_PROGRESS);
                }
            });
        }
    }

    /**
     * Extends BaseAdapter to display list.
     */
    public final class ReportAdapter extends BaseAdapter {
        final class RowViewHolder {
            TextView titleView;
            TextView subtitleView;
        }

        private final LayoutInflater inflater;
        private final String[] titles;
        private final String[] englishTitles;
        private final String[] subtitles;

        /**
         * Creates a new ReportAdapter.
         * @param context The current context.
         * @param subtitles The values to use for subtitles in the list.
         */
        public ReportAdapter(final Context context, final String[] subtitles) {
            inflater = LayoutInflater.from(context);
            // Titles in the current locale, used for display and for getItem.
            titles = context.getResources().getStringArray(R.array.choose_to_report_title);
            Locale english = new Locale("en");
            // The activity's resources are switched to English just long enough to read the same
            // array, then the saved locale is put back; without the restore the screen would keep
            // resolving strings in English.
            Resources resources = getResources();
            Configuration conf = resources.getConfiguration();
            Locale savedLocale = conf.locale;
            conf.locale = english;
            resources.updateConfiguration(conf, null);

            // retrieve resources from desired locale
            String[] localized = resources.getStringArray(R.array.choose_to_report_title);

            // restore original locale
            conf.locale = savedLocale;
            resources.updateConfiguration(conf, null);
            englishTitles = localized;
            this.subtitles = subtitles;
        }

        @Override
        public final Object getItem(final int position) {
            return titles[position];
        }

        @Override
        public final int getCount() {
            return titles.length;
        }

        @Override
        public final long getItemId(final int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            RowViewHolder holder;
            // A recycled row reuses the holder stored in its tag instead of looking its two views
            // up again.
            if (convertView == null) {
                holder = new RowViewHolder();
                convertView = inflater.inflate(R.layout.list_item_report_problem, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.report_problem_title);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.report_problem_subtitle);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }
            holder.titleView.setText(titles[position]);
            // With no subtitles the title gets bottom padding equal to its top padding, for
            // example 16 and 16, so it sits centred; with subtitles the bottom padding is 0 and
            // the subtitle fills the space below. Side padding is 0 either way.
            if (subtitles == null) {
                holder.subtitleView.setVisibility(View.GONE);
                holder.titleView.setPadding(0, holder.titleView.getPaddingTop(), 0, holder.titleView.getPaddingTop());
            } else {
                holder.titleView.setPadding(0, holder.titleView.getPaddingTop(), 0, 0);
                holder.subtitleView.setVisibility(View.VISIBLE);
                // subtitles needs at least as many entries as titles, since positions run up to
                // titles.length.
                holder.subtitleView.setText(subtitles[position]);
            }
            return convertView;
        }
    }

    /**
     * Set only by the generate button; a finished report is copied and the activity closed only
     * when this is true.
     */
    private boolean reportRequested;

    @Override
    public final void onPause() {
        // A cancelled AsyncTask skips onPostExecute, so a report left unfinished at pause is never
        // copied and does not finish the activity. onResume starts a new task for it.
        if (reportTask.isPresent()) {
            reportTask.get().cancel(true);
            reportTask = Optional.absent();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restarts a build that onPause cancelled, since the progress step is still current.
        if (currentStep == ReportStep.STEP_PROGRESS && !reportTask.isPresent()) {
            navigateToStep(ReportStep.STEP_PROGRESS);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Dismissing here, before the reference is dropped, keeps the dialog window from outliving
        // the activity.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
    }

    /**
     * Move the indicated step to the front of the view
     * @param step the step.
     */
    private void navigateToStep(final int step) {
        // The keyboard is hidden on every step change, including the one that finishes.
        UiUtils.hideKeyboard(this, true);
        // STEP_DONE closes the activity without touching the views or currentStep.
        if (step == ReportStep.STEP_DONE) {
            finish();
        } else {
            // Only the main and progress views are toggled, so STEP_ERROR hides both.
            mStepMainView.setVisibility(step == ReportStep.STEP_MAIN ? View.VISIBLE : View.GONE);
            mStepProgressView.setVisibility(step == ReportStep.STEP_PROGRESS ? View.VISIBLE : View.GONE);

            switch (step) {
            case ReportStep.STEP_PROGRESS:
                mReportStatusTextView.setText(R.string.report_problem_activity_generating_report);
                // Each visit to the progress step creates a new task, because an AsyncTask can be
                // executed only once.
                reportTask = Optional.of(new ReportTask());
                reportTask.get().execute();
                break;
            case ReportStep.STEP_DONE:
                finish();
                break;
            }

            currentStep = step;
        }
    }

    /**
     * Generates the problem report archive in the background.
     */
    private final class ReportTask extends AsyncTask<String, Void, File> {
        /**
         * Captured in onPreExecute on the main thread and read later by buildReport in the
         * background.
         */
        private ConnectionState platformStatus;

        @Override
        protected final void onPreExecute() {
            platformStatus = Alaska.getDeviceState();
        }

        @Override
        protected final File doInBackground(final String... extraText) {
            // execute() is called with no arguments, so extraText is empty here.
            return buildReport(extraText);
        }

        @Override
        protected final void onPostExecute(final File reportFile) {
            // A null file logs an error and moves the activity to the error step.
            if (reportFile == null) {
                UiLogger.logError("No logfile generated.");
                navigateToStep(ReportStep.STEP_ERROR);
            } else if (reportRequested) {
                if (BuildSettings.buildType == BuildType.DEBUG || Alaska.isInternalVersion()) {
                    // Save report to SD card
                    final File dest = new File(Environment.getExternalStorageDirectory(), "BbmProblemReport.zip");
                    if (reportFile.exists()) {
                        try {
                            FileUtils.copyFile(reportFile, dest);
                        } catch (Exception e) {
                        }
                    }
                }

                navigateToStep(ReportStep.STEP_DONE);
            }
        }

        /**
         * Generate a log report.
         * @param extraText any additional text the user entered in the report
         * activity.
         * @return The generated report file.
         */
        private File buildReport(final String... extraText) {
            String text;
            // Exactly one argument is taken as the description; none or several give an empty
            // string, which is what the no-argument execute() call produces.
            if (extraText.length != 1) {
                text = "";
            } else {
                text = extraText[0];
            }

            JSONObject desc = new JSONObject();
            try {
                desc.put("Problem_Description", text);
                desc.put("Platform_Status", Platform.connectionStatusToString(platformStatus.status));
                desc.put("Platform_Reason", platformStatus.reason);

                // Expected as mcc:mnc; for example "310:260" gives MCC 310 and MNC 260, "310:"
                // gives MCC 310 and MNC NA because split drops trailing empty strings, and ""
                // gives NA for both.
                String[] netInfo = NetworkUtils.getMccMnc(getApplicationContext()).split(":");
                desc.put("MCC", netInfo.length > 0 && !TextUtils.isEmpty(netInfo[0]) ? netInfo[0] : "NA");
                desc.put("MNC", netInfo.length > 1 && !TextUtils.isEmpty(netInfo[1]) ? netInfo[1] : "NA");
                desc.put("Device", deviceInfo);
            } catch (JSONException e) {
                // A JSON error is logged and the report is still built with the fields added
                // before it.
                UiLogger.logError(e);
            }

            // The user text goes both into Problem_Description and as a separate argument to
            // createReport.
            return LogCollector.createReport(ReportProblemActivity.this, text, desc, null);
        }
    }

    private android.support.v7.app.AlertDialog upgradeDialog;
    private boolean upgradeChecked;
    /**
     * Sets upgradeChecked even when no dialog exists, so a later onPostCreate on this instance
     * will not show the dialog.
     */
    protected final void onUpgradeDismissed() {
        upgradeChecked = true;
        if (upgradeDialog != null) {
            // Only a dialog that was actually created stores the current time under
            // inapp_upgrade_notification_last_show_timestamp.
            Alaska.getPreferences().edit().putLong("inapp_upgrade_notification_last_show_timestamp", System.currentTimeMillis()).apply();
            if (upgradeDialog.isShowing()) {
                upgradeDialog.dismiss();
            }
            upgradeDialog = null;
        }
    }

    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!upgradeChecked) {
            // optString yields an empty string when state is missing, so the equals check below
            // never sees null.
            String setupState = Alaska.getMainModel().getGlobal("setupState").getJson().optString("state");
            final IdentityState currentId = Alaska.getIdentityState();
            // All three must hold: an available identity, a setup state of Success and
            // showNotification set in the upgradeNotification global.
            if (currentId.isAvailable() && setupState.equals("Success") && Alaska.getMainModel().getGlobal("upgradeNotification").getJson().optBoolean("showNotification")) {
                // The button click here and the cancel listener below both lead to
                // onUpgradeDismissed, so either way out of the dialog records it.
                upgradeDialog = InAppUpgradeActivity.createUpgradeDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        onUpgradeDismissed();
                    }
                });
                upgradeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        onUpgradeDismissed();
                    }
                });
                upgradeDialog.show();
            }
        }
    }
}
