/*
 * Exercises the medication reminders through three paths. ReminderReceiver posts on-time and late
 * dose notifications and handles the Taken action. Reminders.schedule sets AlarmManager alarms
 * from the stored plan. BootReceiver reschedules them and starts the fallback WorkManager jobs.
 * State flows through WidgetStore: tests save a plan, then read back its today and sched arrays
 * and the queued actions, identifying each dose by its key. Broadcasts are delivered by idling the
 * main looper.
 */
package com.fenrezo.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** A daily plan with one dose today, an hour from now (an hour ago late at night). */
internal fun dosePlan(extra: String = ""): String {
    val c = Calendar.getInstance()
    // Keeps the dose on today: at 14:25 it becomes 15:25, but at 23:10 it becomes 22:10 instead of
    // crossing midnight.
    val h = c.get(Calendar.HOUR_OF_DAY).let { if (it < 23) it + 1 else it - 1 }
    val m = c.get(Calendar.MINUTE)
    // extra is spliced in before rules, so it must end with a comma, as in
    // "\"remindersOn\":false,".
    return """{"lang":"en",$extra"rules":[{"id":"r1","name":"Metformin","dose":"500 mg","kind":"daily",""" +
        """"times":[{"h":$h,"m":$m,"label":"${"%02d:%02d".format(h, m)}"}]}]}"""
}

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val am get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Key of the first dose in today's list; a plan from dosePlan has exactly one.
     */
    private fun todayKey() = WidgetStore.load(ctx)!!.getJSONArray("today").getJSONObject(0).getString("key")
    private fun inSched(key: String): Boolean {
        val s = WidgetStore.load(ctx)!!.getJSONArray("sched")
        return (0 until s.length()).any { s.getJSONObject(it).getString("key") == key }
    }

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
    }

    private fun remind(key: String, late: Boolean) {
        // Explicit intent to ReminderReceiver with the dose fields; late selects the late variant.
        ctx.sendBroadcast(Intent(ctx, ReminderReceiver::class.java).putExtra("key", key)
            .putExtra("name", "Metformin").putExtra("dose", "500 mg").putExtra("time", "08:00").putExtra("late", late))
        // Broadcasts are delivered on the main looper, so idling runs the receiver before the
        // asserts.
        idle()
    }

    @Test fun reminderPostsAndTakenLogsTheDose() {
        WidgetStore.save(ctx, dosePlan())
        val key = todayKey()
        remind(key, false)
        // Each dose's notification id is its key's hashCode, so the late reminder replaces the
        // on-time one.
        var n = nm.getNotification(key.hashCode())
        assertEquals("Time for your dose", n.extras.getString("android.title"))
        assertTrue(n.extras.getCharSequence("android.text").toString().contains("Metformin"))
        assertEquals("meds", shadowOf(n.contentIntent).savedIntent.getStringExtra("open"))
        remind(key, true)
        n = nm.getNotification(key.hashCode())
        assertEquals("Dose not logged", n.extras.getString("android.title"))

        // Sending the first action's pending intent makes the receiver cancel the notification,
        // mark the dose taken, drop it from sched and queue an action record.
        n.actions[0].actionIntent.send(); idle()   // "Taken"
        assertNull(nm.getNotification(key.hashCode()))
        assertEquals("taken", WidgetStore.load(ctx)!!.getJSONArray("today").getJSONObject(0).getString("state"))
        assertFalse(inSched(key))
        // takeActions returns the queued actions as a JSON array string.
        val a = JSONArray(WidgetStore.takeActions(ctx)).getJSONObject(0)
        assertEquals(key, a.getString("key")); assertEquals("taken", a.getString("status"))
        // Logged: neither the on-time nor the late reminder comes back.
        for (late in listOf(false, true)) {
            remind(key, late)
            assertNull(nm.getNotification(key.hashCode()))
        }
    }

    @Test fun scheduleSetsOnTimeAndLateAlarmsAndClearsThemWhenOff() {
        WidgetStore.save(ctx, dosePlan())
        Reminders.schedule(ctx)
        val now = System.currentTimeMillis()
        val s = WidgetStore.load(ctx)!!.getJSONArray("sched")
        // Only future times get alarms, so past sched entries are filtered out before building the
        // expectation.
        val ats = (0 until s.length()).map { s.getJSONObject(it).getLong("at") }.filter { it > now }
        // Two alarms per future dose: one at its time and one LATE_MS later.
        val want = (ats + ats.map { it + WidgetStore.LATE_MS }).sorted()
        assertEquals(want, am.scheduledAlarms.map { it.triggerAtTime }.sorted())
        // The late alarm's pending intent targets ReminderReceiver with the dose key and late set.
        val late = am.scheduledAlarms.first { it.triggerAtTime == ats[0] + WidgetStore.LATE_MS }
        val i = shadowOf(late.operation).savedIntent
        assertEquals(ComponentName(ctx, ReminderReceiver::class.java), i.component)
        assertEquals(todayKey(), i.getStringExtra("key")); assertTrue(i.getBooleanExtra("late", false))

        // With remindersOn false in the plan, scheduling leaves no alarm set.
        WidgetStore.save(ctx, dosePlan("\"remindersOn\":false,"))
        Reminders.schedule(ctx)
        assertTrue(am.scheduledAlarms.isEmpty())
    }

    @Test fun bootActionsRescheduleAndStartTheFallback() {
        WidgetStore.save(ctx, dosePlan())
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) {
            // Cancels what the previous pass set, so each action is checked for scheduling on its
            // own.
            am.scheduledAlarms.toList().forEach { ctx.getSystemService(AlarmManager::class.java).cancel(it.operation) }
            // setPackage limits the broadcast to this app's receivers, as a system broadcast would
            // reach them.
            ctx.sendBroadcast(Intent(action).setPackage(ctx.packageName)); idle()
            assertFalse(action, am.scheduledAlarms.isEmpty())
        }
        val wm = WorkManager.getInstance(ctx)
        // One entry for each name despite three broadcasts, so repeated boots do not pile up work
        // under the same unique names.
        assertEquals(1, wm.getWorkInfosForUniqueWork(Gms.FAMILY_WORK).get().size)
        assertEquals(1, wm.getWorkInfosForUniqueWork("fenrezo_updates").get().size)

        am.scheduledAlarms.toList().forEach { ctx.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        // An action the receiver does not handle reaches it explicitly and schedules nothing.
        ctx.sendBroadcast(Intent("com.fenrezo.app.OTHER").setClass(ctx, BootReceiver::class.java)); idle()
        assertTrue(am.scheduledAlarms.isEmpty())
    }

    @Test fun withPlayServicesNoFallbackWork() {
        // Installing a package under the Play services name is what makes Gms.available return
        // true here.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms" }
        })
        assertTrue(Gms.available(ctx))
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName)); idle()
        val wm = WorkManager.getInstance(ctx)
        // With Play services present, boot enqueues neither fallback job.
        assertTrue(wm.getWorkInfosForUniqueWork(Gms.FAMILY_WORK).get().isEmpty())
        assertTrue(wm.getWorkInfosForUniqueWork("fenrezo_updates").get().isEmpty())
    }
}
