// Stand-in for Play services' com.google.android.gms.tasks.Task (not on the class path): the result of
// an already finished call, read with getResult.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    // Returns the result, or throws the failure when it is of the given type.
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
