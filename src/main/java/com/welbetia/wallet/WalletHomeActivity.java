package com.welbetia.wallet;

import android.support.v7.app.AppCompatActivity;

/**
 * Declares no members; everything it does is inherited from e_2.
 */
public final class WalletHomeActivity extends AppCompatActivity {
}
