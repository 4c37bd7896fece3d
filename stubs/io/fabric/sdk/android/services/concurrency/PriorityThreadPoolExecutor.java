// Stand-in for Fabric's PriorityThreadPoolExecutor (io.fabric.sdk.android), which Maven Central
// does not serve: a plain thread pool.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {
    PriorityThreadPoolExecutor(int threads) {
        super(threads, threads, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static PriorityThreadPoolExecutor create() {
        return new PriorityThreadPoolExecutor(Runtime.getRuntime().availableProcessors() + 1);
    }
}
