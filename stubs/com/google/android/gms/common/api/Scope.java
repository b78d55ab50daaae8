// Stand-in for Play services' com.google.android.gms.common.api.Scope (not on the class path): an
// OAuth scope named by its URI.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
