/*
 * Runs as a WorkManager CoroutineWorker that polls the server for active family SOS records using
 * the stored session token. It raises an SosAlarm once per new record id. The ids already alerted
 * on persist in the same preferences so later runs do not alarm again.
 */
package com.fenrezo.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FamilyWatch(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("fenrezo", Context.MODE_PRIVATE)
        // Without a session token there is nothing to poll, so the run ends as a success and
        // WorkManager does not retry it.
        val token = prefs.getString("session_token", null) ?: return Result.success()

        return runCatching {
            val url = URL(Server.BASE.trimEnd('/') + "/api/family/sos")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("authorization", "Bearer $token")
            }
            val code = conn.responseCode
            // A non-2xx response is also reported as success, so only thrown errors such as
            // timeouts or bad JSON reach the retry below.
            if (code !in 200..299) {
                conn.disconnect()
                return Result.success()
            }
            val body = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            val active = JSONObject(body).optJSONArray("active") ?: return Result.success()

            // A copy is made because the set returned by SharedPreferences must not be modified in
            // place.
            val seen = prefs.getStringSet("sos_seen", emptySet())!!.toMutableSet()
            for (i in 0 until active.length()) {
                val r = active.optJSONObject(i) ?: continue
                val id = r.optString("id")
                if (id.isBlank() || id in seen) continue
                // The first word of the trimmed name is used, with a fixed Arabic fallback when it
                // is blank.
                val who = r.optString("name").trim().split(" ").firstOrNull().orEmpty().ifBlank { "قريبك" }
                val kind = r.optString("kind")
                SosAlarm.start(
                    applicationContext,
                    id,
                    if (kind == "fall") "$who ربما سقط" else "$who يحتاج إلى مساعدة",
                    "اضغط لعرض موقعه الآن",
                )
                seen.add(id)
            }
            // Keep at most 50 ids so the set stays bounded; ids still active sort last, so they stay.
            val live = (0 until active.length()).map { active.optJSONObject(it)?.optString("id") }
            // Example: with 60 stored ids of which 5 are still active, the 55 stale ones sort
            // first and takeLast(50) drops 10 of them.
            prefs.edit().putStringSet("sos_seen", seen.sortedBy { it in live }.takeLast(50).toSet()).apply()
            Result.success()
        }.getOrElse { Result.retry() }
    }
}
