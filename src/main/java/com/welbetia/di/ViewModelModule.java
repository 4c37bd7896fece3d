package com.welbetia.di;

/**
 * The activity component's module for view state stores (see ProvideChannelStoreFactory and
 * ProvideChannelRepositoryFactory).
 */
public final class ViewModelModule {
}
