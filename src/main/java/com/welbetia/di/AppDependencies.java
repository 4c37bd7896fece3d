package com.welbetia.di;

import com.zennonix.app.Alaska;

/**
 * The application a component was built for, provided as one object.
 */
public final class AppDependencies {
    public final Alaska application;

    public AppDependencies(Alaska application) {
        this.application = application;
    }
}
