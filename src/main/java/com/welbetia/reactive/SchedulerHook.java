/*
 * Lets one optional function swap out schedulers handed out elsewhere, such as by AssetSchedulers:
 * transform returns that function's result, or the base scheduler when there is no function or the
 * function yields null.
 */
package com.welbetia.reactive;

import io.reactivex.Scheduler;

import kotlin.jvm.functions.Function1;

public final class SchedulerHook {
    public static SchedulerHook instance;
    private static Function1<? super Scheduler, ? extends Scheduler> transformer;

    static {
        new SchedulerHook();
    }

    private SchedulerHook() {
        instance = (SchedulerHook)this;
    }

    /**
     * Applies the transformer, if one is set, falling back to the given scheduler.
     */
    public static final Scheduler transform(Scheduler base) {
        Function1<? super Scheduler, ? extends Scheduler> hook = transformer;
        Scheduler scheduler;
        // The field is read once into a local, so the null check and the call both use the same
        // function.
        if (hook != null) {
            scheduler = hook.invoke(base);
            if (scheduler != null) {
                return scheduler;
            }
        }
        scheduler = base;
        return scheduler;
    }
}
