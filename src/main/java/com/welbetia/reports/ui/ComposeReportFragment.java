/*
 * Lets the user describe a problem, pick a category, optionally attach an image, and hand the
 * result to an email app. The send button starts a SendReportTask, which snapshots the device
 * state on the UI thread and then builds a JSON description and asks LogCollector for a log file
 * in the background. Back on the UI thread it fills an ACTION_SEND_MULTIPLE intent with a subject,
 * a templated body and the attachments, and opens a chooser with request code 3. When that chooser
 * returns, onActivityResult finishes the activity. screenshotUri is shared by the picker results,
 * the image view and the task, and sendTask tracks at most one task, which cancelPendingSend stops
 * before a new send, on back, and when the view is destroyed.
 */
package com.welbetia.reports.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.ap.Platform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.util.LogCollector;
import com.welbetia.util.NetworkUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for Composing Problem Report
 *
 */
public class ComposeReportFragment extends Fragment {

    /**
     * The view fields are set by the binding in onViewCreated and nulled in onDestroyView, so they
     * are usable only between those two calls.
     */
    @BindView(R.id.et_report_problem_text)
    EditText mReportProblemText;
    @BindView(R.id.sp_report_problem_category)
    Spinner mReportProblemItems;
    @BindView(R.id.report_problem_screenshot)
    ImageView mScreenshot;
    @BindView(R.id.button_toolbar)
    ButtonToolbar toolbar;

