/*
 * Holds one process-wide RxJava scheduler over a single-thread executor, created once in the
 * static initializer, so tasks scheduled on it run one at a time in order; callers receive it
 * through SchedulerHook.
 */
package com.welbetia.reactive;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;

public final class AssetSchedulers {
    private static Scheduler assetSchedulers;
    public static AssetSchedulers instance;

    static {
        new AssetSchedulers();

    }

    private AssetSchedulers() {

        instance = (AssetSchedulers)this;
        assetSchedulers = Schedulers.from(Executors.newSingleThreadExecutor());
    }

    public static Scheduler getAssetSchedulers() {
        return SchedulerHook.transform(assetSchedulers);
    }
}
