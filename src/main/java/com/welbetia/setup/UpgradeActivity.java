/*
 * Screen telling the user an upgrade is needed. Its only action is a button that logs the click
 * and opens the upgrade flow through UpgradeUtils with a true flag.
 */
package com.welbetia.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.util.UpgradeUtils;

public final class UpgradeActivity extends SetupBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup2_upgrade_needed);

        ((Button)findViewById(R.id.upgrade_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logWarning("Upgrade Clicked", UpgradeActivity.class);
                UpgradeUtils.openUpgrade(UpgradeActivity.this, true);
            }
        });
    }
}
