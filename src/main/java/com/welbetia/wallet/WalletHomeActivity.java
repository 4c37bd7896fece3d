package com.welbetia.wallet;

import android.support.v7.app.e_2;

/**
 * Declares no members; everything it does is inherited from e_2.
 */
public final class WalletHomeActivity extends e_2 {
}
