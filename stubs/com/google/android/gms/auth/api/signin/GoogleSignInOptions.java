// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions (not on the
// class path): what a sign-in asks for (e-mail, id, scopes).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /**
     * Asks for neither e-mail nor id here, whereas Play services' DEFAULT_SIGN_IN already requests
     * the user's id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(false, false, Collections.<Scope>emptySet());

    private final boolean email;
    private final boolean id;
    private final Set<Scope> scopes;

    private GoogleSignInOptions(boolean email, boolean id, Set<Scope> scopes) {
        this.email = email;
        this.id = id;
        this.scopes = scopes;
    }

    public static final class Builder {
        private boolean email;
        private boolean id;
        private final Set<Scope> scopes = new LinkedHashSet<>();

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            id = options.id;
            scopes.addAll(options.scopes);
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, id, Collections.unmodifiableSet(new LinkedHashSet<>(scopes)));
        }
    }
}
