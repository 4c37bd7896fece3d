package com.welbetia.wallet;

import android.support.v7.app.AppCompatActivity;

/**
 * Declares no members; everything it does is inherited from AppCompatActivity.
 */
public final class WalletHomeActivity extends AppCompatActivity {
}
