package com.fenrezo.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

// تذكير الجرعات: منبّه عند موعد كل جرعة قادمة في «sched»، وآخر بعد LATE_MS إن لم تُسجَّل.
object Reminders {
    const val CHANNEL = "dose_reminders"
    private const val PREFS = "reminders"
    private const val KEY_SET = "scheduled"   // keys that have alarms set, to cancel stale ones

    fun schedule(ctx: Context) {
        val d = WidgetStore.load(ctx)
        val now = System.currentTimeMillis()
        val off = d?.optBoolean("remindersOn", true) == false
        val want = LinkedHashMap<String, JSONObject>()
        if (d != null && !off) {
            val s = d.optJSONArray("sched")
            for (i in 0 until (s?.length() ?: 0)) {
                val o = s!!.optJSONObject(i) ?: continue
                // A dose already due keeps its late alarm while that is still ahead.
                if (o.optLong("at") + WidgetStore.LATE_MS > now) want[o.optString("key")] = o
            }
        }
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        for (k in p.getStringSet(KEY_SET, emptySet())!! - want.keys) {
            am.cancel(alarm(ctx, k, "", "", "", false))
            am.cancel(alarm(ctx, k, "", "", "", true))
            if (off) cancelNotification(ctx, k)   // reminders turned off: posted ones go too
        }
        for ((k, o) in want) {
            val at = o.optLong("at")
            for (late in listOf(false, true)) {
                val t = if (late) at + WidgetStore.LATE_MS else at
                if (t <= now) continue
                val pi = alarm(ctx, k, o.optString("name"), o.optString("dose"), o.optString("time"), late)
                setAlarm(am, t, pi)
            }
        }
        p.edit().putStringSet(KEY_SET, want.keys.toSet()).apply()
    }

    /** Exact where the app may set exact alarms, else inexact; both fire while the phone idles. */
    internal fun setAlarm(am: AlarmManager, at: Long, pi: PendingIntent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    /** The alarm's broadcast to ReminderReceiver; the data uri keeps each dose (and its late one) apart. */
    private fun alarm(ctx: Context, key: String, name: String, dose: String, time: String, late: Boolean): PendingIntent {
        val i = Intent(ctx, ReminderReceiver::class.java)
            .setData(Uri.fromParts("reminder", key, if (late) "late" else null))
            .putExtra("key", key).putExtra("name", name).putExtra("dose", dose)
            .putExtra("time", time).putExtra("late", late)
        return PendingIntent.getBroadcast(ctx, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun notify(ctx: Context, key: String, name: String, dose: String, time: String, late: Boolean) {
        // On time or late, a reminder only while the dose is still not logged.
        if (!pending(WidgetStore.load(ctx), key)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, Safety.t(ctx, "تذكير الجرعات", "Dose reminders"),
                    NotificationManager.IMPORTANCE_HIGH))
        }
        val id = key.hashCode()
        val text = listOf(name, dose, time).filter { it.isNotBlank() }.joinToString(" · ")
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(if (late) Safety.t(ctx, "جرعة لم تُسجَّل", "Dose not logged")
                else Safety.t(ctx, "حان موعد جرعتك", "Time for your dose"))
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openApp(ctx, "meds", id))
            .setAutoCancel(true)
            .addAction(0, Safety.t(ctx, "أخذتها", "Taken"), doseTaken(ctx, key, id))
            .build()
        // Posting refused (no notification permission): the reminder is lost, nothing else.
        try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: SecurityException) {}
    }

    /** Still in sched and not marked taken in today's list. */
    private fun pending(d: JSONObject?, key: String): Boolean {
        val s = d?.optJSONArray("sched") ?: return false
        if ((0 until s.length()).none { s.optJSONObject(it)?.optString("key") == key }) return false
        val t = d.optJSONArray("today") ?: return true
        return (0 until t.length()).none {
            t.optJSONObject(it)?.let { o -> o.optString("key") == key && o.optString("state") == "taken" } == true
        }
    }

    fun cancelNotification(ctx: Context, key: String) {
        NotificationManagerCompat.from(ctx).cancel(key.hashCode())
    }
}
