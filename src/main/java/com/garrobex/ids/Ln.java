/*
 * Logs formatted messages at Android priority levels to a set of rotating text files and, when
 * enabled, to logcat. Each public level method goes through log, which drops messages below
 * minPriority and builds the text from format, args and throwable before handing it to writeLine.
 * writeLine is synchronized and owns the shared writer and byte count, and it writes nothing until
 * setLogFileBasePath has set the directory. When the current file passes maxFileSize the numbered
 * files shift up and the oldest is deleted, so rotation keeps maxNumFiles files.
 */
package com.garrobex.ids;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

public class Ln {
    /**
     * Each public method checks this constant before calling log.
     */
    public static final boolean LOGS_ENABLED = true;
    static BufferedWriter writer;
    private static String basePath;
    /**
     * This limit is compared with bytesWritten, which starts at the file's length and then grows
     * by the characters written.
     */
    public static final long maxFileSize = 500000;
    public static final int maxNumFiles = 3;
    /**
     * This default and minPriority hold until setLogFileBasePath picks values by build type.
     */
    public static boolean logToLogcat = false;
    public static int minPriority = Log.INFO;

    /**
     * SimpleDateFormat is not thread-safe; here it is only used inside the synchronized writeLine.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ");
    static long bytesWritten = 0;


    public static void setLogFileBasePath(String path, String buildType) {
        basePath = path;
        // The result of mkdirs is not checked; if the directory is missing, opening the file later
        // throws an IOException that writeLine swallows.
        new File(path).mkdirs();

        // Only "beta" and "production" keep file-only logging at INFO; any other build type, e.g.
        // "debug", turns on logcat and VERBOSE.
        if (buildType.equals("beta") || buildType.equals("production")) {
            logToLogcat = false;
            minPriority = Log.INFO;
        }
        else
        {
            logToLogcat = true;
            minPriority = Log.VERBOSE;
        }

    }


    private static void log(int priority, Throwable t, Object format, Object[] args) {
        // Android priorities rise from VERBOSE to ASSERT, so at INFO the d and v calls are dropped
        // while i, t, w and e pass.
        if (priority >= minPriority) {
            StringBuilder output = new StringBuilder();
            if (format != null) {
                // With no args the format is written through toString, so a literal percent sign
                // is kept; with args, format must be a String or the cast throws.
                if (args == null || args.length <= 0) {
                    output.append(format == null ? "(null);" : format.toString());
                } else { // both format and args are non-null, combine them
                    output.append(String.format((String) format, args));
                }
            }
            // A throwable's stack trace follows the message on a new line; with no message, only
            // the trace is written.
            if (t != null) {
                if (output.length() > 0) {
                    output.append("\n");
                }
                output.append(Log.getStackTraceString(t));
            }

            if (logToLogcat) {
                Log.println(priority, "com.garrobex.ids", output.toString());
            }
            // The file is written whether or not logcat is on; writeLine returns early until a
            // base path is set.
            writeLine(priority, "com.garrobex.ids", output.toString());
        }
    }

    private synchronized static void writeLine(int priority, java.lang.String tag, java.lang.String msg) {
        {
            try {
                if (basePath == null) {
                    return;
                }

                // if necessary, roll the current file
                if (bytesWritten > maxFileSize) {
                    // With maxNumFiles 3, ids.3.txt is deleted, ids.2.txt becomes ids.3.txt and
                    // ids.txt becomes ids.2.txt; closing the writer first makes the next line open
                    // a fresh ids.txt instead of going to the renamed file.
                    if (writer != null) {
                        writer.close();
                        writer = null;
                    }

                    new File(logFilePath(maxNumFiles)).delete();

                    for (int i = maxNumFiles - 1; i > 0; i--) {
                        new File(logFilePath(i)).renameTo(new File(logFilePath(i + 1)));
                    }
                }

                // open the current file if necessary
                if (writer == null && basePath != null) {
                    java.lang.String filePath = logFilePath(1);
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, true)));
                    // The file is opened in append mode, so the counter starts from its current
                    // length and a file already near the limit rolls soon.
                    bytesWritten = new File(filePath).length();
                }

                // Append the line
                java.lang.String dateStr = dateFormat.format(new java.util.Date());
                java.lang.String priStr;
                // A priority outside the six Android levels is labelled BADPRI.
                switch (priority) {
                    case android.util.Log.VERBOSE:
                        priStr = "VERBOSE ";
                        break;
                    case android.util.Log.DEBUG:
                        priStr = "DEBUG ";
                        break;
                    case android.util.Log.INFO:
                        // INFO and WARN are padded so that the four middle levels all take six
                        // characters.
                        priStr = "INFO  ";
                        break;
                    case android.util.Log.WARN:
                        priStr = "WARN  ";
                        break;
                    case android.util.Log.ERROR:
                        priStr = "ERROR ";
                        break;
                    case android.util.Log.ASSERT:
                        priStr = "ASSERT ";
                        break;
                    default:
                        priStr = "BADPRI ";
                        break;
                }
                java.lang.String thdStr = " [" + Thread.currentThread().getId() + " " + Thread.currentThread().getName() + "] ";
                writer.write(dateStr);
                writer.write(priStr);
                writer.write(tag);
                writer.write(thdStr);
                writer.write(msg);
                writer.newLine();
                // Flushing after each line writes it to the file at once, at the cost of one write
                // per call.
                writer.flush();
                // The +1 counts the newline; lengths are counted in chars, so multibyte text makes
                // the count smaller than the real file size.
                bytesWritten += dateStr.length() + priStr.length() + tag.length() + thdStr.length() + msg.length() + 1;
            } catch (IOException e) {
                // ignore, logging to the file is best effort
            }
        }
    }

    /**
     * Index 1 maps to ids.txt and any other index n to ids.n.txt, e.g. 2 gives basePath/ids.2.txt.
     */
    private static java.lang.String logFilePath(int index) {
        String extension;
        switch (index) {
            case 1:
                extension = "";
                break;
            default:
                extension = "." + index;
                break;
        }
        return basePath + "/ids" + extension + ".txt";
    }

    public static void e(Throwable t) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.ERROR, t, null, null);
    }

    public static void e(Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.ERROR, null, format, args);
    }

    public static void e(Throwable t, Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.ERROR, t, format, args);
    }

    public static void w(Throwable t) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.WARN, t, null, null);
    }

    public static void w(Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.WARN, null, format, args);
    }

    public static void w(Throwable t, Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.WARN, t, format, args);
    }

    public static void i(Throwable t) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.INFO, t, null, null);
    }

    public static void i(Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.INFO, null, format, args);
    }

    public static void i(Throwable t, Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.INFO, t, format, args);
    }

    public static void d(Throwable t) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.DEBUG, t, null, null);
    }

    public static void d(Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.DEBUG, null, format, args);
    }

    public static void d(Throwable t, Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.DEBUG, t, format, args);
    }

    public static void v(Throwable t) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.VERBOSE, t, null, null);
    }

    public static void v(Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.VERBOSE, null, format, args);
    }

    public static void v(Throwable t, Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.VERBOSE, t, format, args);
    }

    /**
     * t logs at INFO just like i, so these trace lines appear whenever INFO is enabled.
     */
    public static void t(Object format, Object... args) {
        if (LOGS_ENABLED) Ln.log(android.util.Log.INFO, null, format, args);
    }

}
