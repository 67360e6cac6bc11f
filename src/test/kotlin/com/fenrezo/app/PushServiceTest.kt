/*
 * Feeds FCM-style messages to PushService by starting it with a MESSAGING_EVENT intent whose
 * extras carry the message fields. The tests then check the side effects: services started or
 * stopped, notifications posted with their channels and tap intents, stored preferences, and
 * tokens registered on the test server. Each test begins with one registered user. Tests that need
 * a session first save that user's token through UpdateChecker.
 */
package com.fenrezo.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Push routing by kind, the push token, and the account-deleted wipe.
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use reads the current notification manager and the app's "fenrezo"
     * preferences.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val prefs get() = ctx.getSharedPreferences("fenrezo", Context.MODE_PRIVATE)
    @get:Rule val local = AppServerRule()
    private val server get() = local.server

    @Before fun up() {
        server.addUser("a", "Sara", "f1")
    }

    // Delivered as Android delivers FCM messages: the MESSAGING_EVENT intent to the service.
    private fun push(vararg kv: Pair<String, String>) {
        // Every pair becomes a string extra, the form in which Firebase hands message data to the
        // service.
        val extras = Bundle().apply { kv.forEach { putString(it.first, it.second) } }
        // create then startCommand runs the service's normal intent handling once, as the delivery
        // of one message.
        Robolectric.buildService(PushService::class.java,
            Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras)).create().startCommand(0, 1)
    }

    /**
     * Most recent notification; throws when none has been posted.
     */
    private fun last() = nm.allNotifications.last()

    @Test fun sosStartsAlarmAndResolvedStopsItWithNotice() {
        // An sos push starts the alarm service with the sosId as its id and posts no notification
        // itself.
        push("kind" to "sos", "sosId" to "s9", "title" to "Sara needs help", "body" to "tap")
        val started = shadowOf(ctx).nextStartedService
        assertEquals(SosAlarmService::class.java.name, started.component?.className)
        assertEquals("s9", started.getStringExtra("id"))
        assertTrue(nm.allNotifications.isEmpty())
        // gcm.notification.title is the key FCM uses for a notification-block title, so this
        // message carries no data title.
        push("kind" to "sos-resolved", "sosId" to "s9", "gcm.notification.title" to "Sara is safe")
        assertEquals(SosAlarmService::class.java.name, shadowOf(ctx).nextStoppedService.component?.className)
        assertEquals("Sara is safe", last().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun checkinAndGeneralPushesNotifyOnTheirChannels() {
        push("kind" to "checkin", "checkinId" to "7", "title" to "Omar: OK")
        assertEquals(PushService.CHECKIN_CHANNEL, last().channelId)
        // Kinds other than sos and checkin go to the account_updates channel. The tap intent
        // carries open = "notif:" plus a JSON object of the data fields other than title and body.
        push("kind" to "booking", "nid" to "5", "ref" to "42", "title" to "Booked", "body" to "Sun 10:30")
        val n = last()
        assertEquals("account_updates", n.channelId)
        assertEquals("Sun 10:30", n.extras.getString(Notification.EXTRA_TEXT))
        val open = shadowOf(n.contentIntent).savedIntent.getStringExtra("open")!!
        val data = JSONObject(open.removePrefix("notif:"))
        assertTrue(open.startsWith("notif:"))
        assertEquals(mapOf("kind" to "booking", "nid" to "5", "ref" to "42"), data.keys().asSequence().associateWith { data.getString(it) })
        push("kind" to "booking")                                   // no title: dropped
        // Two: the checkin notice and the booking notice.
        assertEquals(2, nm.allNotifications.size)
    }

    @Test fun accountDeletedWipesSession() {
        UpdateChecker.saveToken(ctx, "a")
        // Posts a notification beforehand so the wipe has one to clear.
        PushService.show(ctx, "old", "x", 1)
        push("kind" to "account_deleted")
        // The wipe records the deletion flag, forgets the session token and cancels every
        // notification.
        assertTrue(prefs.getBoolean(PushService.KEY_ACCOUNT_DELETED, false))
        assertNull(UpdateChecker.token(ctx))
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun newTokenIsStoredAndRegisteredWithServer() {
        UpdateChecker.saveToken(ctx, "a")
        // onNewToken is called directly on a created service instance.
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-1")
        val until = System.currentTimeMillis() + 5000
        // Registration completes off the calling thread, so the test polls the server for up to 5
        // s.
        while (server.pushTokens("a").isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(listOf("fcm-1"), server.pushTokens("a"))
        assertEquals("fcm-1", prefs.getString(PushService.KEY_PUSH_TOKEN, null))
    }
}
