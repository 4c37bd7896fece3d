package com.welbetia.async;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Records which {@link ChangeSource}s a piece of code reads, so that the code can be run again
 * when one of them changes. Each getter of a source calls {@link #onGetterCalled}; {@link #collect}
 * runs a body and returns the sources it read.
 */
public final class Preconditions {

    /** A piece of code whose reads are recorded. */
    public interface Body {
        void run() throws TaskException;
    }

    /** The frames of the collects running on each thread, innermost first. */
    private static final ThreadLocal<Deque<Set<ChangeSource>>> FRAMES = new ThreadLocal<Deque<Set<ChangeSource>>>() {
        @Override
        protected Deque<Set<ChangeSource>> initialValue() {
            return new ArrayDeque<Set<ChangeSource>>();
        }
    };

    private Preconditions() {
    }

    /** Runs body and returns the sources it read, each once, in the order they were first read. */
    public static List<ChangeSource> collect(Body body) throws TaskException {
        List<ChangeSource> sources = new ArrayList<ChangeSource>();
        collect(body, sources);
        return sources;
    }

    /**
     * Runs body and adds the sources it read to sources, also when body throws (the exception is
     * passed on).
     */
    static void collect(Body body, List<ChangeSource> sources) throws TaskException {
        Deque<Set<ChangeSource>> frames = FRAMES.get();
        Set<ChangeSource> frame = new LinkedHashSet<ChangeSource>();
        frames.push(frame);
        try {
            body.run();
        } finally {
            frames.pop();
            sources.addAll(frame);
        }
    }

    /** Called by the getters of a source: records it in the innermost running collect, if any. */
    public static void onGetterCalled(ChangeSource source) {
        Set<ChangeSource> frame = FRAMES.get().peek();
        if (frame != null && source != null) {
            frame.add(source);
        }
    }

    /** Whether a collect is running on this thread. */
    static boolean isCollecting() {
        return FRAMES.get().peek() != null;
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
