// Stand-in for Play Services' Task, written from the app's calls (GoogleLoginActivity): an
// already finished task holding a result or the failure.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception failure;

    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /**
     * A failure of another type comes as a plain RuntimeException, not the
     * RuntimeExecutionException Play Services throws.
     */
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (failure != null) {
            if (type.isInstance(failure)) throw type.cast(failure);
            throw new RuntimeException(failure);
        }
        return result;
    }
}
