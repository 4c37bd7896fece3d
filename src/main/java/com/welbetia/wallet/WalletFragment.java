package com.welbetia.wallet;

import android.support.v4.b.j;

import java.util.HashMap;

public final class WalletFragment extends j {
    private HashMap _$_findViewCache;

    public void onDestroyView() {
        super.onDestroyView();

        // The cache may never have been filled, so it can still be null here.
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }
}
