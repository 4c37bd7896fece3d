package com.welbetia.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A store page listing one kind of content.
 */
public abstract class StoreFragment extends Fragment {

    public enum ContentType {
        SUBSCRIPTION,
        APP,
        STICKER_PACK
    }

    /**
     * The page listing subscriptions, or the apps of the named collection.
     */
    public static Fragment newInstance(ContentType type, boolean updateAfterPurchase, String collectionName) {
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putBoolean("updateAfterPurchase", updateAfterPurchase);
        args.putString("collectionName", collectionName);
        fragment.setArguments(args);
        return fragment;
    }
}
