package com.welbetia.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Interface used as wallet lifecycle operations consumer.
 */
public interface WalletLifecycleCallbacks {
    /**
     * Called when given activity is created.
     *
     * @param acvtivity being created
     * @param args      {@link android.os.Bundle}
     */
    void onActivityCreated(final Activity acvtivity, final Bundle args);

    /**
     * Called when corresponding fragment is created.
     *
     * @param fragment being created
     * @param args     {@link Bundle}
     */
    void onFragmentCreated(final Fragment fragment, final Bundle args);
}
