package com.welbetia.assetssharing;

import c.c.b.i;

import com.zennonix.app.Alaska;
import com.welbetia.di.AppComponent;

public final class AlaskaComponentHolder {
    public static final AlaskaComponentHolder INSTANCE = new AlaskaComponentHolder();
    private static c.c.a.a_2<? extends AppComponent> alaskaProvider;

    private AlaskaComponentHolder() {
    }

    // Prefers the component from the provider, falling back to the application's.
    public static AppComponent getComponent() {
        AppComponent component;
        // If the provider is null or returns null, this falls through to the application's service
        // layer.
        c.c.a.a_2 provider = alaskaProvider;
        if (!(provider == null || (component = (AppComponent) provider.a()) == null)) {
            return component;
        }
        component = Alaska.getInstance().getServiceLayer();
        if (component == null) {
            i.a();
        }
        return component;
    }
}
