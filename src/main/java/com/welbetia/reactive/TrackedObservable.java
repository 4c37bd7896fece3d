/*
 * Backs an RxJava Observable that recomputes a value whenever a change source read during the last
 * computation signals a change. Each subscription builds one listener and runs it once right away.
 * On every run it moves that listener from the old sources to the sources Preconditions.collect
 * returned for the new run. A run that reads no sources completes the stream.
 */
package com.welbetia.reactive;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.ChangeSource;
import com.welbetia.async.Preconditions;
import com.welbetia.async.TaskException;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

final class TrackedObservable<T> implements ObservableOnSubscribe<T> {
    final Set<ChangeListener> observers;
    final Callable<? extends T> callable;
    /**
     * Created in the constructor, so its stack trace shows where the observable was built; it is
     * emitted as the error when the callable returns null, which RxJava does not accept as a
     * value.
     */
    final Throwable creationTrace;
    List<ChangeSource> subscribers;

    TrackedObservable(Callable<? extends T> callable, Set<ChangeListener> observers) {
        this.subscribers = (List)(new ArrayList());

        this.callable = callable;
        this.observers = observers;
        this.creationTrace = new Throwable();
    }

    @Override
    public final void subscribe(final ObservableEmitter<T> emitter) throws Exception {
        final List<ChangeSource> sources = new ArrayList<ChangeSource>();
        final ChangeListener listener = new ChangeListener() {
            @Override
            public final void onChange() {

                Preconditions.Body body = new Preconditions.Body() {

                    @Override
                    public final void run() throws TaskException {
                        try {
                            T value = callable.call();
                            if (value == null) {
                                emitter.onError(creationTrace);
                            } else {
                                emitter.onNext(value);
                            }
                        } catch (Exception ex) {
                            emitter.onError(ex);
                        }

                    }
                };

                // Re-register with the sources read while computing the value
                List<ChangeSource> newSubscribers = Preconditions.collect(body);
                for (ChangeSource subscriber : sources) {
                    // Inside onChange, this is the listener itself, which is the same object that
                    // dispose later removes.
                    subscriber.removeListener(this);
                }

                for (ChangeSource source : newSubscribers) {
                    source.addListener(this);
                }

                subscribers = newSubscribers;
                sources.clear();
                sources.addAll(newSubscribers);

                if (newSubscribers.isEmpty()) emitter.onComplete();

            }
        };
        // The listener joins the shared set before its first run, and dispose takes it out again.
        this.observers.add(listener);
        listener.onChange();

        emitter.setDisposable(new Disposable() {
            @Override
            public final void dispose() {
                for (ChangeSource s : sources) {
                    s.removeListener(listener);
                }
                observers.remove(listener);
            }

            // Reports disposed once the current source list is empty, which is also true right
            // after a run that read nothing.
            @Override
            public final boolean isDisposed() { return sources.isEmpty(); }
        });
    }
}
