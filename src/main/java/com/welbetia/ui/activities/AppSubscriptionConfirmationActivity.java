/*
 * Hosts a SubscriptionConfirmationFragment built from the intent extras, set up only when
 * UiUtils.checkFailed finds a non-empty "app_id". The user leaves through the close button or
 * back, and back is honoured only while that button is enabled; any activity result enables it
 * again.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.ui.fragments.SubscriptionConfirmationFragment;
import com.welbetia.util.UiUtils;

/**
 * This activity shows the subscription confirmation.
 */
public class AppSubscriptionConfirmationActivity extends BaliWatchedActivity {

    protected SubscriptionConfirmationFragment fragment;

    private Button closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_details);

        if (!UiUtils.checkFailed(
                this,
                !TextUtils.isEmpty(getIntent().getStringExtra(
                        "app_id")),
                "Must provide a app ID to activity")) {

            // Arguments are the whole extras bundle, so the fragment sees "app_id" and any other
            // extras the caller set.
            fragment =
                    new SubscriptionConfirmationFragment();
            fragment.setArguments(getIntent().getExtras());
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.store_fragment_container,
                    fragment);

            // Skips committing when the activity is finishing. State loss is allowed so the commit
            // still goes through after state has been saved.
            if (!isFinishing()) {
                transaction.commitAllowingStateLoss();
            }

            closeButton = (Button) findViewById(R.id.store_close);
            closeButton.setOnClickListener(new OnClickListener() {
                public final void onClick(final View v) {
                    AppLogger.logDebugWithClass("Close button clicked",
                            AppSubscriptionConfirmationActivity.class);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Disabling back press on Subscriptions.
        if (closeButton.isEnabled()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        AppLogger.logLifecycle("onActivityResult",
                AppSubscriptionConfirmationActivity.class);
        // The result is neither read nor forwarded to super. Its only effect is enabling the close
        // button, which also allows back again.
        if (!closeButton.isEnabled()) {
            closeButton.setEnabled(true);
        }
    }

}
