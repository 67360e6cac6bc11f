// Stand-in for Google Play services' GoogleSignInOptions: Google Play services and Google sign-in
// are on no machine here; the options are only the scopes a client asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new LinkedHashSet<>());

    final Set<String> scopes;

    private GoogleSignInOptions(Set<String> scopes) { this.scopes = scopes; }

    public static final class Builder {
        private final Set<String> scopes;

        public Builder(GoogleSignInOptions options) { scopes = new LinkedHashSet<>(options.scopes); }

        public Builder requestEmail() { return this; }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope.getScopeUri());
            for (Scope s : scopes) this.scopes.add(s.getScopeUri());
            return this;
        }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(new LinkedHashSet<>(scopes)); }
    }
}
