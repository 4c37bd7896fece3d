/*
 * Holds monitor state: each MonitorType constant carries its own flags and a call counter, and
 * AppMonitor keeps one static started flag shared by all callers.
 */
package com.welbetia.monitor;

public final class MonitorRegistry {

    public static int version = 1;

    public enum MonitorType {
        BBM_AUTHENTICATOR_CREDENTIAL_CHECK,
        BBM_SERVICE_SETTINGS_MONITOR,
        EVENT_TRACKER_MIXPANEL_USER_SETTING,
        LOG_CAPTURE_INFO_PRINTER,
        OPEN_IN_BBM_ACTIVITY_ACTION_VIEW_HANDLE_URI,
        OPEN_IN_BBM_ACTIVITY_TPA_REGISTRATION,
        OPEN_IN_BBM_ACTIVITY_OPEN_BBM_APPLICATION,
        PAYMENT_CONTROLLER_CONSTRUCTOR,
        RECEIVED_PENDING_INVITE_DECLINE_DIALOG_MARK_SPAM,
        REPORT_PROBLEM_CHECK_BBM_UPDATE,
        SERVICE_LAYER_SHOULD_UPDATE,
        CHANNEL_OWNER_PROFILE_ACTIVITY_BBID_MONITOR,
        SETUP_MANAGER_RESTORE_MONITOR,
        SETUP_MANAGER_BBID_MONITOR,
        SETUP_MONITOR_UPIN_ENABLED_MONITOR;

        boolean registered = false;
        boolean monitoring = false;

        /**
         * One counter per constant, since enum constants are singletons; guarded by that
         * constant's lock through the synchronized methods.
         */
        private int calls;

        /**
         * Counts one more run of this monitor.
         */
        public synchronized void recordCall() {
            // Synchronized on the constant, so increments from several threads are not lost and
            // different types do not block each other.
            calls++;
        }

        public synchronized int getCallCount() {
            return calls;
        }

        public static void initialize() {
        }

        public static void shutdown() {
        }
    }


    /**
     * The app-wide monitor a screen starts before an action that the monitors count (e.g. marking
     * an invitation as spam).
     */
    public static final class AppMonitor {
        /**
         * Read and written only in the class-locked static methods, so a thread calling isStarted
         * sees the latest start or stop.
         */
        private static boolean started;

        private AppMonitor() {
        }

        public static synchronized void start() {
            started = true;
        }

        public static synchronized boolean isStarted() {
            return started;
        }

        public static synchronized void stop() {
            started = false;
        }
    }
}
