/*
 * Robolectric tests for the lock-screen card notification and the emergency card screen, both
 * built from the profile saved in WidgetStore. LockCard.setEnabled posts or removes one ongoing
 * public notification. LockCard.refresh rebuilds it after the saved data changes.
 * EmergencyActivity is checked for the shown profile, its font scale, and the numbers its call
 * buttons dial.
 */
package com.fenrezo.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A JSON fragment that ends in a comma so it can be spliced inside an object ahead of more fields.
 * It holds four contacts and an ambulance number containing a space.
 */
private const val EMERGENCY = """"name":"Mona Adel","emergency":{"blood":"O+","allergies":["Penicillin","Peanuts"],""" +
    """"ambulance":"12 3","contacts":[{"name":"Ali","rel":"son","phone":"+20 (100) 123-4567"},""" +
    """{"name":"Sara","phone":"0100 222"},{"name":"Omar","phone":"0100 333"},{"name":"Dina","phone":"0100 444"}]},"""

@RunWith(RobolectricTestRunner::class)
class LockCardTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun lockCardShowsNextDoseAndEmergencyThenHides() {
        WidgetStore.save(ctx, dosePlan(EMERGENCY))
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // Enabling posts exactly one notification, public on the lock screen and ongoing.
        LockCard.setEnabled(ctx, true)
        val n = nm.allNotifications.single()
        assertEquals(NotificationCompat.VISIBILITY_PUBLIC, n.visibility)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(n.extras.getString("android.title")!!.contains("Metformin"))
        val text = n.extras.getCharSequence("android.text").toString()
        assertTrue(text, text.contains("O+") && text.contains("Penicillin"))
        assertEquals(EmergencyActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // dropLast(1) removes the trailing comma so the object closes. The saved data is now
        // Arabic with no dose schedule.
        WidgetStore.save(ctx, """{"lang":"ar",${EMERGENCY.dropLast(1)}}""")
        LockCard.refresh(ctx)
        // In Arabic the allergies are joined with the Arabic comma "، ".
        assertTrue(nm.allNotifications.single().extras.getCharSequence("android.text").toString().contains("Penicillin، Peanuts"))
        LockCard.setEnabled(ctx, false)
        // Disabling removes the notification.
        assertTrue(nm.allNotifications.isEmpty())
    }

    /**
     * Collects the view and all its descendants depth first, root included.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test fun emergencyCardShowsProfileAndDialsDigitsOnly() {
        WidgetStore.save(ctx, dosePlan(EMERGENCY))
        // Font scale 2 is set before the launch, yet the activity must still report 1.
        RuntimeEnvironment.setFontScale(2f)   // a large system font does not reach the card
        val a = Robolectric.buildActivity(EmergencyActivity::class.java).setup().get()
        assertEquals(1f, a.resources.configuration.fontScale)
        val views = all(a.window.decorView)
        val texts = views.filterIsInstance<TextView>().map { it.text.toString() }
        for (s in listOf("Mona Adel", "O+", "Penicillin, Peanuts", "+20 (100) 123-4567", "Call ambulance 12 3"))
            assertTrue(s, s in texts)
        val calls = views.filterIsInstance<Button>().filter { it.text.startsWith("Call ") }
        // Only the first three contacts get call buttons, plus the ambulance button; the fourth
        // contact is absent.
        assertEquals(listOf("Call Ali", "Call Sara", "Call Omar", "Call ambulance 12 3"), calls.map { it.text.toString() })
        calls[0].performClick()
        // Dialing keeps only "+" and digits: "+20 (100) 123-4567" becomes "tel:+201001234567", and
        // "12 3" becomes "tel:123".
        assertEquals("tel:+201001234567", shadowOf(a).nextStartedActivity.data.toString())
        calls[3].performClick()
        assertEquals("tel:123", shadowOf(a).nextStartedActivity.data.toString())
        assertFalse("Call Dina" in texts)
    }
}
