// Stand-in for Google Play services' GoogleSignInClient: Google Play services and Google sign-in
// are on no machine here. The sign-in intent is the system's account chooser for "com.google"
// accounts; its result goes to GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;
import java.util.Set;

public final class GoogleSignInClient {
    private final Set<String> scopes;

    GoogleSignInClient(Set<String> scopes) { this.scopes = scopes; }

    public Intent getSignInIntent() {
        // The chooser's result carries only the account, so the scopes asked for wait here.
        GoogleSignIn.pendingScopes = scopes;
        return AccountManager.newChooseAccountIntent(null, null, new String[] {GoogleSignIn.ACCOUNT_TYPE}, null, null, null, null);
    }
}
