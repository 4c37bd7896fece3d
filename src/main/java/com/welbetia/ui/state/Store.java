/*
 * With a single-threaded executor such as LooperExecutor, actions are reduced one at a time in
 * dispatch order, and that executor drops actions dispatched before its start().
 */
package com.welbetia.ui.state;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Encapsulates state management.
 * Dispatched actions are reduced on the executor and the
 * resulting state is passed to all subscribers.
 */
public final class Store<S extends State, A extends Action> {

    public S state;

    Reducer<S, A> reducer;

    private Executor executor;

    /**
     * Copy-on-write list: a subscriber added during a notification pass is not called in that
     * pass, because iteration walks a snapshot.
     */
    public List<Subscriber<S>> subscribers;

    public Store(S initialState, Reducer<S, A> reducer, Executor executor) {
        this.state = initialState;
        this.reducer = reducer;
        this.subscribers = new CopyOnWriteArrayList<>();
        this.executor = executor;
    }

    public final void dispatch(final A action) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The reducer gets the state left by the previous action; each subscriber then
                // receives the new state.
                Store.this.state = Store.this.reducer.reduce(Store.this.state, action);

                for (Subscriber<S> subscriber : Store.this.subscribers) {
                    subscriber.onChange(Store.this.state);
                }
            }
        });
    }

    public final void subscribe(Subscriber<S> subscriber) {
        this.subscribers.add(subscriber);
    }
}
