/*
 * Gives the screens static logging methods that hand each call unchanged to AppLogger, under names
 * such as logDebug, logInfo, logWarning and logError, with overloads that take a Throwable, a
 * class, or both. Only userAction does work of its own: it formats its message before passing it
 * on as a gesture event. No state is kept between calls.
 */
package com.zennonix.app;

/**
 * The logging of the screens: the same entries as {@link AppLogger} (the user interface log),
 * under the short and long names the screens use. With arguments, the message is a
 * String.format pattern.
 */
public final class UiLogger {

    /**
     * No instances: every method is static.
     */
    private UiLogger() {
    }

    public static void logDebug(Object message, Object... arguments) {
        AppLogger.logDebug(message, arguments);
    }

    public static void logDebug(Throwable throwable, Object message, Object... arguments) {
        AppLogger.logDebug(throwable, message, arguments);
    }

    /**
     * The class goes to AppLogger beside the message, ahead of the format arguments.
     */
    public static void logDebugWithClass(Object message, Class<?> classType, Object... arguments) {
        AppLogger.logDebugWithClass(message, classType, arguments);
    }

    public static void logVerbose(Object message, Object... arguments) {
        AppLogger.logVerbose(message, arguments);
    }

    public static void logInfo(Throwable throwable) {
        AppLogger.logInfo(throwable);
    }

    public static void logInfo(Object message, Object... arguments) {
        AppLogger.logInfo(message, arguments);
    }

    public static void logInfoWithClass(Object message, Class<?> classType, Object... arguments) {
        AppLogger.logInfoWithClass(message, classType, arguments);
    }

    public static void logWarning(Throwable throwable) {
        AppLogger.logWarning(throwable);
    }

    public static void logWarning(Object message, Object... arguments) {
        AppLogger.logWarning(message, arguments);
    }

    public static void logWarning(Throwable throwable, Object message, Object... arguments) {
        AppLogger.logWarning(throwable, message, arguments);
    }

    public static void logError(Throwable throwable) {
        AppLogger.logError(throwable);
    }

    public static void logError(Object message, Object... arguments) {
        AppLogger.logError(message, arguments);
    }

    public static void logError(Throwable throwable, Object message, Object... arguments) {
        AppLogger.logError(throwable, message, arguments);
    }

    /**
     * Unlike userAction, the message is not formatted; message and caller class go straight to
     * AppLogger.
     */
    public static void logGestureEvent(String message, Class<?> callerClass) {
        AppLogger.logGestureEvent(message, callerClass);
    }

    /** A user's action (a click, a gesture) in callerClass. */
    public static void userAction(String message, Class<?> callerClass, Object... arguments) {
        // Formats only when arguments were given, with Locale.US so digits do not follow the
        // device language; a bare message goes through as is, so a literal % in it is never read
        // as a pattern. Example: userAction("tap %d", C.class, 3) logs "tap 3".
        AppLogger.logGestureEvent(arguments.length > 0 ? String.format(java.util.Locale.US, message, arguments) : message, callerClass);
    }

    public static void logLifecycle(String message, Class<?> callerClass) {
        AppLogger.logLifecycle(message, callerClass);
    }

    public static void logMemoryEvent(String message, Class<?> callerClass) {
        AppLogger.logMemoryEvent(message, callerClass);
    }

    public static void doNothing() {
        AppLogger.doNothing();
    }
}
