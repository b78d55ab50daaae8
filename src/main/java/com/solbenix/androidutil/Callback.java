package com.solbenix.androidutil;

/**
 * A one-method listener that receives a single value.
 */
@FunctionalInterface
public interface Callback<T> {
    void call(T t);
}
