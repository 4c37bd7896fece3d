package com.welbetia.network;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.model.Contact2;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.util.NetworkUtils;
import com.welbetia.util.TriState;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * This is the task that will be executed when triggering a new network test. It is satisfied
 * unless it still has to wait for the current user's data.
 */
public final class StartNetworkTestTask implements Task2 {

    /**
     * This is the same manager that onResult runs on, so testRunning is checked and set on one
     * shared flag.
     */
    final NetworkTestManager manager;

    public StartNetworkTestTask(NetworkTestManager manager) {
        this.manager = manager;
    }

    /**
     * Returns true in every case except while user data is loading; true means this trigger is
     * finished whether or not a test started.
     */
    @Override
    public boolean run() throws TaskException {

        // Checks if there is a platform connection. If there is, the network tests aren't started
        final AccountState.ConnectionState platformConnectionStatus =
                Alaska.getDeviceState();
        if (platformConnectionStatus == null) {
            AppLogger.logError("NetworkTestManager: 'Alaska.getPlatformConnectionStatus()' " +
                    "returned null. Network test not started");
            // A missing state counts as done, so no test runs without a known platform status.
            return true;
        } else if (platformConnectionStatus.state == null) {
            AppLogger.logError("NetworkTestManager: platformConnectionStatus.status is null. " +
                    "Network test not started");
            return true;
        } else if (platformConnectionStatus.state == AccountState.ConnectionStatus.CONNECTED) {
            AppLogger.logInfo("NetworkTestManager: Platform is connected. Network test not " +
                    "started");
            // Tests run only while the platform is not connected.
            return true;
        }

        // Checks if there is already a network test running. If there is, the new test is not
        // started
        if (manager.testRunning) {
            AppLogger.logInfo("NetworkTestManager: A network test is already running. New " +
                    "network test not started");
            return true;
        }

        // Checks if there is network available on the device. If there isn't, the network tests
        // aren't started
        if (!NetworkUtils.isConnected(Alaska.getInstance().getApplicationContext())) {
            AppLogger.logInfo("NetworkTestManager: Phone has no network connection. Network test" +
                    " not started");
            return true;
        }

        // Checks if BBM is not setup yet. If BBM is not setup yet, there is no purpose to start
        // the network tests
        if (!Alaska.getMainModel().isSetupComplete()) {
            AppLogger.logInfo("NetworkTestManager: BBM setup is not complete. Network test not " +
                    "started");
            return true;
        }

        // Get parameters from firebase
        RemoteConfig config = RemoteConfig.getInstance();
        final boolean enableConnectivityCheck = config.getBoolean("enable_connectivity_check");
        // parseInt throws NumberFormatException for a null or non-numeric value, and it propagates
        // out of run.
        final int timeInterval = Integer
                .parseInt(config.getString("connectivity_check_interval"));

        // We parse the user's registration id range(s) from the raw string retrieved from
        // firebase as a 2-dimensional array
        final long[][] regIdRanges = NetworkTestManager.parseRegIdRanges(
                config.getString("connectivity_check_regid_range"));

        // Getting the user's registration id. If fields of the current user are still empty (i.e.,
        // BBM is still loading them), we don't start a test yet.
        Contact2 currentUser = Alaska.getMainModel().getMyUser();

        if (currentUser.userDataState != TriState.YES) {
            AppLogger.logInfo("NetworkTestManager: Waiting for user data to become available");
            // This is the only false return; the config is read again on the next check.
            return false;
        }

        // The current user's registration id
        final long registrationId = currentUser.registrationId;

        // Checks if the parameter to enable a connection test is set to true
        if (!enableConnectivityCheck) {
            AppLogger.logInfo("NetworkTestManager: Network test is disabled on firebase. Network" +
                    " test not started");
            return true;
        }

        // Checks if the current user's registration is in one of the registration ranges
        // specified by the server. If the current user isn't, the network test will not be run
        boolean userInRange = false;
        // Missing ranges or a negative id leave userInRange false. Bounds are inclusive, so id 200
        // matches [100,200].
        if (regIdRanges != null && regIdRanges.length > 0 && registrationId >= 0) {
            for (long[] range : regIdRanges) {
                // If the firebase variable has an invalid format for the registration range
                // we skip the current range pair
                if (range.length != 2) {
                    // Only malformed pairs are skipped, so [[5],[1,10]] still matches id 7.
                    continue;
                }

                // A pair with the low value above the high value matches nothing.
                long lowerRegId = range[0];
                long highRegId = range[1];

                // If the current user's registration id is in one of the ranges, the network
                // test will start
                if (registrationId >= lowerRegId && registrationId <= highRegId) {
                    userInRange = true;
                    break;
                }
            }
        }
        if (!userInRange) {
            AppLogger.logInfo("NetworkTestManager: Current user's registration id is not in " +
                    "range. Network test not started");
            return true;
        }

        // Checks if the time interval set by the server has not been satisfied since the last
        // test done by this user
        final long now = System.currentTimeMillis();
        final long lastTestTime = Alaska.getSettings().getLastTestTime();
        boolean timeIntervalSatisfied = false;
        // Any negative value leaves the interval unsatisfied, so no test starts.
        if (now >= 0 && lastTestTime >= 0 && timeInterval >= 0) {
            // The interval is in minutes, e.g. 5_400_000 ms elapsed gives 90 minutes, which passes
            // an interval of 60.
            final int elapsedMins = (int) TimeUnit.MILLISECONDS.toMinutes(now - lastTestTime);
            timeIntervalSatisfied = elapsedMins >= timeInterval;
        }
        if (!timeIntervalSatisfied) {
            AppLogger.logInfo("NetworkTestManager: The time interval specified on firebase has" +
                    " not been satisfied. Network test not started");
            return true;
        }

        // At this point, all of the conditions to start a new network test have been satisfied.
        // We start the new network test
        AppLogger.logDebug("NetworkTestManager: startNewTest: timeInterval=%d", timeInterval);
        // regIdRanges is non-null here, because userInRange could only be set from a non-null
        // array.
        for (long[] range : regIdRanges) {
            AppLogger.logDebug("NetworkTestManager: regIdRanges=%s",
                    Arrays.toString(range));
        }
        // The platform's failure reason code (AccountState.ConnectionState.reason).
        final int errorCode = platformConnectionStatus.reason;
        AppLogger.logInfo("NetworkTestManager: Network test starting");
        // The time is recorded before the test runs, so a failed or stalled test still counts
        // toward the interval.
        Alaska.getSettings().setLastTestTime(System.currentTimeMillis());
        NetworkTestTask task = new NetworkTestTask(errorCode);
        task.listener = manager;
        task.execute();
        // The flag is cleared only in onResult, so it stays set until the timer delivers results.
        manager.testRunning = true;

        return true;
    }
}
