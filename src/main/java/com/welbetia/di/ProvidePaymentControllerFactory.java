/*
 * Calls PaymentController.create on each get, passing the module's mainComponent cast to Context,
 * and rejects a null result.
 */
package com.welbetia.di;

import android.content.Context;

import com.welbetia.store.PaymentController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvidePaymentControllerFactory implements Factory<PaymentController> {

    private final AppModule module;

    @Override
    public final PaymentController get() {
        // A null mainComponent passes through the cast unchanged. A non-null one that is not a
        // Context makes the cast throw ClassCastException.
        return (PaymentController) Preconditions.checkNotNull(PaymentController.create((Context) module.mainComponent),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvidePaymentControllerFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<PaymentController> create(AppModule module) {
        return new ProvidePaymentControllerFactory(module);
    }
}
