package com.zennonix.app;

/**
 * The logging of the application and its service: the entries go to {@link AppLogger}'s log.
 * With arguments, the message is a String.format pattern.
 */
public final class Logger {

    private Logger() {
    }

    public static void setLogDirectory(String directory) {
        AppLogger.setLogDirectory(directory);
    }

    /** A step of the program's flow. */
    public static void trace(Object message, Object... arguments) {
        AppLogger.logVerbose(message, arguments);
    }

    public static void debug(Object message, Object... arguments) {
        AppLogger.logDebug(message, arguments);
    }

    public static void info(Object message, Object... arguments) {
        AppLogger.logInfo(message, arguments);
    }

    public static void warn(Object message, Object... arguments) {
        AppLogger.logWarning(message, arguments);
    }

    public static void error(Object message, Object... arguments) {
        AppLogger.logError(message, arguments);
    }

    public static void errorWithCause(Throwable throwable, Object message, Object... arguments) {
        AppLogger.logError(throwable, message, arguments);
    }

    public static void logException(Throwable throwable) {
        AppLogger.logError(throwable);
    }
}
