// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignIn (not on the class
// path). There is no account until a sign-in result names one in the extra
// AccountManager.KEY_ACCOUNT_NAME ("authAccount"); that account is kept in the SharedPreferences
// "google_sign_in_stand_in" of the application context until the client signs out.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String PREFS_NAME = "google_sign_in_stand_in";
    static final String KEY_ACCOUNT = "account";

    // Status code of a sign-in that ended without an account (cancelled).
    static final int SIGN_IN_CANCELLED = 12501;

    // Where a sign-in result is remembered: the context of the latest client or look-up.
    private static Context storageContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        storageContext = applicationContext(context);
        return new GoogleSignInClient(storageContext, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        storageContext = applicationContext(context);
        String name = preferences(storageContext).getString(KEY_ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return new DoneTask<>(null,
                    new ApiException(SIGN_IN_CANCELLED + ": the sign-in result names no account"));
        }

        if (storageContext != null) {
            preferences(storageContext).edit().putString(KEY_ACCOUNT, name).commit();
        }

        return new DoneTask<>(new GoogleSignInAccount(name), null);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static Context applicationContext(Context context) {
        Context app = context.getApplicationContext();
        return app == null ? context : app;
    }
}
