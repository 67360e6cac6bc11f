/*
 * Robolectric tests for LockScreenActivity and LockScreenService against a local app server.
 * Helpers find the root FrameLayout, the scrolling column of cards, every text, and a button by
 * its label. answer taps a button and polls the banner until its text leaves the busy state, since
 * check-in and SOS reply from a background thread. The tests cover section order, check-in
 * results, SOS by hold, Taken logging, closing by swipe, and when the service shows the screen.
 */
package com.fenrezo.app

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The lock screen: sections, check-in, Taken, swipe, and the service that shows it. */
@RunWith(RobolectricTestRunner::class)
class LockScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val local = AppServerRule()
    private val server get() = local.server
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun open() = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
    /**
     * The screen's root layout is the first child of the content frame.
     */
    private fun root(a: LockScreenActivity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout
    /**
     * The cards sit in a LinearLayout inside the root's third child, a ScrollView.
     */
    private fun content(a: LockScreenActivity) = (root(a).getChildAt(2) as ScrollView).getChildAt(0) as LinearLayout
    /**
     * Texts of every TextView in the subtree, depth first.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * The first Button in the subtree whose label matches exactly, or null.
     */
    private fun find(v: View, label: String): Button? = when (v) {
        is Button -> v.takeIf { it.text.toString() == label }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), label) }
        else -> null
    }
    /** Taps (or holds) a button, waits for its background thread, then returns the banner's text. */
    private fun answer(a: LockScreenActivity, button: String, busy: String, hold: Boolean = false): String {
        find(content(a), button)!!.let { if (hold) it.performLongClick() else it.performClick() }
        // Polls up to 400 times with 25 ms sleeps, about 10 s, reading the banner as the root's
        // last child. Any text other than the busy one is the answer.
        repeat(400) {
            idle()
            val b = (root(a).getChildAt(root(a).childCount - 1) as TextView).text.toString()
            if (b != busy) return b
            Thread.sleep(25)
        }
        error("no answer")
    }
    private fun checkin(a: LockScreenActivity) = answer(a, "I'm OK", "Reassuring your family…")

    @Test fun sectionsFollowTheSavedOrderAndVisibility() {
        WidgetStore.save(app, """{"lang":"en"}""")
        // Emergency is hidden, and the order puts SOS, then check-in, then the dose card.
        LockScreen.setSections(app, """{"emergency":false,"order":["sos","checkin","dose"]}""")
        val c = content(open())
        val cards = (0 until c.childCount).map { texts(c.getChildAt(it)).joinToString("|") }
        val at = listOf("SOS — press and hold", "Reassure your family", "Next dose")
            .map { w -> cards.indexOfFirst { w in it } }
        assertTrue("$cards", at[0] >= 0 && at[0] < at[1] && at[1] < at[2])
        assertFalse(cards.any { "Emergency card" in it })
        // English lays the cards out left to right.
        assertEquals(View.LAYOUT_DIRECTION_LTR, c.layoutDirection)
        WidgetStore.save(app, """{"lang":"ar"}""")
        assertEquals(View.LAYOUT_DIRECTION_RTL, content(open()).layoutDirection)   // Arabic mirrors
    }

    @Test fun checkinTellsTheFamilyAndShowsTheCount() {
        // Only the mother shares family "f1"; the user in "f2" is not counted, so one relative is
        // notified.
        server.addUser("me-token", "Sara", "f1"); server.addUser("mom-token", "Mom", "f1")
        server.addUser("other", "X", "f2")
        WidgetStore.save(app, """{"lang":"en"}""")
        val a = open()
        // Without a session token the check-in fails with the sign-in prompt.
        assertEquals("Sign in to the app first to reassure your family", checkin(a))
        // The status line reports that nothing was sent today.
        assertTrue(texts(content(a)).any { it.endsWith("No check-in sent today") })

        UpdateChecker.saveToken(app, "me-token")
        assertEquals("Check-in sent to 1 of your family", checkin(a))
        assertTrue(texts(content(a)).any { "“I'm OK” sent at" in it })

        // A token the server does not know gets 401.
        UpdateChecker.saveToken(app, "stale")
        assertEquals("The server refused the check-in (401)", checkin(a))
    }

    @Test fun sosIsSentOnlyOnAHoldAndTellsHowManyWereReached() {
        server.addUser("me-token", "Sara", "f1"); server.addUser("mom-token", "Mom", "f1")
        WidgetStore.save(app, """{"lang":"en"}""")
        UpdateChecker.saveToken(app, "me-token")
        val a = open()
        // A plain tap only shows the hold hint and sends nothing. The busy text is "", so the
        // first banner text is the answer.
        assertEquals("Press and hold to send SOS", answer(a, "SOS — press and hold", ""))
        assertTrue(server.alerts().isEmpty())
        // A long press sends a "manual" SOS that reaches the one other family member.
        assertEquals("SOS sent to 1 family members", answer(a, "SOS — press and hold", "Sending SOS to your family…", hold = true))
        assertEquals("manual", server.alerts().single().getString("kind"))
    }

    @Test fun takenOnTheDoseCardLogsTheDose() {
        // The dose was due ten minutes ago, so it is still the card's dose.
        val at = System.currentTimeMillis() - 600_000
        WidgetStore.save(app, """{"lang":"en","sched":[{"key":"k1","at":$at,"name":"Aspirin","dose":"1 tab","time":"09:00"}]}""")
        val a = open()
        find(content(a), "Taken")!!.performClick()
        val q = JSONArray(WidgetStore.takeActions(app)).getJSONObject(0)
        assertEquals(listOf("dose", "k1", "taken"), listOf(q.getString("type"), q.getString("key"), q.getString("status")))
        // Taken queues a dose action and removes the entry from the saved schedule.
        assertEquals(0, WidgetStore.load(app)!!.getJSONArray("sched").length())
        assertTrue(texts(content(a)).contains("No upcoming doses today"))
    }

    @Test fun swipeUpMoreThan140dpCloses() {
        val a = open()
        val r = root(a)
        val d = a.resources.displayMetrics.density
        // Drags from 400 dp up by the given number of dp, scaled by density. 100 dp stays below
        // the 140 dp threshold and 200 dp passes it.
        fun swipe(dp: Int) {
            r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 400f * d, 0))
            r.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, (400 - dp) * d, 0))
        }
        swipe(100)
        assertFalse(a.isFinishing)
        swipe(200)
        assertTrue(a.isFinishing)
    }

    @Test fun serviceShowsItOnScreenOffButNotDuringACall() {
        LockScreen.setEnabled(app, true)
        // Grants the overlay permission the service relies on.
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildService(LockScreenService::class.java).create()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); idle()
        assertEquals(LockScreenActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)

        // While a call is in progress, screen-off no longer opens the lock screen.
        app.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_IN_CALL
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
