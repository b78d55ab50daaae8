// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient (not on the
// class path). The sign-in intent carries the action SIGN_IN_ACTION; whoever answers it returns the
// account name in the extra AccountManager.KEY_ACCOUNT_NAME ("authAccount").
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION);
    }

    // Forgets the remembered account.
    public Task<Void> signOut() {
        GoogleSignIn.preferences(context).edit().remove(GoogleSignIn.KEY_ACCOUNT).commit();
        return new DoneTask<>(null, null);
    }
}
