package com.welbetia.reactive;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.QueryResult;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TrackedObservables {
    private static Set<ChangeListener> observers;
    public static TrackedObservables instance;

    static {
        new TrackedObservables();

    }

    private TrackedObservables() {

        instance = (TrackedObservables)this;
        // This set is shared by every tracked observable; a LinkedHashSet keeps listeners in
        // insertion order and holds each one at most once.
        observers = (Set)new LinkedHashSet();
    }

    /**
     * Each subscription calls trackedGetter again and emits its new value whenever a source it
     * read changes. It is subscribed on the main thread, where the sources change, so no change
     * falls between the getter's first read and the listening to what it read.
     */
    public static final <T> Observable<T> createTracked(Function0<? extends T> trackedGetter) {
        Observable observable = Observable.create(new TrackedObservable(new TrackedCallable(trackedGetter), TrackedObservables.observers))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        return observable;
    }

    /**
     * Emits the list's contents each time the tracked pending state is false.
     */
    public static final <T> Observable<List<T>> fromTracked(final QueryResult<T> queryResult) {
        final class IsPendingGetter extends Lambda implements Function0 {
            IsPendingGetter() { super(0); }

            @Override
            public final Object invoke() { return queryResult.isPending(); }
        }

        // The getter yields isPending(); pending states are filtered out, so the list is read only
        // once loading has finished.
        Observable observable = createTracked(new IsPendingGetter()).filter(NotEmptyPredicate.INSTANCE).map(new Function() {
            @Override
            public final Object apply(Object t) {
                return queryResult.get();
            }
        });
        return observable;
    }
}
