package com.welbetia.setup;

import android.content.Intent;

import com.zennonix.app.AppLogger;

/**
 * Wrapper activity used to start other setup activities and handle their return codes.
 */
public final class SetupWrapperActivity extends SetupBaseActivity {

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, not only the first.
        startNextActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logInfo("onActivityResult", getClass());
        switch (requestCode) {
            // The result of request 0 becomes loginCounter. The wrapper then closes without a
            // transition animation.
            case 0:
                LoginWrapperActivity.loginCounter = resultCode;
                // When we return from the activity
                finish();

                // Disable the animation when we leave the activity
                overridePendingTransition(0, 0);
                break;
        }
    }
}
