/*
 * Sends each message to Android's logcat and, once a directory is set, appends a timestamped copy
 * to a text file there. The public methods pass a message, optional format arguments and an
 * optional throwable to logInternal, which builds one text and hands it to both outputs. writeLine
 * owns the shared writer and running size, serializes file writes and rotates the file past
 * 500,000 counted characters. Until setLogDirectory is called, output goes to logcat only.
 */
package com.garrobex.iceberg;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * New logger
 */
public final class Logger2 {

    /**
     * The pattern ends in a space so the level text follows directly; SimpleDateFormat is not
     * thread-safe, and it is used only inside the synchronized writeLine.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ", Locale.US);

    /**
     * Configure the location of the log.
     *
     * @param dir Log directory
     */
    public static void setLogDirectory(String dir) {
        logDirectory = dir;
        // Creates the directory and any missing parents before the first file is opened in it.
        new File(dir).mkdirs();
    }

    /**
     * While null, writeLine skips the disk entirely.
     */
    private static String logDirectory = null;

    /**
     * Log error
     */
    public static void logError(Object msg, Object... args) {
        logInternal(Log.ERROR, null, msg, args);
    }

    /**
     * Log error
     */
    public static void logErrorWithThrowable(Throwable tr, Object msg, Object... args) {
        logInternal(Log.ERROR, tr, msg, args);
    }

    /**
     * Log throwable
     */
    public static void logThrowable(Throwable tr) {
        logInternal(Log.ERROR, tr, null, null);
    }

    /**
     * Log warning
     */
    public static void logWarn(Object msg, Object... args) {
        logInternal(Log.WARN, null, msg, args);
    }

    /**
     * Log info
     */
    public static void logInfo(Object msg, Object... args) {
        logInternal(Log.INFO, null, msg, args);
    }

    /**
     * Log debug
     */
    public static void logDebug(Object msg, Object... args) {
        logInternal(Log.DEBUG, null, msg, args);
    }

    /**
     * Writer on the current file; null means writeLine must open it before writing, which also
     * happens after each rotation.
     */
    static BufferedWriter writer = null;
    /**
     * Characters written to the current file as counted by writeLine, seeded from the file's
     * length on open; it decides when to rotate.
     */
    static long fileSize = 0;

    private static void logInternal(int level, Throwable tr, Object msg, Object[] objs) {
        // Log.VERBOSE is the lowest Android priority, so every standard level passes.
        if (level >= Log.VERBOSE) {
            String tag = "com.garrobex.iceberg";
            StringBuilder to_print = new StringBuilder();
            if (msg != null) {
                // With no args, msg is used as is; with args, msg must be a format String, since
                // it is cast and passed to String.format here, outside any catch.
                if (objs == null || objs.length <= 0)
                    to_print.append(msg == null ? "(null);" : msg.toString());
                else
                    to_print.append(String.format((String) msg, objs));
            }
            if (tr != null) {
                if (to_print.length() > 0)
                    to_print.append("\n");
                to_print.append(Log.getStackTraceString(tr));
            }
            Log.println(level, tag, to_print.toString());
            writeLine(level, tag, to_print.toString());
        }
    }

    private static synchronized void writeLine(int level, String tag, String msg) {

        try {
            if (logDirectory != null) {

                //max 500k files, keep last 3 files. archive=3, current=alaskaiceberg.txt
                if (fileSize > 500000) {
                    // The writer is closed first so the current file can be renamed; the size is
                    // checked before writing, so a file can end one line over the limit.
                    if (writer != null) {
                        writer.close();
                        writer = null;
                    }

                    new File(getLogFileName(3)).delete();

                    // Runs x=2 then x=1: .2 becomes .3, then the current file becomes .2, leaving
                    // at most the current file and two archives.
                    for (int x = 2; x > 0; x--) { new File(getLogFileName(x)).renameTo(new File(getLogFileName(x+1))); }
                }

                if (writer == null && logDirectory != null) {
                    String fname = getLogFileName(1);
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fname, true)));
                    // Append mode, so on the first write of a run the size starts from what an
                    // earlier run left, and after rotation from zero.
                    fileSize = new File(fname).length();
                }

                String now = dateFormat.format(new Date());
                String levelStr = null;

                switch (level) {
                    case Log.VERBOSE:
                        levelStr = "VERBOSE ";
                        break;
                    case Log.DEBUG:
                        levelStr = "DEBUG ";
                        break;
                    case Log.INFO:
                        // Padded so INFO and WARN take as many columns as DEBUG and ERROR.
                        levelStr = "INFO  ";
                        break;
                    case Log.WARN:
                        levelStr = "WARN  ";
                        break;
                    case Log.ERROR:
                        levelStr = "ERROR ";
                        break;
                    case Log.ASSERT:
                        levelStr = "ASSERT ";
                        break;
                    default:
                        levelStr = "BADPRI ";
                }

                String threadStr = " [" + Thread.currentThread().getId() + " " + Thread.currentThread().getName() + "] ";

                writer.write(now);
                writer.write(levelStr);
                writer.write(tag);
                writer.write(threadStr);
                writer.write(msg);
                writer.newLine();
                writer.flush();

                // Counts chars, not encoded bytes, with 1 for the line separator.
                fileSize += now.length() + levelStr.length() + tag.length() + threadStr.length() + msg.length() + 1;
            }
        } catch (IOException e) {
            // failures to write the log file are ignored
        }
    }

    private static String getLogFileName(int position) {

        String suffix = "";

        // Position 1 gives dir/alaskaiceberg.txt; position 2 gives dir/alaskaiceberg.2.txt.
        if (position != 1) { suffix = "." + position; }

        return logDirectory + "/alaskaiceberg" + suffix + ".txt";
    }
}
