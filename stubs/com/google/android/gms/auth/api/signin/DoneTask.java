// Part of the Google sign-in stand-in (Play services' sign-in API is not on the class path): a
// finished com.google.android.gms.tasks.Task holding a result or a failure.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;

final class DoneTask<T> extends Task<T> {
    private final T result;
    private final Exception failure;

    DoneTask(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (failure == null) {
            return result;
        }

        if (exceptionType.isInstance(failure)) {
            throw exceptionType.cast(failure);
        }

        throw new RuntimeException(failure);
    }
}
