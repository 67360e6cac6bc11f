/*
 * Holds the check-in feature that tells family the user is safe, with its labels chosen per
 * language. t picks the Arabic or English text from AppLock's UI language. sendCheckin posts the
 * chosen kind to the app server with the saved session token. Only when the server accepts does it
 * store the kind and time in the "safety" preferences, which status later reads to describe
 * today's check-in. refresh repaints the widgets and the lock screen so they show the new state.
 */
package com.fenrezo.app

import android.app.PendingIntent
import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** تطمين الأهل (شاشة القفل) ونصوص الأدوات بلغة الواجهة. */
object Safety {
    /**
     * Preferences file that sendCheckin writes and status reads, under the keys last_at and
     * last_kind.
     */
    private const val PREFS = "safety"

    /** Arabic or English by the UI language. */
    fun t(ctx: Context, ar: String, en: String) = if (AppLock.isEn(ctx)) en else ar

    /**
     * The call is fully qualified so it reaches the package-level openApp; inside this object an
     * unqualified openApp would resolve to this member and call itself forever.
     */
    fun openApp(ctx: Context, target: String, req: Int): PendingIntent = com.fenrezo.app.openApp(ctx, target, req)

    private fun kindName(ctx: Context, kind: String) = when (kind) {
        "arrived" -> t(ctx, "وصلت وجهتي", "Arrived")
        "home" -> t(ctx, "وصلت المنزل", "Home safe")
        else -> t(ctx, "أنا بخير", "I'm OK")
    }

    /** آخر تطمين أُرسل من هذا الهاتف اليوم (النوع والساعة)، أو أنه لم يُرسل شيء اليوم. */
    fun status(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // 0 is the default when no check-in was ever saved.
        val at = p.getLong("last_at", 0L)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Compares calendar days as yyyy-MM-dd strings in the device time zone. A check-in saved
        // at 23:50 reads as "none today" once midnight passes. Locale.US keeps the digits ASCII so
        // both strings format the same way.
        if (at == 0L || day.format(Date(at)) != day.format(Date()))
            return t(ctx, "لم تُرسل تطمينًا اليوم", "No check-in sent today")
        val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(at))
        val kind = kindName(ctx, p.getString("last_kind", "ok") ?: "ok")
        return t(ctx, "أُرسل «$kind» الساعة $time", "“$kind” sent at $time")
    }

    /** POST /api/checkin {kind} with the session token; returns success and the message to show. */
    fun sendCheckin(ctx: Context, kind: String): Pair<Boolean, String> {
        // Without a session token nothing is sent and the sign-in prompt is returned.
        val token = UpdateChecker.token(ctx)
            ?: return false to t(ctx, "سجّل الدخول في التطبيق أولًا لتطمين أهلك", "Sign in to the app first to reassure your family")
        // An exception from connecting, writing or reading returns the no-connection message at
        // once, so the pair below exists only when a status code was read.
        val (code, text) = try {
            val conn = URL(Server.BASE.trimEnd('/') + "/api/checkin").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("content-type", "application/json")
            conn.setRequestProperty("authorization", "Bearer $token")
            // Sends a body such as {"kind":"home"} encoded as UTF-8.
            conn.outputStream.use { it.write(JSONObject().put("kind", kind).toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // For non-2xx codes the body comes from errorStream, which can be null; the ?. calls
            // and orEmpty turn that into "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.readText().orEmpty()
            conn.disconnect()
            code to text
        } catch (e: Exception) {
            return false to t(ctx, "تعذّر الاتصال — حاول مرة أخرى", "No connection — try again")
        }
        // A rejected request shows its status, for example 401 when the token is no longer
        // accepted.
        if (code !in 200..299) return false to t(ctx, "لم يقبل الخادم التطمين ($code)", "The server refused the check-in ($code)")
        // A missing or unparsable body counts as 0 relatives notified; the check-in is still
        // reported as sent.
        val n = runCatching { JSONObject(text).optInt("notified", 0) }.getOrDefault(0)
        // The kind and time are saved only after a 2xx reply, so status never reports a check-in
        // the server refused.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("last_kind", kind).putLong("last_at", System.currentTimeMillis()).apply()
        return true to t(ctx, "وصل تطمينك إلى $n من أهلك", "Check-in sent to $n of your family")
    }

    /** Repaints what shows safety state: the WidgetExtra widgets and the lock screen. */
    fun refresh(ctx: Context) {
        // Widgets repaint first, then the lock screen is told its state changed.
        WidgetExtra.refresh(ctx)
        LockScreen.notifyChanged(ctx)
    }
}
