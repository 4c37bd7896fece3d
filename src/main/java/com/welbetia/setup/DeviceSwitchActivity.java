package com.welbetia.setup;

import android.os.Bundle;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bbmds.BbmdsModel.Msg.SetupStartMessage;
import com.welbetia.bbmds.BbmdsModel.Msg.SetupStartMessage.AccountType;
import com.welbetia.network.ConfigEntries;

/**
 * Setup screen for the device switch state: the account is set up on another device. Continue asks
 * the core to set the account up on this one, and the screen moves on once the setup state is no
 * longer STATE_DEVICE_SWITCH; Cancel leaves setup.
 */
public final class DeviceSwitchActivity extends SetupBaseActivity {

    /**
     * Started in onResume and stopped in onPause.
     */
    private final BackgroundTask deviceSwitchStateTask = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            if (Alaska.getInstance().getSetupManager().screenStateValue.get().screen != SetupState.STATE_DEVICE_SWITCH) {
                replaceWithNextActivity();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_device_switch);

        findViewById(R.id.device_switch_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logWarning("Continue", DeviceSwitchActivity.class);
                Alaska.getEventTracker().deviceSwitchContinueCount++;
                Alaska.getMainModel().send(new SetupStartMessage(AccountType.Consumer, Alaska.getIdentityState().ecoId));
            }
        });
        findViewById(R.id.device_switch_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logWarning("Cancel", DeviceSwitchActivity.class);
                Alaska.getEventTracker().deviceSwitchCancelCount++;
                finishWithCancel();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Alaska.getConfigEntries().startTimer(ConfigEntries.Metric.TimeInDeviceSwitch);
        deviceSwitchStateTask.start();
    }

    @Override
    public void onPause() {
        deviceSwitchStateTask.stop();
        Alaska.getConfigEntries().stopTimer(ConfigEntries.Metric.TimeInDeviceSwitch);
        super.onPause();
    }
}
