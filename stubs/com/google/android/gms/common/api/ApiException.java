// Stand-in for Play services' com.google.android.gms.common.api.ApiException (not on the class path):
// the checked failure of a Play services call.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
