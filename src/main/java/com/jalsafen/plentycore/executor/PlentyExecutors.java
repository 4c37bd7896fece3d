package com.jalsafen.plentycore.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network requests and database work each run on their own single thread, so tasks of one kind
 * run one at a time, in the order they were submitted, and a network task may wait on database
 * work without blocking it.
 */
public final class PlentyExecutors {
    public static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    private PlentyExecutors() {
    }
}
