// Stand-in for Google Play services' GoogleSignInAccount: Google Play services and Google sign-in
// are on no machine here; the account is one of the device's AccountManager accounts of type
// "com.google", with the scopes it was signed in with.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import java.util.Set;

public final class GoogleSignInAccount {
    private final Account account;
    final Set<String> scopes;

    GoogleSignInAccount(Account account, Set<String> scopes) {
        this.account = account;
        this.scopes = scopes;
    }

    public Account getAccount() { return account; }

    public String getEmail() { return account.name; }
}
