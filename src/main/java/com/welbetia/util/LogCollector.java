package com.welbetia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.zennonix.app.AppLogger;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Gathers what a problem report sends: the user's text, the description, the app's log files and a
 * screenshot, zipped into one file.
 */
public final class LogCollector {

    private static final String TAG = "LogCollector";

    private LogCollector() {
    }

    /** The app's package, version name and version code ("com.example 1.2 (12)"). */
    public static String getAppInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return context.getPackageName() + " " + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return context.getPackageName();
        }
    }

    /** A writer that writes through to writer (dumps go to it as to the log). */
    public static PrintWriter wrap(Context context, Writer writer) {
        return writer instanceof PrintWriter ? (PrintWriter) writer : new PrintWriter(writer, true);
    }

    /**
     * The report zipped in the app's cache: report.txt (the text and the description), the log
     * files and the screenshot (when given); null when it can't be written.
     */
    public static File createReport(Context context, String text, JSONObject description, Uri screenshot) {
        File report = new File(context.getCacheDir(), "report.zip");
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(report));
            zip.putNextEntry(new ZipEntry("report.txt"));
            String body = getAppInfo(context) + "\n\n" + (text == null ? "" : text) + "\n\n"
                    + (description == null ? "{}" : description.toString(2));
            zip.write(body.getBytes("UTF-8"));
            zip.closeEntry();
            String logDirectory = AppLogger.getLogDirectory();
            File[] logs = logDirectory == null ? null : new File(logDirectory).listFiles();
            if (logs != null) {
                for (File log : logs) {
                    if (log.isFile()) {
                        addFile(zip, log, "logs/" + log.getName());
                    }
                }
            }
            if (screenshot != null) {
                InputStream in = context.getContentResolver().openInputStream(screenshot);
                if (in != null) {
                    try {
                        zip.putNextEntry(new ZipEntry("screenshot.png"));
                        StreamUtils.copy(in, zip);
                    } finally {
                        StreamUtils.closeQuietly(in);
                    }
                    zip.closeEntry();
                }
            }
            zip.close();
            return report;
        } catch (IOException | org.json.JSONException | SecurityException e) {
            Log.w(TAG, "Could not write the report", e);
            return null;
        } finally {
            StreamUtils.closeQuietly(zip);
        }
    }

    private static void addFile(ZipOutputStream zip, File file, String name) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            zip.putNextEntry(new ZipEntry(name));
            StreamUtils.copy(in, zip);
            zip.closeEntry();
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }
}
