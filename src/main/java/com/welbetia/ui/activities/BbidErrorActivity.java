package com.welbetia.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;

/**
 * Shows why a sign-in or account edit with the sign-in service failed: the error info and code
 * the ID screens return in IDS_ACTIVTY_INFO and IDS_ACTIVTY_RESULT. Retry returns
 * {@link #RESULT_RETRY}; Back and cancel return RESULT_CANCELED.
 */
public final class BbidErrorActivity extends BaliWatchedActivity {

    public static final int RESULT_RETRY = RESULT_FIRST_USER;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbid_error);

        int code = getIntent().getIntExtra("IDS_ACTIVTY_RESULT", 49999);
        String info = getIntent().getStringExtra("IDS_ACTIVTY_INFO");
        ((TextView) findViewById(R.id.bbid_error_message)).setText(
                getString(R.string.bbid_error_message, info == null ? "" : info, code));

        findViewById(R.id.bbid_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_RETRY);
                finish();
            }
        });
        findViewById(R.id.bbid_error_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
