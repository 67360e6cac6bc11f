/*
 * Places each home-screen widget through the AppWidgetManager shadow after saving data with
 * WidgetStore.save, then reads the rendered views by id and follows their click intents. The last
 * two tests call WidgetStore functions directly on a fixed local Monday 09:00 clock. live expands
 * rules into today's doses and a sched list of keyed upcoming times. current picks the dose to
 * show, with due, late and dayOffset flags. liveState derives one dose's state at a given time.
 */
package com.fenrezo.app

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/** Home-screen widgets as Android places them, and the live dose schedule they rest on. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Returns the new widget id, which getViewFor renders.
     */
    private fun place(cls: Class<out AppWidgetProvider>, layout: Int): Int = widgets.createWidget(cls, layout)
    private fun View.text(id: Int) = (findViewById<TextView>(id)).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** h:m of now + minutes, as a plan time. */
    private fun at(minutes: Int): JSONObject {
        // Only the hour and minute are kept, so near midnight the time wraps to the other side of
        // it. At 09:50, at(-40) is 09:10 and at(120) is 11:50.
        val c = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }
        val h = c.get(Calendar.HOUR_OF_DAY); val m = c.get(Calendar.MINUTE)
        return JSONObject().put("h", h).put("m", m).put("label", "%02d:%02d".format(h, m))
    }
    /**
     * A daily rule with the given times and a fixed dose.
     */
    private fun rule(id: String, name: String, vararg times: JSONObject) = JSONObject().put("id", id)
        .put("name", name).put("dose", "1 tab").put("kind", "daily").put("times", JSONArray(times.toList()))

    @Test fun emergencyWidgetShowsCardAndDialsFirstContact() {
        // The blank allergy entry and the empty chronic list test how empty values are filtered.
        WidgetStore.save(app, JSONObject().put("lang", "en").put("emergency", JSONObject().put("blood", "O+")
            .put("allergies", JSONArray().put("Penicillin").put(" ")).put("chronic", JSONArray())
            .put("contacts", JSONArray().put(JSONObject().put("name", "Sara").put("phone", "+966 (50) 123-4567")))).toString())
        val v = widgets.getViewFor(place(EmergencyWidget::class.java, R.layout.widget_emergency))
        assertEquals("Emergency card", v.text(R.id.w_title))
        assertEquals("O+", v.text(R.id.w_blood))
        // The blank allergy is left out of the joined list.
        assertEquals("Allergies: Penicillin", v.text(R.id.w_allergies))
        // The empty chronic list hides its row.
        assertFalse(v.shown(R.id.w_chronic))
        assertEquals("Call Sara", v.text(R.id.w_call))
        v.findViewById<View>(R.id.w_call).performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Spaces, parentheses and dashes are stripped from the dial number; the plus stays.
        assertEquals("tel:+966501234567", dial.data.toString())
    }

    @Test fun emergencyWidgetAsksToCompleteAnEmptyCardAndShowsEmptyViewWithoutData() {
        val none = widgets.getViewFor(place(EmergencyWidget::class.java, R.layout.widget_emergency))
        // With nothing saved, the widget shows its empty text, which contains the brand name from
        // AppLock.brand.
        assertTrue(none.text(R.id.w_empty).contains(AppLock.brand(app)))
        WidgetStore.save(app, """{"lang":"en","emergency":{"chronic":["Asthma"]}}""")
        val v = widgets.getViewFor(place(EmergencyWidget::class.java, R.layout.widget_emergency))
        // A card without contacts turns the call button into a prompt that opens the card editor.
        assertEquals("Complete your card", v.text(R.id.w_call))
        assertEquals("Chronic: Asthma", v.text(R.id.w_chronic))
        v.findViewById<View>(R.id.w_call).performClick()
        assertEquals("emergencyEdit", shadowOf(app).nextStartedActivity.getStringExtra("open"))
    }

    @Test fun nextDoseWidgetFlagsALateDoseAndTakenMovesToTheNext() {
        // One dose 40 minutes ago, not yet logged, and one two hours ahead.
        val late = at(-40); val next = at(120)
        WidgetStore.save(app, JSONObject().put("lang", "en").put("rules", JSONArray()
            .put(rule("a", "Metformin", late)).put(rule("b", "Aspirin", next))).toString())
        var v = widgets.getViewFor(place(NextDoseWidget::class.java, R.layout.widget_next_dose))
        // The past dose is shown first, flagged as not logged.
        assertEquals("Dose not logged", v.text(R.id.w_title))
        assertEquals(late.getString("label"), v.text(R.id.w_time))
        assertEquals("Metformin", v.text(R.id.w_name))
        // Taken marks the shown dose; idling delivers the resulting update.
        v.findViewById<View>(R.id.w_taken).performClick()
        ShadowLooper.idleMainLooper()
        // Robolectric hands an explicit widget update to every provider, so read a fresh placement.
        v = widgets.getViewFor(place(NextDoseWidget::class.java, R.layout.widget_next_dose))
        assertEquals("Next dose", v.text(R.id.w_title))
        assertEquals("Aspirin", v.text(R.id.w_name))
        assertEquals(next.getString("label"), v.text(R.id.w_time))
    }

    @Test fun todayWidgetShowsRowsWithStatesAndCount() {
        // Another day's snapshot keeps its stored states; live states are checked on a fixed clock below.
        fun dose(key: String, min: Int, state: String) = JSONObject().put("key", key).put("h", min / 60)
            .put("m", min % 60).put("time", "%02d:%02d".format(min / 60, min % 60)).put("name", key).put("state", state)
        WidgetStore.save(app, JSONObject().put("lang", "en").put("date", "2026-01-05")
            .put("today", JSONArray().put(dose("A", 480, "taken")).put(dose("B", 540, "due"))
                .put(dose("C", 600, "upcoming"))).toString())
        val v = widgets.getViewFor(place(TodayWidget::class.java, R.layout.widget_today))
        // The count is taken over total: one of three.
        assertEquals("1/3", v.text(R.id.w_count))
        assertFalse(v.shown(R.id.w_none))
        // Resource id the row's check image was created from.
        fun check(id: Int) = shadowOf((v.findViewById<ImageView>(id)).drawable).createdFromResId
        assertEquals(R.drawable.w_check_done, check(R.id.w_row1_check))
        assertEquals(R.drawable.w_check_due, check(R.id.w_row2_check))
        assertEquals(R.drawable.w_check_empty, check(R.id.w_row3_check))
        // The row text ends with the dose name after a dot separator.
        assertTrue(v.text(R.id.w_row2_text).endsWith("·  B"))
        // There are only three doses, so the fourth row is hidden.
        assertFalse(v.shown(R.id.w_row4))
    }

    @Test fun readingsWidgetShowsValuesAndDashes() {
        WidgetStore.save(app, """{"lang":"en","readings":{"bp":{"sys":120,"dia":80},"weight":{"kg":72.46}}}""")
        val v = widgets.getViewFor(place(ReadingsWidget::class.java, R.layout.widget_readings))
        // Blood pressure shows as systolic/diastolic, a missing glucose reading shows a dash, and
        // weight is rounded to one decimal, 72.46 to 72.5.
        assertEquals("120/80", v.text(R.id.w_bp))
        assertEquals("—", v.text(R.id.w_glucose))
        assertEquals("72.5", v.text(R.id.w_weight))
        assertEquals("Glucose", v.text(R.id.w_glucose_label))
        // The add button opens the app at newReading.
        v.findViewById<View>(R.id.w_add).performClick()
        assertEquals("newReading", shadowOf(app).nextStartedActivity.getStringExtra("open"))
    }

    // ── live schedule rules ──
    private val monday9 = Calendar.getInstance().apply { clear(); set(2026, Calendar.JANUARY, 5, 9, 0) }.timeInMillis
    /**
     * Keys of the sched list, in stored order.
     */
    private fun keys(d: JSONObject) = d.getJSONArray("sched").let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("key") } }

    @Test fun weeklyAndEveryNRulesOccurOnTheirDaysOnly() {
        // Every rule uses this single 10:00 time.
        val t = JSONObject().put("h", 10).put("m", 0).put("label", "10:00")
        val d = JSONObject().put("rules", JSONArray()
            .put(JSONObject().put("id", "w").put("kind", "weekly").put("weekdays", JSONArray().put(3)).put("times", JSONArray().put(t)))
            .put(JSONObject().put("id", "n").put("kind", "everyN").put("n", 3).put("anchor", "2026-01-06").put("times", JSONArray().put(t)))
            .put(JSONObject().put("id", "s").put("kind", "daily").put("stopped", true).put("times", JSONArray().put(t))))
        // Each key is rule id @ local date and time, and the list is ordered by time across rules.
        assertEquals(listOf("n@2026-01-06T10:00", "w@2026-01-07T10:00", "n@2026-01-09T10:00", "n@2026-01-12T10:00"),
            keys(WidgetStore.live(d, monday9)))
    }

    @Test fun loggedDosesLeaveSchedAndTheGraceWindowBoundsIt() {
        // Three daily times on a one-day rule: 05:30, 06:30 and 08:00.
        val times = JSONArray().put(JSONObject().put("h", 5).put("m", 30)).put(JSONObject().put("h", 6).put("m", 30))
            .put(JSONObject().put("h", 8).put("m", 0))
        val d = JSONObject().put("rules", JSONArray().put(JSONObject().put("id", "r").put("kind", "daily")
            .put("start", "2026-01-05").put("end", "2026-01-05").put("times", times)))
            .put("logged", JSONArray().put("r@2026-01-05T06:30"))
        val live = WidgetStore.live(d, monday9)
        assertEquals(listOf("r@2026-01-05T08:00"), keys(live))   // 05:30 is 3.5 h back, 06:30 logged
        // Entries 1 and 2 of today are the logged 06:30 dose and the 08:00 dose.
        assertEquals(listOf("taken", "upcoming"), (1..2).map { live.getJSONArray("today").getJSONObject(it).getString("state") })
        // At 09:00 the 08:00 dose is an hour past its time: due and late.
        val cur = WidgetStore.current(live, monday9)!!
        assertTrue(cur.getBoolean("due") && cur.getBoolean("late"))
        val early = WidgetStore.current(live, monday9 - 50 * 60_000L)!!      // 08:10: due, not yet late
        assertTrue(early.getBoolean("due") && !early.getBoolean("late"))
        // At 06:00 the next dose is still ahead of its time, so it is not due.
        assertFalse(WidgetStore.current(live, monday9 - 3 * 3600_000L)!!.getBoolean("due"))
        // At 12:00 nothing in sched is left to show.
        assertNull(WidgetStore.current(live, monday9 + 3 * 3600_000L))
        val eve = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, 31, 20, 0) }.timeInMillis
        // A sched entry 12 hours after an evening at 20:00 falls on the next day, in the next
        // year.
        val newYear = JSONObject().put("sched", JSONArray().put(JSONObject().put("key", "x").put("at", eve + 12 * 3600_000L)))
        assertEquals(1, WidgetStore.current(newYear, eve)!!.getInt("dayOffset"))   // tomorrow, across the year
        val day = JSONObject().put("date", "2026-01-05")
        // liveState at 09:30 on the stored day: 05:30 with no state is missed, 08:30 is due, 10:30
        // is upcoming, and a stored taken stays taken.
        assertEquals(listOf("missed", "due", "upcoming", "taken"), listOf(5 to "", 8 to "", 10 to "", 5 to "taken")
            .map { (h, s) -> WidgetStore.liveState(day, JSONObject().put("h", h).put("m", 30).put("state", s), monday9 + 30 * 60_000L) })
    }
}
