/*
 * A fragment whose only added step clears its view cache map, when one exists, after its view is
 * destroyed.
 */
package com.welbetia.wallet;

import android.support.v4.app.Fragment;

import java.util.HashMap;

public final class WalletFragment extends Fragment {
    private HashMap _$_findViewCache;

    public void onDestroyView() {
        super.onDestroyView();

        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }
}
