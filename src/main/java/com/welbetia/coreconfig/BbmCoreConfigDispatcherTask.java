/*
 * Writes a JSON config to a new temporary file through the file writer, then passes that file's
 * absolute path to the data store and sends three requests that share one random request id. The
 * store is held only weakly, so if it has been collected by the time the task runs, nothing is
 * written. Each failed step logs and stops the run, and the task itself deletes the file only when
 * the path is empty. The writer's file field is shared state: run clears it, createFile sets it,
 * and run reads the path back from it afterwards.
 */
package com.welbetia.coreconfig;

import android.text.TextUtils;

import com.zennonix.app.AppLogger;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.DataStore;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONObject;

public final class BbmCoreConfigDispatcherTask implements Runnable {
    private final JSONObject config;
    /**
     * Held weakly, so a queued task does not keep the store reachable; run checks the result for
     * null before any use.
     */
    private final WeakReference<DataStore> modelRef;
    private final BbmCoreConfigFileWriter fileWriter;

    public BbmCoreConfigDispatcherTask(final DataStore model,
                                       final JSONObject config,
                                       final BbmCoreConfigFileWriter fileWriter) {
        modelRef = new WeakReference<DataStore>(model);
        this.config = config;
        this.fileWriter = fileWriter;
    }

    @Override
    public final void run() {
        AppLogger.logInfo("BbmCoreConfigDispatcherTask-Attempt to inform bbmcore of remote configs");
        final DataStore model = modelRef.get();
        final JSONObject config = BbmCoreConfigDispatcherTask.this.config;

        if (model != null) {
            final BbmCoreConfigFileWriter fileWriter = BbmCoreConfigDispatcherTask.this.fileWriter;
            AppLogger.logError("BbmCoreConfigFileWriter-clear mBbmCoreConfigFile");
            // Cleared first because createFile leaves the field untouched when the parent
            // directory cannot be made, so a file from an earlier run could otherwise be written
            // and sent again.
            fileWriter.file = null;
            final boolean fileExists = fileWriter.createFile();
            if (fileExists) {
                // An empty JSONObject still gives the non-empty string "{}", so the emptiness
                // check below does not reject an empty config.
                final String bbmCoreConfig = config.toString();
                final boolean hasValidBbmCoreConfig = !TextUtils.isEmpty(bbmCoreConfig);
                if (hasValidBbmCoreConfig) {
                    // On a write exception writeToFile has already deleted the file itself, so
                    // nothing is cleaned up here when this returns false.
                    final boolean wrote = fileWriter.writeToFile(bbmCoreConfig);
                    if (wrote) {
                        final File createdFile = fileWriter.file;
                        if (createdFile != null) {
                            final String path = createdFile.getAbsolutePath();
                            if (!TextUtils.isEmpty(path)) {
                                AppLogger.logInfo("BbmCoreConfigDispatcherTask-Sending remote config to bbmcore");
                                model.send(new ChannelConstants.ChannelKind.SetConfigPathMessage(path));
                                final DataStore modelAgain = modelRef.get();
                                if (modelAgain != null) {
                                    // A single random UUID, such as 3f2b...-...-..., is created
                                    // per dispatch and passed to all three requests below.
                                    final String requestId = UUID.randomUUID().toString();
                                    modelAgain.requestConfigUpdate(requestId);
                                    modelAgain.requestConfigRefresh(requestId);
                                    modelAgain.requestConfigSync(requestId);
                                }
                            } else {
                                AppLogger.logWarning("BbmCoreConfigDispatcherTask-path is null");
                                fileWriter.deleteConfigFile();
                            }
                        } else {
                            AppLogger.logError("BbmCoreConfigDispatcherTask-mFileWriter.getCreatedFile() returns null");
                        }
                    }
                } else {
                    // There is no config for bbmcore, hence return early.
                    AppLogger.logError("BbmCoreConfigDispatcherTask-Remote config obtained from the given JSONObject is invalid");
                }
            } else {
                // Exiting, since we need the file writer and the file reference before we can gain any value from the remote config fetched.
                AppLogger.logError("BbmCoreConfigDispatcherTask-Could not obtain a file instance for writing the latest bbm core remote config to storage");
                // Besides the log line, the failure is also recorded with Crashlytics as a
                // non-fatal exception.
                Crashlytics.logException(new IOException("BbmCoreConfigDispatcherTask-Could not obtain a file instance for writing the latest bbm core remote config to storage"));
            }
        } else {
            AppLogger.logError("BbmCoreConfigDispatcherTask-mBbmdsModel is null");
        }
    }
}
