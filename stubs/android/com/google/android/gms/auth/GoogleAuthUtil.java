// Stand-in for Google Play services' GoogleAuthUtil: Google Play services and Google sign-in are on
// no machine here. Tokens come from the Drive replacement: POST {fenrezo.drive.base}/token with
// account=<name>&scope=<scope> gives {"access_token": "..."}; they are cached per (account, scope)
// and Drive root until clearToken. An account not signed in (GoogleSignIn) with the scope throws
// UserRecoverableAuthException, whose intent is the sign-in chooser.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleAuthUtil {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {}

    /** scope is "oauth2:" followed by the scope URI. Blocking: call off the main thread. */
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        String uri = scope.startsWith("oauth2:") ? scope.substring("oauth2:".length()) : scope;
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (signedIn == null || !account.equals(signedIn.getAccount()) || !GoogleSignIn.hasPermissions(signedIn, new Scope(uri))) {
            throw new UserRecoverableAuthException("NeedPermission", GoogleSignIn.getClient(context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope(uri)).build()).getSignInIntent());
        }
        String root = System.getProperty("fenrezo.drive.base");
        if (root == null || root.trim().isEmpty()) root = "https://www.googleapis.com";
        String key = root + "\n" + account.name + "\n" + uri;
        String cached = TOKENS.get(key);
        if (cached != null) return cached;
        HttpURLConnection c = (HttpURLConnection) new URL(root.replaceAll("/+$", "") + "/token").openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "account=" + URLEncoder.encode(account.name, "UTF-8") + "&scope=" + URLEncoder.encode(uri, "UTF-8");
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            if (code != 200) throw new GoogleAuthException("token HTTP " + code);
            String token;
            try (InputStream in = c.getInputStream()) { token = new JSONObject(readAll(in)).getString("access_token"); }
            catch (JSONException e) { throw new GoogleAuthException("token answer: " + e.getMessage()); }
            TOKENS.put(key, token);
            return token;
        } finally {
            c.disconnect();
        }
    }

    /** Drops a cached token, so the next getToken for its account and scope fetches a fresh one. */
    public static void clearToken(Context context, String token) {
        TOKENS.values().removeIf(token::equals);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }
}
