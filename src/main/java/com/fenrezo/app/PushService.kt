/*
 * Handles Firebase Cloud Messaging traffic and keeps the server's copy of this device's push token
 * current. onMessageReceived routes each push by its data field "kind": account deletion purges
 * local data, SOS goes to SosAlarm, check-ins go to their own channel, and everything else goes to
 * the general channel. Every tapped notification carries the push data, minus title and body, as a
 * "notif:"-prefixed JSON string in the "open" extra for MainActivity. For tokens, onNewToken or
 * syncToken stores the token in the "fenrezo" prefs, and registerToken POSTs it only when that
 * same prefs file holds a "session_token".
 */
package com.fenrezo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Receives FCM messages and shows them as system notifications.
 *
 * SOS pushes are handed to SosAlarm, check-ins get their own channel, and an
 * "account_deleted" push wipes the account's data from the device.
 */
class PushService : FirebaseMessagingService() {

    /**
     * Firebase calls this when the token changes. The token is saved before registering, so if no
     * session exists yet, a later registerToken(ctx) with no token argument can still send it from
     * the prefs.
     */
    override fun onNewToken(token: String) {
        getSharedPreferences("fenrezo", Context.MODE_PRIVATE).edit().putString(KEY_PUSH_TOKEN, token).apply()
        registerToken(this, token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // The account was deleted on the server: purge its data from the device.
        if (msg.data["kind"] == "account_deleted") {
            accountDeleted(this)
            return
        }

        // A title is required: the notification title wins, then the data title. If both are
        // missing the push is dropped silently. The body falls back to an empty string.
        val title = msg.notification?.title ?: msg.data["title"] ?: return
        val body = msg.notification?.body ?: msg.data["body"] ?: ""
        val data = msg.data

        // Push payload (without title/body) handed to MainActivity when the
        // notification is tapped.
        val payloadObj = JSONObject().apply {
            // Example: data {kind: "checkin", checkinId: "7", title: "Hi"} yields a payload object
            // holding only kind and checkinId, so pending becomes "notif:" followed by that JSON.
            data.forEach { (k, v) -> if (k != "title" && k != "body") put(k, v) }
        }
        val pending = "notif:" + payloadObj.toString()

        // SOS is handled entirely by SosAlarm.
        if (data["kind"] == "sos") {
            // A missing sosId is passed as an empty string. Returning here means no regular
            // notification is posted for an SOS.
            SosAlarm.start(this, data["sosId"] ?: "", title, body)
            return
        }
        // The SOS was resolved: silence this device's alarm.
        if (data["kind"] == "sos-resolved") SosAlarm.stop(this)

        // Family check-ins go to their own channel.
        if (data["kind"] == "checkin") {
            // The notification id is the hashCode of checkinId, or of the title when there is
            // none. A later push with the same checkinId therefore replaces the earlier
            // notification instead of adding a second one.
            showCheckin(this, title, body, (data["checkinId"] ?: title).hashCode(), pending)
        } else {
            // The id falls back from sosId to nid to kind to title. For example, two pushes with
            // kind "booking" and no nid share one id and replace each other. A "sos-resolved" push
            // also reaches this point after stopping the alarm, so it is posted as a normal
            // notification.
            val notifId = data["sosId"] ?: data["nid"] ?: data["kind"] ?: title
            show(this, title, body, notifId.hashCode(), pending)
        }
    }

    companion object {
        /**
         * The general channel id is re-created on every call to show.
         */
        private const val CHANNEL = "account_updates"

        /** Own channel for family check-in notifications. */
        const val CHECKIN_CHANNEL = "family_checkins_v2"
        /** Earlier channel id for check-ins, deleted when found. */
        private const val CHECKIN_CHANNEL_OLD = "family_checkins"

        /** SharedPreferences keys (in the "fenrezo" prefs). */
        const val KEY_PUSH_TOKEN = "push_token"
        const val KEY_ACCOUNT_DELETED = "account_deleted_pending"

        /** The account behind this phone was deleted by the server (push
         *  `kind: "account_deleted"`): stop the siren, disable lock-screen cards,
         *  clear widgets and care data, cancel all notifications, then flag the
         *  app to log out on its next load. Each step is independent, so one
         *  failure doesn't stop the rest. */
        fun accountDeleted(ctx: Context) {
            // The alarm is stopped first, so the siren ends even if a later step throws.
            runCatching { SosAlarm.stop(ctx) }
            runCatching { LockScreen.setEnabled(ctx, false) }
            runCatching { LockCard.setEnabled(ctx, false) }
            // Widgets: store a snapshot with reminders off, reschedule from it,
            // clear widget state and repaint.
            runCatching {
                // The snapshot is saved before Reminders.schedule so that scheduling reads
                // remindersOn=false. The widget prefs are cleared only after that, and the repaint
                // comes last so widgets draw the cleared state.
                WidgetStore.save(ctx, "{\"remindersOn\":false}")
                Reminders.schedule(ctx)
                ctx.getSharedPreferences("widgets", Context.MODE_PRIVATE).edit().clear().apply()
                WidgetStore.refreshAll(ctx)
            }
            // Care Plan: store an empty nudge list, reschedule from it, clear its
            // state and repaint its widgets.
            runCatching {
                // Same order as the widget block: the empty nudge list must be stored before
                // Care.schedule runs, then the care prefs are cleared, then the widgets are
                // repainted.
                CareStore.save(ctx, "{\"nudges\":[]}")
                Care.schedule(ctx)
                ctx.getSharedPreferences("care", Context.MODE_PRIVATE).edit().clear().apply()
                Care.refreshWidgets(ctx)
            }
            // Clear the token kept by UpdateChecker.
            UpdateChecker.saveToken(ctx, null)
            runCatching { Safety.refresh(ctx) }
            // Remove every notification this app has posted.
            runCatching { NotificationManagerCompat.from(ctx).cancelAll() }
            // Tell the app (when it opens) to log out of the now-deleted session.
            ctx.getSharedPreferences("fenrezo", Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ACCOUNT_DELETED, true).apply()
        }

        /** Register the device's push token with the server under the current session. */
        fun registerToken(ctx: Context, token: String? = null) {
            val prefs = ctx.getSharedPreferences("fenrezo", Context.MODE_PRIVATE)
            // Without a session token nothing is sent. A null token argument falls back to the
            // stored push token, and if neither exists the call also returns.
            val session = prefs.getString("session_token", null) ?: return
            val t = token ?: prefs.getString(KEY_PUSH_TOKEN, null) ?: return
            // Network I/O runs on a separate thread because Android forbids it on the main thread.
            // The call is fire-and-forget: the status code is never checked, exceptions are
            // swallowed, and there is no retry.
            Thread {
                try {
                    // trimEnd('/') keeps a BASE that ends in "/" from producing a double slash
                    // before "api".
                    val c = (URL(Server.BASE.trimEnd('/') + "/api/me/push").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"; doOutput = true
                        connectTimeout = 15000; readTimeout = 15000
                        setRequestProperty("content-type", "application/json")
                        setRequestProperty("authorization", "Bearer $session")
                    }
                    // Sends a body shaped like {"token": t, "platform": "android"}.
                    c.outputStream.use { it.write(JSONObject(mapOf("token" to t, "platform" to "android")).toString().toByteArray()) }
                    // Reading responseCode makes the request actually complete before the
                    // connection is closed.
                    c.responseCode; c.disconnect()
                } catch (_: Exception) { }
            }.start()
        }

        /** Fetch the latest FCM token and make sure the server has it. */
        fun syncToken(ctx: Context) {
            try {
                // The fetch is asynchronous and only the success listener is attached, so a failed
                // fetch changes nothing. The catch covers only exceptions thrown while starting
                // the request.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
                    ctx.getSharedPreferences("fenrezo", Context.MODE_PRIVATE).edit().putString(KEY_PUSH_TOKEN, t).apply()
                    registerToken(ctx, t)
                }
            } catch (_: Exception) { }
        }

        /**
         * Create the check-in channel ([CHECKIN_CHANNEL]) with its own chime
         * (res/raw/checkin_chime), vibration and light color, removing the old
         * channel id if it is still there.
         */
        private fun checkinChannel(ctx: Context) {
            // Notification channels exist only on API 26 and later; below that, this function does
            // nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The old id is deleted on every call, not only the first, so it stays gone.
            if (nm.getNotificationChannel(CHECKIN_CHANNEL_OLD) != null) nm.deleteNotificationChannel(CHECKIN_CHANNEL_OLD)
            // Returns early when the channel already exists, because Android keeps a channel's
            // sound, vibration and lights fixed after creation. New settings take effect only
            // under a new id.
            if (nm.getNotificationChannel(CHECKIN_CHANNEL) != null) return
            // Refers to the chime by resource type and name inside this app's package.
            val sound = Uri.parse("android.resource://" + ctx.packageName + "/raw/checkin_chime")
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            val ch = NotificationChannel(CHECKIN_CHANNEL, "اطمئنان الأسرة", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "«أنا بخير» و«وصلت» من أهلك"
            ch.setSound(sound, attrs)
            ch.enableVibration(true)
            // The timings are in milliseconds: start at once, vibrate 120, pause 90, vibrate 120.
            ch.vibrationPattern = longArrayOf(0, 120, 90, 120)
            ch.enableLights(true)
            ch.lightColor = Color.parseColor("#1E9E6A")
            nm.createNotificationChannel(ch)
        }

        /** Post a family check-in notification on its own high-priority
         *  channel ([CHECKIN_CHANNEL]). */
        fun showCheckin(ctx: Context, title: String, text: String, id: Int, target: String) {
            checkinChannel(ctx)
            // Using id as the request code gives each notification its own PendingIntent.
            // FLAG_UPDATE_CURRENT lets a reused id carry the new target extra, and FLAG_IMMUTABLE
            // is required on API 31 and later.
            val open = PendingIntent.getActivity(ctx, id,
                Intent(ctx, MainActivity::class.java).putExtra("open", target)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n: Notification = NotificationCompat.Builder(ctx, CHECKIN_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(open)
                .setColor(Color.parseColor("#1E9E6A"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .build()
            // A SecurityException, for example when notification permission is denied, is
            // swallowed and the notification is silently dropped.
            try { NotificationManagerCompat.from(ctx).notify(id, n) }
            catch (_: SecurityException) {}
        }

        /** Post a notification opening MainActivity at [target]. Urgent ones go
         *  to the SOS siren channel. */
        fun show(ctx: Context, title: String, text: String, id: Int, target: String = "home", urgent: Boolean = false) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists only refreshes its name and description,
                // so calling this on every post is harmless.
                val ch = NotificationChannel(CHANNEL, "تحديثات حسابك", NotificationManager.IMPORTANCE_DEFAULT)
                ch.description = "تأكيد حجز، أو وصول نتيجة، أو رسالة جديدة"
                nm.createNotificationChannel(ch)
            }
            val open = PendingIntent.getActivity(ctx, id,
                Intent(ctx, MainActivity::class.java).putExtra("open", target)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Urgent posts call SosAlarm.channel and use its channel id. The general channel above is
            // still created for them.
            if (urgent) SosAlarm.channel(ctx)
            val channelId = if (urgent) SosAlarm.CHANNEL else CHANNEL
            val b = NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title).setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(open)
                .setPriority(if (urgent) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(if (urgent) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE)
            // Only urgent notifications get an accent color; normal ones keep the default.
            if (urgent) b.setColor(Color.parseColor("#B93A29"))
            val n: Notification = b.build()
            try { NotificationManagerCompat.from(ctx).notify(id, n) }
            catch (_: SecurityException) { /* notification permission not granted */ }
        }
    }
}
