/*
 * Robolectric tests for the mood and SOS widgets and for the care plan's timed nudges. The widgets
 * read the language from WidgetStore and their data from the CareStore snapshot. Taps on a mood
 * face update CareStore and queue an action the page later takes with takeActions. Care.schedule
 * turns the saved nudges into alarms, and firing an alarm posts a notification that opens the app.
 */
package com.fenrezo.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Mood and SOS widgets over the care snapshot, and the care plan's nudges. */
@RunWith(RobolectricTestRunner::class)
class CareWidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val awm get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Runs whatever the widget providers posted to the main thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Android gives an update broadcast to the provider it names; Robolectric also to every
     *  receiver with that action, so the other providers are taken off for the test. */
    private fun onlyProvider(cls: Class<*>) = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
        .filter { it is AppWidgetProvider && it.javaClass != cls }.forEach { app.unregisterReceiver(it) }
    @Test fun moodFaceTapRecordsTodayAndShowsItWithTheStreak() {
        WidgetStore.save(app, """{"lang":"en"}""")
        // Dated on a past day, so no mood is recorded for today and the status line starts hidden.
        CareStore.save(app, """{"mood":{"names":["Awful","Low","Okay","Good","Great"],"streak":2,"date":"2000-01-01"}}""")
        // Leaves only MoodWidget registered, so the update broadcast reaches only that provider.
        onlyProvider(MoodWidget::class.java)
        val id = awm.createWidget(MoodWidget::class.java, R.layout.widget_mood)
        val status = awm.getViewFor(id).findViewById<TextView>(R.id.w_status)
        assertEquals(View.GONE, status.visibility)

        // w_m3 is the third face; tapping it should record level 3 without opening the app.
        awm.getViewFor(id).findViewById<View>(R.id.w_m3).performClick()
        idle()
        assertEquals(3, CareStore.moodToday(app))
        // The tap also queues a {"type":"mood","level":3} action for the page.
        val queued = JSONArray(WidgetStore.takeActions(app)).getJSONObject(0)
        assertEquals("mood" to 3, queued.getString("type") to queued.getInt("level"))
        assertNull(shadowOf(app).nextStartedActivity)
        val shownNow = awm.getViewFor(id).findViewById<TextView>(R.id.w_status)
        assertEquals(View.VISIBLE, shownNow.visibility)
        // Level 3 maps to the third name, "Okay", and the stored streak of 2 is shown as 3.
        assertEquals("Today: Okay  ·  3 day streak", shownNow.text.toString())
    }

    @Test fun sosWidgetOpensTheSosStart() {
        val v = awm.getViewFor(awm.createWidget(SosWidget::class.java, R.layout.widget_sos))
        // With no language saved, the label is the Arabic one.
        assertEquals("استغاثة", v.findViewById<TextView>(R.id.w_sos).text.toString())
        v.findViewById<View>(R.id.w_root).performClick()
        // Tapping the widget opens the app with the "sosStart" target.
        assertEquals("sosStart", shadowOf(app).nextStartedActivity.getStringExtra("open"))
    }

    @Test fun nudgeIsPostedAtItsTimeAndAnEmptyPlanCancelsIt() {
        // A single nudge at 09:30.
        CareStore.save(app, """{"nudges":[{"id":"walk","h":9,"m":30,"title":"Time for a walk","body":"Ten minutes outside"}]}""")
        Care.schedule(app)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = am.peekNextScheduledAlarm()!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(9 to 30, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        // The alarm is the next 09:30 within the coming 24 hours, so it lands today if 09:30 is
        // still ahead and tomorrow otherwise.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 1..86_400_000L)

        // Firing the alarm posts the nudge as a notification whose tap opens the "mental" target.
        am.fireAlarm(alarm)
        idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Time for a walk", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("mental", shadowOf(n.contentIntent).savedIntent.getStringExtra("open"))

        // Rescheduling from an empty plan should leave no alarms at all.
        CareStore.save(app, """{"nudges":[]}""")
        Care.schedule(app)
        assertEquals(0, am.scheduledAlarms.size)
    }
}
