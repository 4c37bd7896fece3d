/*
 * create is the only way to build this injector, since the constructor is private, and each
 * injectMembers call then makes one field assignment from the stored provider.
 */
package com.welbetia.ui.activities;

import com.welbetia.util.ShareHelper;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Dagger injector that puts the ShareHelper from the provider into ViewProfileActivity.imagePicker.
 */
public final class ViewProfileActivityMembersInjector implements MembersInjector<ViewProfileActivity> {
	private final Provider<ShareHelper> settingsProvider;

	private ViewProfileActivityMembersInjector(Provider<ShareHelper> settingsProvider) {
		// Checked only when assertions are enabled; otherwise a null provider would throw later
		// from injectMembers.
		assert settingsProvider != null;
		this.settingsProvider = settingsProvider;
	}

	@Override
	public final void injectMembers(ViewProfileActivity instance) {
		// A null activity is rejected before the provider is asked for anything.
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		instance.imagePicker = this.settingsProvider.get();
	}

	public static MembersInjector<ViewProfileActivity> create(Provider<ShareHelper> settingsProvider) {
		return new ViewProfileActivityMembersInjector(settingsProvider);
	}
}
