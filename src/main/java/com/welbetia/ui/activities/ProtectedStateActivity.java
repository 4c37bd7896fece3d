/*
 * Shows a title and message for one protected-mode state: first the state named in the launching
 * intent, then any newer state from the main model. showState picks the strings for the toolbar
 * and the two text views and records currentState. The refresh task runs between onResume and
 * onPause. It ignores NULL, and when the model's state differs from currentState it refreshes the
 * passphrase and then redraws.
 */
package com.welbetia.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.DataStore;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.util.PassphraseUtil;

/**
 * Shows the current protected state with a title and a message.
 */
public class ProtectedStateActivity extends BaseActivity {

    private TextView titleView;
    private TextView messageView;
    /**
     * Last state passed to showState; the refresh task compares against it, so an unchanged state
     * causes no passphrase refresh or redraw.
     */
    private DataStore.ProtectedState currentState;

    private final DataStore settings = Alaska.getMainModel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protected_state);

        titleView = (TextView) findViewById(R.id.protected_title);
        messageView = (TextView) findViewById(R.id.protected_message);

        // The extra holds the state's name, which fromName converts back to a state.
        String name = getIntent().getStringExtra("initializeProtectedState");
        showState(DataStore.ProtectedState.fromName(name));
    }

    private void showState(DataStore.ProtectedState theState) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        currentState = theState;
        // Only the four states below set any text; any other value leaves the views as they were,
        // although currentState still records it.
        switch (theState) {
            case PROTECTED_PLUS_ENABLED:
                setToolbarTitle(toolbar, getResources().getString(R.string.protected_preferred_mode_enabled_title));
                titleView.setText(getString(R.string.protected_preferred_mode_enabled_title));
                messageView.setText(getString(R.string.protected_preferred_mode_enabled_message));
                break;

            case PROTECTED_PLUS_DISABLED:
                setToolbarTitle(toolbar, getResources().getString(R.string.protected_preferred_mode_disabled_title));
                titleView.setText(getString(R.string.protected_preferred_mode_disabled_title));
                messageView.setText(getString(R.string.protected_preferred_mode_disabled_message));
                break;

            case PROTECTED_ENABLED:
                setToolbarTitle(toolbar, getResources().getString(R.string.protected_mode_enabled_header));
                titleView.setText(getString(R.string.protected_mode_enabled_title));
                messageView.setText(getString(R.string.protected_mode_enabled_message));
                break;

            case PROTECTED_DISABLED:
                setToolbarTitle(toolbar, getResources().getString(R.string.protected_mode_disabled_header));
                titleView.setText(getString(R.string.protected_mode_disabled_title));
                messageView.setText(getString(R.string.protected_mode_disabled_message));
                break;
        }
    }

    private final BackgroundTask refreshTask = new BackgroundTask((byte) 0) {

        @Override
        protected void run() throws TaskException {
            Alaska.getAppModels();
            DataStore.ProtectedState newProtectedState = Alaska.getMainModel().protectedStateHolder.get();
            // NULL means no state is known yet, so the screen keeps what it already shows.
            if (newProtectedState == DataStore.ProtectedState.NULL) {
                return;
            }
            if (currentState != newProtectedState) {
                // The passphrase is refreshed before the redraw, and only when the state actually
                // changed.
                PassphraseUtil.refreshPassphrase();
                showState(newProtectedState);
            }
        }
    };

    @Override
    public void onResume() {
        refreshTask.start();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshTask.stop();
    }
}
