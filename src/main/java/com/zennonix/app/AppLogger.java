/*
 * Turns log calls into single lines and appends them to rotating text files in a directory set by
 * setLogDirectory. The logging methods all reach logEntry, which drops anything below info
 * priority. It builds the text from a format pattern, arguments and an optional stack trace, then
 * hands it to the synchronized writeLine. writeLine owns the shared writer, size count and date
 * formatter, and it rolls bbmui.txt through bbmui.4.txt once the current file passes 1 MiB.
 * Nothing is written until a directory is set; buildRequestSummary separately condenses a JSON
 * request into a one-line description.
 */
package com.zennonix.app;

import android.os.Process;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Static logging class. Entries of info priority and above are written, with timestamp,
 * process and thread ids, to rotating log files in the log directory.
 */
public final class AppLogger {

    /**
     * Each tag is written into every line after the priority, so the file can be filtered by
     * source; the lifecycle tag is also passed to Crashlytics.
     */
    private static final String BBM_LOG_UI = "com.rim.bbm.ui";
    private static final String BBM_LOG_JSON = "com.rim.bbm.ui.json";
    private static final String BBM_LOG_SERVICELAYER = "com.rim.bbm.ui.servicelayer";
    private static final String BBM_LOG_MEMORY = "com.rim.bbm.ui.memory";
    private static final String BBM_LOG_PERFORMANCE = "com.welbetia.performance";
    private static final String BBM_LOG_GESTURE = "com.rim.bbm.ui.gesture";
    private static final String BBM_LOG_MIXPANEL = "com.rim.bbm.ui.mixpanel";
    private static final String BBM_LOG_LIFECYCLE = "com.rim.bbm.ui.lifecycle";

    /**
     * Highest rotation index: the files are bbmui.txt, bbmui.2.txt, bbmui.3.txt and bbmui.4.txt,
     * so at most four are kept.
     */
    private static final int MaxFileCount = 4;

    /**
     * Null until setLogDirectory runs; while it is null writeLine writes nothing, so earlier
     * entries are lost rather than buffered.
     */
    private static String logDirectory;

    /**
     * mkdirs creates any missing parents and its result is ignored; a writer that is already open
     * keeps appending to its file until a rotation closes it.
     */
    public static void setLogDirectory(String directory) {
        AppLogger.logDirectory = directory;
        new File(logDirectory).mkdirs();
    }

    public static String getLogDirectory() {
        return logDirectory;
    }

    private static void logUi(int priority, Throwable throwable, Object message, Object[] arguments) {
        logEntry(priority, throwable, message, arguments, BBM_LOG_UI);
    }

    private static void logJson(Object message) {
        logEntry(Log.INFO, null, message, null, BBM_LOG_JSON);
    }

    private static void logServiceLayer(int priority, Throwable throwable, Object message, Object[] arguments) {
        logEntry(priority, throwable, message, arguments, BBM_LOG_SERVICELAYER);
    }

    /**
     * When arguments are non-empty, message must be a String, since it is cast and used as a
     * format pattern. With the empty varargs array that the public overloads pass when no
     * arguments are given, message.toString() is written as is, so a stray % stays literal.
     * Example: logError("took %d ms", 12) writes "took 12 ms".
     */
    private static void logEntry(int priority, Throwable throwable, Object message, Object[] arguments, String tag) {
        // Entries below info priority are dropped
        if (Log.INFO <= priority) {
            StringBuilder message_builder = new StringBuilder();
            if (message != null) {
                if (arguments != null && arguments.length > 0) {
                    message_builder.append(String.format(Locale.US, (String) message, arguments));
                } else {
                    message_builder.append(message == null ? "(null);" : message.toString());
                }
            }
            // The newline separates the text from the stack trace only when both exist; a
            // throwable-only call writes just the trace.
            if (throwable != null) {
                if (message_builder.length() > 0) {
                    message_builder.append("\n");
                }
                message_builder.append(Log.getStackTraceString(throwable));
            }
            writeLine(priority, tag, message_builder.toString());
        }
    }

