/*
 * Dagger members injector for SingleEntryShareActivity: create wraps a ShareFileHelper provider,
 * and each injectMembers call sets the activity's mShareFileHelper from a new get on that
 * provider.
 */
package com.welbetia.ui.share;

import com.welbetia.util.ShareFileHelper;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills the share screen's file helper from its provider on every injection.
 */
public final class SingleEntryShareInjectorFactory implements MembersInjector<SingleEntryShareActivity> {
    private final Provider<ShareFileHelper> shareFileHelperProvider;

    private SingleEntryShareInjectorFactory(Provider<ShareFileHelper> shareFileHelperProvider) {
        // Checked only when assertions are enabled.
        assert shareFileHelperProvider != null;
        this.shareFileHelperProvider = shareFileHelperProvider;
    }

    @Override
    public final void injectMembers(SingleEntryShareActivity instance) {
        // A null activity fails with NullPointerException before the provider is asked.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.mShareFileHelper = shareFileHelperProvider.get();
    }

    public static MembersInjector<SingleEntryShareActivity> create(Provider<ShareFileHelper> shareFileHelperProvider) {
        return new SingleEntryShareInjectorFactory(shareFileHelperProvider);
    }
}
