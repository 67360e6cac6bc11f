/*
 * Robolectric tests for the appointment, quick-action and family widgets, which paint from the
 * WidgetExtra snapshot and the WidgetStore language. Each test saves a snapshot, leaves only the
 * widget under test registered and reads its views. It taps buttons to read the "open" target sent
 * to MainActivity. It then saves a new snapshot and repaints to check the empty state.
 */
package com.fenrezo.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Appointment, Quick actions and Family widgets over the WidgetExtra snapshot. */
@RunWith(RobolectricTestRunner::class)
class ExtraWidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val awm get() = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Text of the TextView with this id.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * True only when the view's visibility is VISIBLE; GONE and INVISIBLE both count as hidden.
     */
    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
    /** Taps the view as the launcher would and returns the `open` target of the started activity. */
    private fun tap(v: View, id: Int): String? {
        v.findViewById<View>(id).performClick()
        val i = shadowOf(app).nextStartedActivity
        // Every tap has to launch MainActivity; only the "open" extra differs.
        assertEquals(MainActivity::class.java.name, i.component?.className)
        return i.getStringExtra("open")
    }
    /** Android gives an update broadcast to the provider it names; Robolectric also to every
     *  receiver with that action, so the other providers are taken off for the test. */
    private fun onlyProvider(cls: Class<*>) = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
        .filter { it is AppWidgetProvider && it.javaClass != cls }.forEach { app.unregisterReceiver(it) }
    /**
     * Repaints the extra widgets and runs what that posted on the main thread, so getViewFor sees
     * the new views.
     */
    private fun repaint() { WidgetExtra.refresh(app); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun appointmentShowsTheNextOneOrOffersBooking() {
        WidgetExtra.save(app, """{"appt":{"day":"Sun 12 Jan","time":"10:30","org":"City Clinic","service":"Dental",
            "status":"Confirmed","confirmed":true}}""")
        onlyProvider(ApptWidget::class.java)
        val id = awm.createWidget(ApptWidget::class.java, R.layout.widget_appt)
        var v = awm.getViewFor(id)
        // Day and time are joined with " · ".
        assertEquals("Sun 12 Jan · 10:30", text(v, R.id.w_when))
        assertEquals("City Clinic", text(v, R.id.w_org))
        assertEquals("Confirmed", text(v, R.id.w_state))
        // With an appointment, the details box shows and the empty message is hidden.
        assertEquals(listOf(true, false), listOf(shown(v, R.id.w_box), shown(v, R.id.w_none)))
        // No language is saved in this test, so the button label is Arabic.
        assertEquals("حجوزاتي", text(v, R.id.w_btn))
        assertEquals("myBookings", tap(v, R.id.w_btn))

        // An empty snapshot means no appointment, so the widget offers booking and opens
        // "services".
        WidgetExtra.save(app, "{}"); repaint()
        v = awm.getViewFor(id)
        assertEquals(listOf(false, true), listOf(shown(v, R.id.w_box), shown(v, R.id.w_none)))
        assertEquals("احجز موعدًا", text(v, R.id.w_btn))
        assertEquals("services", tap(v, R.id.w_btn))
    }

    @Test fun quickActionsEachOpenTheirOwnTarget() {
        WidgetStore.save(app, """{"lang":"en"}""")
        val v = awm.getViewFor(awm.createWidget(QuickWidget::class.java, R.layout.widget_quick))
        assertEquals("Quick actions", text(v, R.id.w_title))
        val got = listOf(R.id.w_q1, R.id.w_q2, R.id.w_q3, R.id.w_q4).map { tap(v, it) }
        // The four buttons open "addMed", "newReading", "scanDoc" and "services", in that order.
        assertEquals(listOf("addMed", "newReading", "scanDoc", "services"), got)
    }

    @Test fun familyListsUpToThreeMembersOrSaysNone() {
        WidgetStore.save(app, """{"lang":"en"}""")
        // Two members fill the first two rows, so the third row and the "none" text stay hidden.
        WidgetExtra.save(app, """{"family":[{"name":"Mom","status":"I'm OK · 09:10"},{"name":"Omar","status":"Home safe"}]}""")
        onlyProvider(FamilyWidget::class.java)
        val id = awm.createWidget(FamilyWidget::class.java, R.layout.widget_family)
        var v = awm.getViewFor(id)
        assertEquals("Your family", text(v, R.id.w_title))
        assertEquals(listOf("Mom", "I'm OK · 09:10", "Omar", "Home safe"),
            listOf(R.id.w_c1_t, R.id.w_c1_s, R.id.w_c2_t, R.id.w_c2_s).map { text(v, it) })
        assertEquals(listOf(true, true, false, false),
            listOf(R.id.w_c1, R.id.w_c2, R.id.w_c3, R.id.w_none).map { shown(v, it) })
        // Tapping anywhere on the widget opens the "family" target.
        assertEquals("family", tap(v, R.id.w_root))

        // An empty list hides every row and shows the "none" message.
        WidgetExtra.save(app, """{"family":[]}"""); repaint()
        v = awm.getViewFor(id)
        assertEquals(listOf(false, false, false, true),
            listOf(R.id.w_c1, R.id.w_c2, R.id.w_c3, R.id.w_none).map { shown(v, it) })
        assertEquals("No family members yet", text(v, R.id.w_none))
    }
}