    /**
     * Writer for bbmui.txt, opened lazily in append mode and replaced after each rotation; only
     * touched inside the synchronized writeLine.
     */
    private static BufferedWriter writer;
    /**
     * Running estimate of the current file's length in chars, seeded from the file length whenever
     * the writer opens.
     */
    private static long currentFileSize = 0;

    /**
     * SimpleDateFormat is not thread-safe and is only used inside the synchronized writeLine; the
     * trailing space separates the time from the pid.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US);

    private static synchronized void writeLine(int priority, String tag, String message) {
        try {
            if (logDirectory != null) {
                int maxSizeInBytes = 1024 * 1024;
                // The size is checked before writing, so one line may push the file past the limit
                // and the next call rolls it. Example: a count of 1048600 exceeds 1048576, so the
                // writer closes, bbmui.4.txt is deleted, 3 is renamed to 4, 2 to 3 and bbmui.txt
                // to bbmui.2.txt.
                if (currentFileSize > maxSizeInBytes) {
                    if (writer != null) {
                        writer.close();
                        writer = null;
                    }
                    // Drop the oldest file and shift the others up by one
                    new File(getLogFilePath(MaxFileCount)).delete();
                    for (int i = MaxFileCount - 1; i > 0; i--) {
                        new File(getLogFilePath(i)).renameTo(new File(getLogFilePath(i + 1)));
                    }
                }
                if (writer == null && logDirectory != null) {
                    String logFilePath = getLogFilePath(1);
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFilePath, true)));
                    // After a rotation bbmui.txt no longer exists, so its length is 0 and the
                    // count restarts; on the first open the count resumes from what the file
                    // already holds.
                    currentFileSize = new File(logFilePath).length();
                }
                String timestamp = timestampFormat.format(new Date());

                // The numbers follow the android.util.Log constants, VERBOSE 2 through ASSERT 7;
                // INFO keeps this default and any other value prints BADPRI.
                String priorityString = "INFO  ";
                switch (priority) {
                    case 2:
                        priorityString = "VERBOSE ";
                        break;
                    case 3:
                        priorityString = "DEBUG ";
                        break;
                    case 4:
                        break;
                    case 5:
                        priorityString = "WARN  ";
                        break;
                    case 6:
                        priorityString = "ERROR ";
                        break;
                    case 7:
                        priorityString = "ASSERT ";
                        break;
                    default:
                        priorityString = "BADPRI ";
                        break;
                }
                String pidTid = String.format(Locale.US, "%d %d ", Process.myPid(), Process.myTid());
                writer.write(timestamp);
                writer.write(pidTid);
                writer.write(priorityString);
                writer.write(tag);
                writer.write(" ");
                writer.write(message);
                writer.newLine();
                writer.flush();
                // The extra 2 counts the space after the tag and the one-char line separator; the
                // count is in chars, not encoded bytes.
                currentFileSize = currentFileSize + timestamp.length() + pidTid.length() + priorityString.length() + tag.length() + message.length() + 2;
            }
        } catch (IOException e) {
            // A failed open or write goes to logcat and the entry is dropped; if the open failed,
            // writer stays null, so the next call tries to open again.
            Log.e("Ln", e.getMessage(), e);
        }
    }

    /**
     * Index 1 maps to bbmui.txt and any other index n to bbmui.n.txt, so 3 gives the directory
     * plus /bbmui.3.txt.
     */
    private static String getLogFilePath(int index) {
        String indexText = "";
        if (index != 1) {
            indexText = "." + index;
        }
        return logDirectory + "/bbmui" + indexText + ".txt";
    }

    /**
     * Logged at info under the json tag, prefixed "Incoming: " when isConfig is true and
     * "Outgoing: " otherwise.
     */
    public static void logDirection(boolean isConfig, String message) {
        if (isConfig) {
            logJson("Incoming: " + message);
        } else {
            logJson("Outgoing: " + message);
        }
    }

    /**
     * Debug is below info, so logEntry drops these memory entries before any formatting.
     */
    public static void logMemoryEvent(String message, Class<?> callerClass) {
        logEntry(Log.DEBUG, null, "%s in %s", new String[]{message, callerClass.getName()}, BBM_LOG_MEMORY);
    }

