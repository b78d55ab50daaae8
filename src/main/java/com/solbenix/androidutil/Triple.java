package com.solbenix.androidutil;

import android.util.Pair;

/**
 * A convenience definition of a 3-element tuple.
 */
public class Triple<A, B, C> extends Pair<A, B> {
    public final C third;

    /**
     * Extends Pair, so first and second hold a and b; third holds c.
     */
    public Triple(A a, B b, C c) {
        super (a, b);
        third = c;
    }
}
