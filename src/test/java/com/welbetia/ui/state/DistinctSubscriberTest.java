/*
 * Checks that DistinctSubscriber sits between a Store and a Subscriber and passes a new state on
 * only as its Equality callback decides. The store's reducer adds each Add amount to a Count, and
 * dispatch runs through a direct executor.
 */
package com.welbetia.ui.state;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;

public class DistinctSubscriberTest {

    static final class Count implements State {
        final int value;

        Count(int value) {
            this.value = value;
        }
    }

    static final class Add implements Action {
        final int amount;

        Add(int amount) {
            this.amount = amount;
        }
    }

    @Test
    public void onlyStatesTheEqualityLetThroughReachTheDelegate() {
        final List<Integer> seen = new ArrayList<>();
        // Runs each command on the calling thread at once, so the store's work is finished when
        // dispatch returns and the asserts below see it.
        Executor direct = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        Store<Count, Add> store = new Store<>(new Count(0), new Reducer<Count, Add>() {
            @Override
            public Count reduce(Count state, Add action) {
                return new Count(state.value + action.amount);
            }
        }, direct);
        // Lets a state through only when it grew by more than one since the last one passed on.
        store.subscribe(new DistinctSubscriber<>(new Subscriber<Count>() {
            @Override
            public void onChange(Count state) {
                seen.add(state.value);
            }
        }, new DistinctSubscriber.Equality<Count>() {
            @Override
            public boolean isSame(Count current, Count next) {
                return next.value - current.value > 1;
            }
        }));

        // From 0: 1 reaches the delegate first, 2 is held back as only one above 1, and 7 passes
        // as six above 1, so seen ends as 1 and 7.
        store.dispatch(new Add(1));
        store.dispatch(new Add(1));
        store.dispatch(new Add(5));
        assertEquals(7, store.state.value);
        assertEquals(java.util.Arrays.asList(1, 7), seen);
    }
}
