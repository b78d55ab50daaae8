// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount (not on the
// class path): a signed-in Google account, known by its e-mail address.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    static final String ACCOUNT_TYPE = "com.google";

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public Account getAccount() {
        return new Account(email, ACCOUNT_TYPE);
    }

    public String getEmail() {
        return email;
    }
}
