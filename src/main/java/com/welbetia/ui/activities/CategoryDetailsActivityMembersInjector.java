/*
 * Dagger members injector that fills a CategoryDetailsActivity's tracker and repository fields
 * from two providers. create stores the providers, and each injectMembers call then takes one
 * value from each provider and assigns it.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class CategoryDetailsActivityMembersInjector implements MembersInjector<CategoryDetailsActivity> {
	private final Provider<AnalyticsTracker> categoryProvider;
	private final Provider<DataStore> serviceProvider;

	private CategoryDetailsActivityMembersInjector(Provider<AnalyticsTracker> categoryProvider, Provider<DataStore> serviceProvider) {
		// These asserts check anything only when assertions are enabled; otherwise a null provider
		// surfaces as a NullPointerException in injectMembers.
		assert categoryProvider != null;
		this.categoryProvider = categoryProvider;
		assert serviceProvider != null;
		this.serviceProvider = serviceProvider;
	}

	@Override
	public final void injectMembers(CategoryDetailsActivity instance) {
		// A null target fails at once with a message, before either provider is asked for a value.
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		instance.tracker = this.categoryProvider.get();
		instance.repository = this.serviceProvider.get();
	}

	public static MembersInjector<CategoryDetailsActivity> create(Provider<AnalyticsTracker> categoryProvider, Provider<DataStore> serviceProvider) {
		return new CategoryDetailsActivityMembersInjector(categoryProvider, serviceProvider);
	}
}
