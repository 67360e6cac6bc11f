/*
 * Polls the server for new account updates in the background and posts one notification per
 * returned item. WorkManager runs doWork periodically once schedule has enqueued it. Each run
 * reads the session token and a "since" cursor from the shared preferences, calls the updates
 * endpoint with the token as a bearer header, notifies each item, and then moves the cursor to the
 * server's "now" value. The companion's token helpers use the same preferences file, so a token
 * saved through saveToken is what the next run sends.
 */
package com.fenrezo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// يفحص تحديثات الحساب دوريًا من WorkManager ويُصدر إشعارًا لكل عنصر جديد.
// يحتاج رمز الجلسة المحفوظ في التفضيلات.
class UpdateChecker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val sp = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Without a token the run ends as success rather than retry, so WorkManager waits for the
        // next period instead of backing off.
        val token = sp.getString(KEY_TOKEN, null) ?: return Result.success()
        val since = sp.getString(KEY_SINCE, null)
        // Any exception, such as a network or JSON error, turns into retry and leaves the cursor
        // unchanged.
        return try {
            val base = Server.BASE.trimEnd('/')
            // On the first run there is no cursor, so the query string is omitted entirely.
            val url = URL("$base/api/me/updates" + (since?.let { "?since=$it" } ?: ""))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("authorization", "Bearer $token")
                connectTimeout = 15000; readTimeout = 15000
            }
            // A non-200 reply counts as success, and the cursor stays put, so the next period asks
            // for the same window again.
            if (conn.responseCode != 200) return Result.success()
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val items = json.optJSONArray("items") ?: return Result.success()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // The notification id comes from the item id's hashCode, so an item delivered
                // twice replaces its earlier notification instead of stacking.
                notify(item.optString("title"), item.optString("body"), item.optString("id").hashCode())
            }
            val now = json.optString("now")
            // The cursor only advances after every item is notified, and only when the reply
            // carries "now".
            if (now.isNotEmpty()) sp.edit().putString(KEY_SINCE, now).apply()
            Result.success()
        } catch (e: Exception) { Result.retry() }
    }

    private fun notify(title: String, body: String, id: Int) {
        // Items without a title are skipped with no notification.
        if (title.isEmpty()) return
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "تحديثات حسابك", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "تأكيد حجز، أو وصول نتيجة تحليل"
            })
        }
        // Passing the notification id as the request code keeps each notification's PendingIntent
        // separate.
        val pi = PendingIntent.getActivity(applicationContext, id,
            Intent(applicationContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title).setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(pi).build()
        // SecurityException is swallowed, for example when notification permission has not been
        // granted.
        try { NotificationManagerCompat.from(applicationContext).notify(id, n) } catch (_: SecurityException) {}
    }

    companion object {
        private const val CHANNEL = "account_updates"
        private const val WORK = "fenrezo_updates"
        const val PREFS = "fenrezo"
        const val KEY_TOKEN = "session_token"
        private const val KEY_SINCE = "updates_since"

        /** يجدول الفحص الدوري (كل 30 دقيقة، وقتما تتوفر الشبكة). */
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequest.Builder(UpdateChecker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With KEEP, calling schedule again leaves an existing schedule untouched instead of
            // restarting its 30-minute timer.
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
        }
        fun token(ctx: Context): String? =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        fun saveToken(ctx: Context, t: String?) {
            // Passing null removes the key, so later runs return early without polling.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, t).apply()
        }
    }
}
