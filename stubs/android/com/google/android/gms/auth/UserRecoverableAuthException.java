// Stand-in for Google Play services' UserRecoverableAuthException: Google Play services and Google
// sign-in are on no machine here. Its intent is the sign-in account chooser; its result, given to
// GoogleSignIn.getSignedInAccountFromIntent, records the account with the scope that was missing.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() { return intent == null ? null : new Intent(intent); }
}
