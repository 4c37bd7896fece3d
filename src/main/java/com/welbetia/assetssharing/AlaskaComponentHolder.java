/*
 * Supplies the app's dependency component through a static accessor. It consults an optional
 * supplier function first and falls back to the application singleton.
 */
package com.welbetia.assetssharing;

import kotlin.jvm.internal.Intrinsics;

import com.zennonix.app.Alaska;
import com.welbetia.di.AppComponent;

public final class AlaskaComponentHolder {
    public static final AlaskaComponentHolder INSTANCE = new AlaskaComponentHolder();
    private static kotlin.jvm.functions.Function0<? extends AppComponent> alaskaProvider;

    private AlaskaComponentHolder() {
    }

    // Prefers the component from the provider, falling back to the application's.
    public static AppComponent getComponent() {
        AppComponent component;
        kotlin.jvm.functions.Function0 provider = alaskaProvider;
        // If the supplier is absent or returns null, control falls through to the application
        // singleton, so the supplier only takes effect when it yields a component.
        if (!(provider == null || (component = (AppComponent) provider.invoke()
) == null)) {
            return component;
        }
        component = Alaska.getInstance().getAppComponent();
        // A null component from the application is not returned; it surfaces as a
        // NullPointerException instead.
        if (component == null) {
            Intrinsics.throwNpe();
        }
        return component;
    }
}
