/*
 * Dagger members injector that sets a CategoryListActivity's analytics and categoryStore fields.
 * The private constructor is reached only through create, and every injectMembers call asks each
 * stored provider for a value.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class CategoryListActivityMembersInjector implements MembersInjector<CategoryListActivity> {
	private final Provider<AnalyticsTracker> categoryProvider;
	private final Provider<DataStore> serviceProvider;

	private CategoryListActivityMembersInjector(Provider<AnalyticsTracker> categoryProvider, Provider<DataStore> serviceProvider) {
		// With assertions disabled a null provider is stored as is and only fails when
		// injectMembers calls it.
		assert categoryProvider != null;
		this.categoryProvider = categoryProvider;
		assert serviceProvider != null;
		this.serviceProvider = serviceProvider;
	}

	@Override
	public final void injectMembers(CategoryListActivity instance) {
		// Rejecting a null target first means no provider is called for a call that cannot
		// succeed.
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		instance.analytics = this.categoryProvider.get();
		instance.categoryStore = this.serviceProvider.get();
	}

	public static MembersInjector<CategoryListActivity> create(Provider<AnalyticsTracker> categoryProvider, Provider<DataStore> serviceProvider) {
		return new CategoryListActivityMembersInjector(categoryProvider, serviceProvider);
	}
}
