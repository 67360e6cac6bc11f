/*
 * Backs up app data as files in the hidden Drive appDataFolder, using raw HTTP calls. A caller
 * signs in with client, checks account, then calls upload, list or download off the main thread.
 * Each of these gets an OAuth token through withToken, which clears the token and runs its block
 * once more when read reports a 401. Consent failures surface as UserRecoverableAuthException,
 * which recoverIntent turns into an intent to launch.
 */
package com.fenrezo.app

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google Drive backup into the APP DATA FOLDER (scope drive.appdata) — a hidden,
 * app-private area: nothing appears in the user's Drive, and only this app can read it.
 * REST via HttpURLConnection; token via GoogleAuthUtil.
 */
object DriveBackup {
    const val SCOPE = "https://www.googleapis.com/auth/drive.appdata"
    /**
     * The getter reads the system property on every access, so the host can be redirected at
     * runtime; googleapis.com is the default.
     */
    private val API get() = System.getProperty("fenrezo.drive.base", "https://www.googleapis.com") + "/drive/v3/files"
    private val UPLOAD get() = System.getProperty("fenrezo.drive.base", "https://www.googleapis.com") + "/upload/drive/v3/files"
    /**
     * After an upload, only the first KEEP files of the newest-first listing survive pruning.
     */
    private const val KEEP = 3

    fun client(act: Activity): GoogleSignInClient = GoogleSignIn.getClient(
        act, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail().requestScopes(Scope(SCOPE)).build()
    )

    /** The signed-in account if it's linked AND holds the Drive scope; else null. */
    fun account(ctx: Context): GoogleSignInAccount? =
        GoogleSignIn.getLastSignedInAccount(ctx)?.takeIf {
            // An account without the Drive scope, or with a null Account, could not be used to
            // fetch a token.
            GoogleSignIn.hasPermissions(it, Scope(SCOPE)) && it.account != null
        }

    /** Blocking token fetch — call off the main thread. Throws
     *  UserRecoverableAuthException when consent is needed (launch its intent). */
    @Suppress("DEPRECATION")
    private fun token(ctx: Context, acc: Account): String =
        GoogleAuthUtil.getToken(ctx, acc, "oauth2:$SCOPE")

    /**
     * Only read throws this, on HTTP 401, and only withToken catches it.
     */
    private class AuthExpired : Exception()

    private inline fun <T> withToken(ctx: Context, acc: Account, call: (String) -> T): T {
        val t = token(ctx, acc)
        // The whole block reruns with a fresh token, so an upload re-sends its POST; a second 401
        // propagates.
        return try { call(t) } catch (e: AuthExpired) {
            @Suppress("DEPRECATION") GoogleAuthUtil.clearToken(ctx, t)
            call(token(ctx, acc))
        }
    }

    private fun open(url: String, method: String, tok: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 20000; readTimeout = 60000
            setRequestProperty("Authorization", "Bearer $tok")
        }

    private fun read(c: HttpURLConnection): ByteArray {
        val code = c.responseCode
        if (code == 401) throw AuthExpired()
        // The error stream can be null, in which case an empty body is used.
        val s = if (code in 200..299) c.inputStream else c.errorStream
        val bytes = s?.use { it.readBytes() } ?: ByteArray(0)
        // Only the first 200 characters of the error body go into the message.
        if (code !in 200..299) throw IllegalStateException("Drive HTTP $code ${String(bytes).take(200)}")
        return bytes
    }

    /** Multipart upload of the backup file; prunes older appData backups. */
    fun upload(ctx: Context, acc: Account, name: String, data: ByteArray): JSONObject =
        withToken(ctx, acc) { tok ->
            val boundary = "im" + System.currentTimeMillis()
            // Naming appDataFolder as the parent puts the file in the app-private space rather
            // than the visible Drive.
            val meta = JSONObject().put("name", name)
                .put("parents", JSONArray().put("appDataFolder")).toString()
            val c = open("$UPLOAD?uploadType=multipart&fields=id,name,size,modifiedTime",
                "POST", tok)
            c.doOutput = true
            c.setRequestProperty("Content-Type", "multipart/related; boundary=$boundary")
            // Body layout: a JSON metadata part, then the raw data part, then the closing boundary
            // ending in "--".
            c.outputStream.use { out ->
                out.write("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$meta\r\n".toByteArray())
                out.write("--$boundary\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
                out.write(data)
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            val created = JSONObject(String(read(c)))
            // Pruning failures are swallowed, so a successful upload still returns its metadata;
            // with 5 files listed, indices 3 and 4 are deleted.
            runCatching {                                   // prune: keep newest KEEP
                val files = listWith(tok)
                for (i in KEEP until files.length()) delete(tok, files.getJSONObject(i).getString("id"))
            }
            created
        }

    private fun listWith(tok: String): JSONArray {
        // Only files whose names contain this prefix are listed or pruned.
        val q = java.net.URLEncoder.encode("name contains 'instamedical-' and trashed = false", "UTF-8")
        // Sorting by modifiedTime descending makes index 0 the newest; at most 20 files come back.
        val c = open("$API?spaces=appDataFolder&orderBy=modifiedTime%20desc&pageSize=20" +
            "&q=$q&fields=files(id,name,size,modifiedTime)", "GET", tok)
        return JSONObject(String(read(c))).optJSONArray("files") ?: JSONArray()
    }

    fun list(ctx: Context, acc: Account): JSONArray = withToken(ctx, acc) { listWith(it) }

    /**
     * alt=media returns the file content instead of its metadata.
     */
    fun download(ctx: Context, acc: Account, id: String): ByteArray = withToken(ctx, acc) { tok ->
        read(open("$API/${java.net.URLEncoder.encode(id, "UTF-8")}?alt=media", "GET", tok))
    }

    private fun delete(tok: String, id: String) {
        val c = open("$API/${java.net.URLEncoder.encode(id, "UTF-8")}", "DELETE", tok)
        // Reading responseCode sends the request; any failure is ignored and the file stays.
        runCatching { c.responseCode }
        c.disconnect()
    }

    /** If this error is the OAuth consent prompt, return the intent to launch. */
    fun recoverIntent(e: Throwable): Intent? =
        (e as? UserRecoverableAuthException)?.intent
}
