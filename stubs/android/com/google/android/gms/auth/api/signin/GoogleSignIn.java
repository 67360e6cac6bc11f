// Stand-in for Google Play services' GoogleSignIn: Google Play services and Google sign-in are on no
// machine here. Signing in picks one of the device's AccountManager accounts of type "com.google"
// (GoogleSignInClient.getSignInIntent); the chosen account and the scopes its client asked for are
// kept in the app's SharedPreferences "gms_signin" as the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    static volatile Set<String> pendingScopes = Collections.emptySet();

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options.scopes);
    }

    /** The chooser's result: succeeds when it names an existing "com.google" account, and records it. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Context ctx = ActivityThread.currentApplication();
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        Account account = name == null ? null : find(ctx, name);
        if (account == null) return Tasks.forException(new Exception("sign-in canceled or no such account"));
        Set<String> scopes = pendingScopes;
        prefs(ctx).edit().putString("account", name).putStringSet("scopes", scopes).apply();
        return Tasks.forResult(new GoogleSignInAccount(account, scopes));
    }

    /** The last signed-in account, or null when none or the account is gone from the device. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences p = prefs(context);
        String name = p.getString("account", null);
        Account account = name == null ? null : find(context, name);
        if (account == null) return null;
        return new GoogleSignInAccount(account, new HashSet<>(p.getStringSet("scopes", Collections.emptySet())));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) return false;
        for (Scope s : scopes) if (!account.scopes.contains(s.getScopeUri())) return false;
        return true;
    }

    private static Account find(Context ctx, String name) {
        for (Account a : AccountManager.get(ctx).getAccountsByType(ACCOUNT_TYPE)) if (a.name.equals(name)) return a;
        return null;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("gms_signin", Context.MODE_PRIVATE);
    }
}