    /**
     * The memory figure is followed directly by message with no separator, for example "available
     * memory in bytes 52428800 low" for message " low"; debug priority, so it is dropped like
     * logMemoryEvent.
     */
    public static void logFreeMemory(Class<?> callerClass, String message) {
        logEntry(Log.DEBUG, null, "%s in %s", new String[]{"available memory in bytes " + Runtime.getRuntime().freeMemory() + message, callerClass.getName()}, BBM_LOG_MEMORY);
    }

    public static void logTotalMemory(Class<?> callerClass, String message) {
        logEntry(Log.DEBUG, null, "%s in %s", new String[]{"total memory in bytes " + Runtime.getRuntime().totalMemory() + message, callerClass.getName()}, BBM_LOG_MEMORY);
    }

    /**
     * Java picks this overload for a lone Throwable argument, so the entry holds only the stack
     * trace at error priority.
     */
    public static void logError(Throwable throwable) {
        logUi(Log.ERROR, throwable, null, null);
    }

    public static void logError(Object message, Object... arguments) {
        logUi(Log.ERROR, null, message, arguments);
    }

    public static void logError(Throwable throwable, Object message, Object... arguments) {
        logUi(Log.ERROR, throwable, message, arguments);
    }

    public static void logWarning(Throwable throwable) {
        logUi(Log.WARN, throwable, null, null);
    }

    public static void logWarning(Object message, Object... arguments) {
        logUi(Log.WARN, null, message, arguments);
    }

    public static void logWarning(Throwable throwable, Object message, Object... arguments) {
        logUi(Log.WARN, throwable, message, arguments);
    }

    public static void logInfo(Throwable throwable) {
        logUi(Log.INFO, throwable, null, null);
    }

    public static void logInfo(Object message, Object... arguments) {
        logUi(Log.INFO, null, message, arguments);
    }

    /**
     * The class name is prepended to the pattern itself, so arguments still fill its placeholders:
     * logInfoWithClass("step %d", a.b.Foo.class, 2) writes "a.b.Foo: step 2".
     */
    public static void logInfoWithClass(Object message, Class<?> classType, Object... arguments) {
        logUi(Log.INFO, null, classType.getName() + ": " + message, arguments);
    }

    public static void logInfo(Throwable throwable, Object message, Object... arguments) {
        logUi(Log.INFO, throwable, message, arguments);
    }

    public static void logDebug(Throwable throwable) {
        logUi(Log.DEBUG, throwable, null, null);
    }

    /**
     * Debug and verbose entries, here and below, never reach the file because logEntry keeps only
     * info and above.
     */
    public static void logDebug(Object message, Object... arguments) {
        logUi(Log.DEBUG, null, message, arguments);
    }

    public static void logDebugWithClass(Object message, Class<?> classType, Object... arguments) {
        logUi(Log.DEBUG, null, classType.getName() + ": " + message, arguments);
    }

    public static void doNothing() {
    }

    public static void logDebug(Throwable throwable, Object message, Object... arguments) {
        logUi(Log.DEBUG, throwable, message, arguments);
    }

    public static void logVerbose(Object message, Object... arguments) {
        logUi(Log.VERBOSE, null, message, arguments);
    }

    public static void logVerbose(Throwable throwable, Object message, Object... arguments) {
        logUi(Log.VERBOSE, throwable, message, arguments);
    }

    /**
     * Verbose priority, so logEntry drops it; the last argument is the wall-clock time in
     * milliseconds.
     */
    public static void logPerformance(String message, String tag) {
        logEntry(Log.VERBOSE, null, "%s tag: %s timestamp: %d", new Object[]{message, tag, System.currentTimeMillis()}, BBM_LOG_PERFORMANCE);
    }

    public static void logGestureEvent(String message, Class<?> callerClass) {
        logEntry(Log.INFO, null, "%s in %s", new String[]{message, callerClass.getName()}, BBM_LOG_GESTURE);
    }

    /**
     * Debug priority, so the report is not written, though report.toString() still runs because
     * the argument array is built before the check.
     */
    public static void logMixpanelReport(JSONObject report, String trackerDistinctId, String eventType) {
        logEntry(Log.DEBUG, null, "%s Mixpanel report (Distinct id : %s): %s", new String[]{eventType, trackerDistinctId, report.toString()}, BBM_LOG_MIXPANEL);
    }

