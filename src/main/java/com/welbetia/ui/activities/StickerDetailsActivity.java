/*
 * Hosts the detail screen of one sticker pack. newIntent puts the pack ID, a purchase flag, a grid
 * position and a view source into extras, and onCreate passes these, plus two extras that
 * newIntent never sets, into a StickerDetailFragment. A close button finishes the screen, and
 * while that button is disabled the back key does nothing either. onCreate obtains a
 * PaymentController that onDestroy releases, and onActivityResult offers each result to
 * PaymentController before the superclass, then enables closing again.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.network.ConfigEntries;
import com.welbetia.store.PaymentController;
import com.welbetia.ui.fragments.StickerDetailFragment;
import com.welbetia.util.UiUtils;

public class StickerDetailsActivity extends BaliWatchedActivity {

    private Fragment fragment;
    private PaymentController stickerStore;
    private Button closeButton;
    private StringBuilder logBuilder;

    public static Intent newIntent(Context context,
                                   String stickerPackId,
                                   boolean updateAfterPurchase,
                                   int storeGridLocation,
                                   ConfigEntries.ViewSourceKind viewSource) {
        Intent intent = new Intent(context, StickerDetailsActivity.class);
        intent.putExtra("pack_id", stickerPackId);
        intent.putExtra("updateAfterPurchase", updateAfterPurchase);
        intent.putExtra("storeGridLocation", storeGridLocation);
        intent.putExtra("viewSource", viewSource);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_details);

        final String stickerPackId = getIntent().getStringExtra("pack_id");
        // A missing or empty pack ID ends onCreate here when checkFailed reports failure, before
        // the fragment, close button or payment controller are set up.
        if (UiUtils.checkFailed(this, !TextUtils.isEmpty(stickerPackId), "Must provide a sticker pack ID to activity")) {
            return;
        }

        this.fragment = StickerDetailFragment.newInstance(stickerPackId,
                getIntent().getStringExtra("showStickerDetail"),
                getIntent().getBooleanExtra("updateAfterPurchase", false),
                (ConfigEntries.ViewSourceKind) this.getIntent().getSerializableExtra("viewSource")
                ,getIntent().getIntExtra("storeGridLocation", -1),
                getIntent().getStringExtra("externalStickerId")
        );
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.store_fragment_container, this.fragment);

        // The commit is skipped once the activity is finishing; commitAllowingStateLoss also
        // allows a commit after state has been saved.
        if (!isFinishing()) {
            transaction.commitAllowingStateLoss();
        }

        this.closeButton = (Button)findViewById(R.id.store_close);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiLogger.logWarning("Close button clicked", StickerDetailsActivity.class);
                finish();
            }
        });

        logBuilder = new StringBuilder();
        stickerStore = PaymentController.getInstance(this);
        ConfigEntries config = Alaska.getConfigEntries();
        // Count sticker details views for Mixpanel tracking
        config.stickerDetailsViewCount++;
        UiLogger.logDebug("Mixpanel Track Number of Stickers Details View: %d", config.stickerDetailsViewCount);
    }

    /**
     * Because onBackPressed checks this button's enabled state, disabling it also blocks the back
     * key.
     */
    public final void setCloseEnabled(boolean enabled) {
        this.closeButton.setEnabled(enabled);
    }

    @Override
    public void onBackPressed() {
        if (this.closeButton.isEnabled()) {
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
        // The display state is set to true only if it has not been set already.
        if(!UiUtils.isDisplayStateSet(this))
            UiUtils.setDisplayState(this, true);
    }

    @Override
    public void onDestroy() {
        // The controller is released only if this instance obtained one, which happens only when
        // onCreate got past the pack ID check.
        if (stickerStore != null) {
            PaymentController.release();
            stickerStore = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UiLogger.logInfo("onActivityResult", StickerDetailFragment.class);
        // A true result means PaymentController consumed it, so the superclass sees only results
        // it did not handle.
        boolean isHandled = PaymentController.handleActivityResult(requestCode, resultCode, data);
        if (!isHandled) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            UiLogger.logDebug("onActivityResult handled by PaymentController.");
        }
        // Closing is enabled again after every result, whether or not it was handled.
        setCloseEnabled(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isHandled = super.onKeyUp(keyCode, event);
        return isHandled;
    }
}