    /**
     * Content URI of the attached image, or null when none. Picker results set it, tapping the
     * image clears it, and the background task reads it when it builds the report and the
     * attachments.
     */
    private Uri screenshotUri;
    /**
     * The send in progress, or absent when idle. It lets a new send, back, or view destruction
     * cancel the task and close its progress dialog.
     */
    private Optional<SendReportTask> sendTask = Optional.absent();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compose_report, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        toolbar.setTitle(getResources().getString(R.string.settings_activity_report_a_problem));
        toolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_DONE);
        // Back cancels any pending send first, so its progress dialog is dismissed before the
        // screen is left.
        toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                cancelPendingSend();
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Cancelling first means repeated taps on send leave only the newest task running,
                // with a single dialog on screen.
                cancelPendingSend();
                final String category = (String) mReportProblemItems.getSelectedItem();
                final SendReportTask task = new SendReportTask(getActivity());
                sendTask = Optional.of(task);
                // params[0] is the category and params[1] the text, which is the order
                // doInBackground reads them in.
                task.execute(category, mReportProblemText.getText().toString());
            }
        });
        toolbar.setPositiveButtonLabel(getString(R.string.problem_report_send));
        ((TextView) toolbar.findViewById(R.id.toolbar_done_button)).setCompoundDrawables(null, null, null, null);

        final FragmentActivity activity = getActivity();
        // Only a BaliWatchedActivity can wire toolbar navigation. The flag is true because the
        // display option was just set to BACK_DONE, and the same back listener is reused.
        if (activity instanceof BaliWatchedActivity) {
            ((BaliWatchedActivity) activity).setupToolbarNavigation(toolbar,
                    toolbar.getDisplayOption() == ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_DONE,
                    toolbar.getNegativeButtonOnClickListener());
        }

        if (activity != null) {
            // Spinner entries come from the report_problem_items string array. The adapter needs a
            // context, hence the null check on the activity.
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.item_report_category,
                    android.R.id.text1, getResources().getStringArray(R.array.report_problem_items));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mReportProblemItems.setAdapter(adapter);
        }

        // Tapping the image toggles it: with no attachment it opens the picker, whose result comes
        // back in onActivityResult, and with one it removes the attachment.
        mScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (screenshotUri == null) {
                    UiUtils.startImagePicker(ComposeReportFragment.this);
                } else {
                    screenshotUri = null;
                    mScreenshot.setImageBitmap(null);
                }
            }
        });

        mReportProblemText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Do nothing.
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Send stays enabled only while the description is non-empty.
                toolbar.setPositiveButtonEnabled(s.length() > 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Views are dropped before the cancel; cancelPendingSend touches only the task and its
        // dialog, and a cancelled AsyncTask skips onPostExecute, which would otherwise use this
        // fragment after its view is gone.
        toolbar = null;
        mReportProblemItems = null;
        mReportProblemText = null;
        mScreenshot = null;

        cancelPendingSend();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Codes 1 and 2 both yield an image URI, read with different UiUtils.getImageUri
        // overloads. A cancelled pick leaves screenshotUri unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                screenshotUri = UiUtils.getImageUri(data, null);
                showScreenshot(screenshotUri);
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                screenshotUri = UiUtils.getImageUri(data);
                showScreenshot(screenshotUri);
            }
        }

        // The e-mail chooser has returned; close the screen.
        if (requestCode == 3 && getActivity() != null) {
            // Code 3 is the email chooser started in onPostExecute. The screen closes whatever
            // result code it returns.
            getActivity().finish();
        }
    }

    /**
     * Takes the category and the text as parameters and produces the log File, or null. It must be
     * built on the UI thread because it creates the ProgressDialog from the activity.
     */
    private final class SendReportTask extends AsyncTask<String, Object, Object> {
        private final Activity activity;
        private final ProgressDialog progressDialog;
        private String category = "";
        private String problemText = "";
        /**
         * Snapshot taken in onPreExecute, so the JSON and the email body report the same
         * connection state.
         */
        private AccountState.ConnectionState connectionStatus;

        SendReportTask(final Activity activity) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.report_problem_processing_logs);
        }

        @Override
        protected void onPreExecute() {
            // Read on the UI thread before the background work starts.
            connectionStatus = Alaska.getDeviceState();
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(final String... params) {
            // A null or empty parameter keeps the "" default, so category and problemText are
            // never null later on.
            if (!TextUtils.isEmpty(params[0])) {
                category = params[0];
            }

            if (!TextUtils.isEmpty(params[1])) {
                problemText = params[1];
            }

            final JSONObject descriptionJson = buildReportJson(problemText);

            // The result, or null on failure, goes to onPostExecute. screenshotUri is read here on
            // the background thread.
            return LogCollector.createReport(activity, problemText, descriptionJson, screenshotUri);
        }

        /**
         * If any put throws, the error is logged and the object is returned with only the keys
         * added before the failure.
         */
        private JSONObject buildReportJson(final String problemText){
            final JSONObject descriptionJson = new JSONObject();
            try {
                descriptionJson.put("Problem_Description", problemText);
                descriptionJson.put("Platform_Status", Platform.connectionStatusToString(connectionStatus.status));
                descriptionJson.put("Platform_Reason", connectionStatus.reason);
                // The MCC/MNC string is split on the colon: "310:260" gives MCC 310 and MNC 260,
                // "310:" yields a single element so MNC becomes NA, and ":" yields an empty array
                // so both become NA.
                String[] mccmnc = NetworkUtils.getMccMnc(ComposeReportFragment.this.getContext().getApplicationContext()).split(":");
                descriptionJson.put("MCC", mccmnc.length > 0 && !TextUtils.isEmpty(mccmnc[0]) ? mccmnc[0] : "NA");
                descriptionJson.put("MNC", mccmnc.length > 1 && !TextUtils.isEmpty(mccmnc[1]) ? mccmnc[1] : "NA");
                // Produces a value such as Android-manufacturer-model-release from the Build
                // fields.
                descriptionJson.put("Device", String.format("Android-%s-%s-%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
            } catch (JSONException e) {
                AppLogger.logError(e);
            }

            return descriptionJson;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // doInBackground returns the value from LogCollector.createReport, which is treated as
            // a File here.
            final File logFile = (File) result;
            progressDialog.dismiss();

            // With no log file the user gets a toast and stays on the screen; no intent is sent.
            if (logFile == null) {
                AppLogger.logError("No logfile generated.");
                UiUtils.showToast((Context) getActivity(), getString(R.string.report_problem_activity_error_occurred_while_sending));
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("multipart/mixed");

                // In Android DateFormat, kk is the hour of the day from 1 to 24.
                CharSequence currentTime = DateFormat.format("yyyy-MMM-dd kk:mm:ss", new Date());
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@reports.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.report_problem_activity_email_subject_format, category, Alaska.getInstance().getVersionName(), currentTime));
                // An empty local PIN is replaced by the eight-zero value, which then selects the
                // first status branch.
                String pin = TextUtils.isEmpty(Alaska.getMainModel().getLocalPin()) ? "00000000" : Alaska.getMainModel().getLocalPin();
                String status;
                // With no PIN, the snapshot status and reason are used. With a PIN and a live
                // status of -1, the PIN and the snapshot reason are used; otherwise the PIN alone.
                // The -1 check reads the current status, not the snapshot.
                if (pin.equals("00000000"))
                    status = String.format("Platform status: %s\nPlatform reason: %s\n", Platform.connectionStatusToString(connectionStatus.status), connectionStatus.reason);
                else if (Platform.getConnectionStatus().status == -1)
                    status = String.format("PIN: %s\nPlatform reason: %s\n", pin, connectionStatus.reason);
                else
                    status = String.format("PIN: %s\n", pin);

                // Stays "??" when the activity is gone or the package lookup fails.
                String versionName = "??";
                final Activity activity = getActivity();
                if (activity != null) {
                    try {
                        versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    } catch (final PackageManager.NameNotFoundException ex) {
                        AppLogger.logError(ex);
                    }
                }

                // Placeholders, in order: version name, app info, identity id, status block
                // (already newline-terminated), manufacturer, model, release, and problem text.
                // The remaining lines are prompts for the user to fill in.
                String body = String.format("BBM version: %s %s\nBBID: %s\n%sModel: %s-%s-%s\n\nWhat happened?\n-%s\n\nWhat did you expect to happen?\n-\n\nHow often do you observe this?\n-\n\nSteps needed to get to this situation:\n1. \n2. \n"
                        , versionName
                        , LogCollector.getAppInfo(activity)
                        , Alaska.getIdentityState().bbid
                        , status
                        , Build.MANUFACTURER
                        , Build.MODEL
                        , Build.VERSION.RELEASE
                        , problemText);

                intent.putExtra(Intent.EXTRA_TEXT, body);
                attachFiles(intent, logFile);

                // The recipient is also set on the chooser intent. Request code 3 routes the
                // return to onActivityResult, which finishes the activity.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.report_problem_activity_choose_email_client))
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{"support@reports.example"}), 3);
                // Cleared only on success, so a later cancelPendingSend does not act on this
                // finished task.
                sendTask = Optional.absent();
            }
        }

        /**
         * The log file is exposed through the com.welbetia.fileprovider authority, and the
         * screenshot URI is attached as it is.
         */
        private void attachFiles(final Intent intent, final File logFile) {
            // Collect the URIs of the files to attach to the Intent.
            final ArrayList<Uri> uris = new ArrayList<>();
            uris.add(FileProvider.getUriForFile(ComposeReportFragment.this.getActivity(), "com.welbetia.fileprovider", logFile));

            if (screenshotUri != null) {
                uris.add(screenshotUri);
            }

            // Let the receiving app read the attachments.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Add the attachments as an array list of Uris.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // Setup permissions for each of the ActivityInfo in the resolvedInfoList. Each of the Uris are granted read access.
            final Activity activity = getActivity();
            if (activity != null) {
                // Grants read access for every URI to each package whose activity resolves the
                // intent, so whichever app the user picks from the chooser can open the
                // attachments.
                for (final ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    final String packageName = resolveInfo.activityInfo.packageName;
                    for (final Uri uri : uris) {
                        activity.grantUriPermission(
                                packageName,                              // package needing to access the provider
                                uri,                                      // each individual uri of the provider
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);   // read access
                    }
                }
            }
        }
    }

    /**
     * Scales the image to the view's current width and height. If loading fails, the error is
     * logged and the view keeps its old image while screenshotUri stays set.
     */
    private void showScreenshot(final Uri screenshotUri) {
        if (screenshotUri != null) {
            final Point imageSize = new Point();
            imageSize.set(mScreenshot.getWidth(), mScreenshot.getHeight());
            try {
                final Bitmap bmp = ImageUtil.loadScaledBitmap(getActivity(), screenshotUri, imageSize);
                mScreenshot.setImageBitmap(bmp);
            } catch (final IOException e) {
                AppLogger.logError(e, "Unable to display requested screenshot " + screenshotUri);
            }
        }
    }

    /**
     * Does nothing when no task is pending. cancel(true) may interrupt the background thread and
     * stops onPostExecute from running; the dialog is dismissed here because the task will not
     * reach onPostExecute to dismiss it.
     */
    private void cancelPendingSend() {
        if (sendTask.isPresent()) {
            sendTask.get().cancel(true);
            sendTask.get().progressDialog.dismiss();
            sendTask = Optional.absent();
        }
    }

}
