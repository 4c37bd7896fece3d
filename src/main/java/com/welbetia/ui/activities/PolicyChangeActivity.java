/*
 * Fills the title and message views from the launching intent, then sets a fixed toolbar title.
 */
package com.welbetia.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.DataStore;
import com.welbetia.util.PassphraseUtil;

/**
 * Shows a policy change notice, either for a disabled shop or for a protected state.
 */
public class PolicyChangeActivity extends BaseActivity {

    private TextView titleView;
    private TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_change);

        titleView = (TextView) findViewById(R.id.policy_title);
        messageView = (TextView) findViewById(R.id.policy_message);

        // shop_disabled defaults to false, so an intent without it falls through to the
        // protected-state branch.
        boolean shopDisabled = getIntent().getBooleanExtra("shop_disabled", false);
        if (shopDisabled) {
            titleView.setText(getResources().getString(R.string.shop_disabled_title));
            messageView.setText(getResources().getString(R.string.shop_disabled_message));
        } else {
            // The protected_state extra is looked up by name, and PassphraseUtil supplies the
            // title and message text for that state.
            DataStore.ProtectedState protectedState = DataStore.ProtectedState.fromName(getIntent().getStringExtra("protected_state"));
            titleView.setText(PassphraseUtil.getPolicyTitle(this, protectedState));
            messageView.setText(PassphraseUtil.getPolicyMessage(this, protectedState));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, getResources().getString(R.string.policy_change_title));
    }

    /**
     * onPause and onResume only defer to BaseActivity and add no behaviour of their own.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
