package com.welbetia.ui.state;

/**
 * Wraps a subscriber and decides through Equality which states reach it. The first state always
 * goes through.
 */
public final class DistinctSubscriber<S extends State> implements Subscriber<S> {
    private final Subscriber<S> delegate;

    private final Equality<S> comparator;

    private S lastState;

    public DistinctSubscriber(Subscriber<S> delegate, Equality<S> comparator) {
        this.delegate = delegate;
        this.comparator = comparator;
    }

    /**
     * While nothing has been passed on yet, any state is delivered and becomes lastState.
     */
    @Override
    public final void onChange(S state) {
        if (lastState == null) {
            setAndNotify(state);
        } else if (comparator.isSame(lastState, state)) {
            // A later state is delivered only when isSame returns true. Otherwise it is dropped,
            // and lastState stays the last delivered state.
            setAndNotify(state);
        }
    }

    /**
     * lastState is set before the delegate runs, so the next comparison uses this state even if
     * the delegate throws.
     */
    private void setAndNotify(S state) {
        this.lastState = state;
        this.delegate.onChange(state);
    }

    /**
     * Used by [DistinctSubscriber] to precisely determine
     * whether it needs to notify its [Subscriber] delegate about
     * incoming state change. Results of this operation may determine
     * view behavior, so you need to be careful when you implement this
     * method.
     *
     * @param <S> Type of processed [State] instance
     */
    public interface Equality<S> {

        /**
         * Get called every time a new [State] reaches the DistinctSubscriber
         * after the first one.
         *
         * @param current [State] last passed on to the delegate
         * @param next    New [State] sent to DistinctSubscriber
         * @return true if the delegate should be notified about [next]
         */
        boolean isSame(S current, S next);

    }
}