    /**
     * The text is formatted once here and then passed with null arguments, so logEntry writes it
     * unchanged even if it contains %; the same line also goes to the Crashlytics log.
     */
    public static void logLifecycle(String message, Class<?> callerClass) {
        String formattedMessage = String.format(Locale.ENGLISH, "%s in %s", new String[]{message, callerClass.getName()});
        Crashlytics.log(Log.INFO, BBM_LOG_LIFECYCLE, formattedMessage);
        logEntry(Log.INFO, null, formattedMessage, null, BBM_LOG_LIFECYCLE);
    }

    /**
     * Service-layer entries carry the servicelayer tag; info and error are written, verbose is
     * dropped.
     */
    public static void logServiceInfo(Object message, Object... arguments) {
        logServiceLayer(Log.INFO, null, message, arguments);
    }

    public static void logServiceVerbose(Object message, Object... arguments) {
        logServiceLayer(Log.VERBOSE, null, message, arguments);
    }

    public static void logServiceError(Throwable throwable, Object message, Object... arguments) {
        logServiceLayer(Log.ERROR, throwable, message, arguments);
    }

    /**
     * Returns the request's first key, plus id, type, cookie and element count when that key names
     * a list or sparse operation, matched ignoring case. Example:
     * {"listChunk":{"id":"c","elements":[1,2,3]}} gives "listChunk, id=c, count=3". A list body
     * with none of those keys, such as {"listAll":{"a":1,"b":2}}, gives "listAll, 2 element(s)".
     */
    public static String buildRequestSummary(JSONObject request) {
        String summary = "";
        try {
            summary = request.names().getString(0);
            boolean hasListInfo = summary.equalsIgnoreCase("listAdd") || summary.equalsIgnoreCase("listAll") || summary.equalsIgnoreCase("listChange") ||
                    summary.equalsIgnoreCase("listChunk") || summary.equalsIgnoreCase("listElements") || summary.equalsIgnoreCase("listRemove") ||
                    summary.equalsIgnoreCase("sparseChange") || summary.equalsIgnoreCase("sparseChunk") || summary.equalsIgnoreCase("sparseElements") ||
                    summary.equalsIgnoreCase("requestListAdd") || summary.equalsIgnoreCase("requestListAll") || summary.equalsIgnoreCase("requestListChange") ||
                    summary.equalsIgnoreCase("requestListElements") || summary.equalsIgnoreCase("requestListMatching") || summary.equalsIgnoreCase("requestListRemove") ||
                    summary.equalsIgnoreCase("requestSparseElements");
            if (hasListInfo) {
                JSONObject listRequest = request.getJSONObject(summary);
                int numAttr = 0;
                // Attributes are appended in the order names() returns the keys, so the output
                // order follows the body's key order.
                for (int i = 0; i < listRequest.length(); i++) {
                    String key = listRequest.names().getString(i);
                    if (key.equalsIgnoreCase("id")) {
                        summary = summary + ", id=" + listRequest.optString("id", "id");
                        numAttr++;
                    } else if (key.equalsIgnoreCase("type")) {
                        summary = summary + ", type=" + listRequest.optString("type", "type");
                        numAttr++;
                    } else if (key.equalsIgnoreCase("cookie")) {
                        summary = summary + ", cookie=" + listRequest.optString("cookie", "cookie");
                        numAttr++;
                    } else if (key.equalsIgnoreCase("elements")) {
                        summary = summary + ", count=" + listRequest.optJSONArray("elements").length();
                        numAttr++;
                    }
                }
                if (numAttr == 0) {
                    summary = summary + ", " + listRequest.length() + " element(s)";
                }
            }
        } catch (Exception e) {
            // Any failure gives an empty summary after an error-priority entry. Examples are an
            // empty request whose names() is null, a list body that is not an object, or an
            // elements value that is not an array.
            logError(e);
            summary = "";
        }
        return summary;
    }

    // The short names the screens call: each writes as its log... counterpart does.

    public static void logException(String tag, Throwable throwable) {
        // The tag becomes the message and, with no arguments, is written through toString(), so a
        // % in it is not treated as a format.
        logError(throwable, tag);
    }
}
