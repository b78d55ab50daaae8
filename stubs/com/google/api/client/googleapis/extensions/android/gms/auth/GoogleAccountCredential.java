// Stand-in for google-api-client-android's
// com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential (its real class
// needs Play services, which are not on the class path). It fetches no token: each request carries
// "Authorization: Bearer <selected account name>", which the Drive stand-in server accepts.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private String accountName;

    private GoogleAccountCredential() {
    }

    // The scopes are not checked: the stand-in server grants every request.
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        accountName = account == null ? null : account.name;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (accountName != null) {
            request.getHeaders().setAuthorization("Bearer " + accountName);
        }
    }
}
