// Stand-in for Google Play services Tasks (not served by Maven Central): only the members the project calls.
// A task here is already finished when it is made: it has succeeded, or failed with an exception;
// listeners added to it are called at once.
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private final Exception exception;

    private Task(Exception exception) {
        this.exception = exception;
    }

    public static <T> Task<T> forResult() {
        return new Task<T>(null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<T>(exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
