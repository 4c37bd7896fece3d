/*
 * Hosts a DetailsFragment built from this activity's intent extras, but only when the intent
 * carries a non-empty "app_id"; otherwise UiUtils.checkFailed handles the failure and none of the
 * setup runs. The close button's enabled state gates both closing by button and back navigation.
 * Every onActivityResult re-enables that button after first offering the result to
 * PaymentController, whose instance is taken in onCreate and released in onDestroy.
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
import com.welbetia.store.PaymentController;
import com.welbetia.ui.fragments.DetailsFragment;
import com.welbetia.util.UiUtils;

/**
 * The app details screen.
 */
public class AppDetailsActivity extends BaliWatchedActivity {

    public enum AppDetailsType {
        SUBSCRIPTION, APPLINK, UNSPECIFIED
    }

    protected DetailsFragment fragment;

    private Button closeButton;

    private PaymentController paymentController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_details);

        if (!UiUtils.checkFailed(
            this,
            !TextUtils.isEmpty(getIntent().getStringExtra("app_id")),
            "Must provide a app ID to activity")) {

            fragment = new DetailsFragment();
            fragment.setArguments(getIntent().getExtras());
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.store_fragment_container, fragment);

            // The commit is skipped if the activity is already finishing. Allowing state loss lets
            // it go through even after state was saved.
            if (!isFinishing()) {
                transaction.commitAllowingStateLoss();
            }

            closeButton = (Button) findViewById(R.id.store_close);
            closeButton.setOnClickListener(new OnClickListener() {
                public final void onClick(final View v) {
                    AppLogger.logDebugWithClass("Close button clicked", AppDetailsActivity.class);
                    finish();
                }
            });

            paymentController = PaymentController.getInstance(this);
        }
    }

    /**
     * Enables or disables the close button.
     */
    public final void setCloseButtonEnabled(final boolean isEnabled) {
        // Calls setEnabled only when the state actually changes.
        if (closeButton.isEnabled() != isEnabled) {
            closeButton.setEnabled(isEnabled);
        }
    }

    @Override
    public void onBackPressed() {
        // While the close button is disabled, back presses are ignored.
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
        // Releases through the static PaymentController.release only if onCreate obtained an
        // instance.
        if (paymentController != null) {
            PaymentController.release();
            paymentController = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        AppLogger.logLifecycle("onActivityResult", AppDetailsActivity.class);
        // PaymentController gets the first chance at the result, and super sees it only when the
        // controller reports it unhandled. Either way, the close button is re-enabled afterwards.
        if (!PaymentController.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            AppLogger.logDebug("onActivityResult handled by PaymentController.");
        }
        setCloseButtonEnabled(true);
    }

}
