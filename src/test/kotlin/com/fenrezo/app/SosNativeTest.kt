/*
 * Calls SosNative.send directly and checks its return value and the alert the test server
 * recorded. The session comes from the token saved through UpdateChecker, and the location from a
 * fix simulated on the location manager shadow.
 */
package com.fenrezo.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// SOS from the lock screen (SosNative) against the server replacement.
@RunWith(RobolectricTestRunner::class)
class SosNativeTest {
    private val ctx = RuntimeEnvironment.getApplication()
    @get:Rule val local = AppServerRule()
    private val server get() = local.server

    @Before fun up() {
        // Three users share family f1 and one is in f2.
        server.addUser("a", "Sara Ali", "f1"); server.addUser("b", "Omar", "f1")
        server.addUser("c", "Lina", "f1"); server.addUser("d", "Other", "f2")
    }

    @Test fun sendReturnsNotifiedCountAndServerRecordsAlertWithRoundedFix() {
        UpdateChecker.saveToken(ctx, "a")
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 24.7136123; longitude = 46.6752957; accuracy = 12.7f; time = 1 })
        // 2 counts the sender's two family members; the user in the other family is not notified.
        assertEquals(2, SosNative.send(ctx, "manual"))
        val a = server.alerts().single()
        assertEquals("manual", a.getString("kind"))
        assertEquals("Sara Ali", a.getString("name"))
        // Latitude arrives cut to six decimals, and the 12.7 accuracy arrives as the integer 12.
        assertEquals(24.713612, a.getDouble("lat"), 0.0)
        assertEquals(12, a.getInt("accuracy"))
    }

    @Test fun sendFailsWithoutSessionOrWhenServerRefuses() {
        // With no saved token, and again with a token the server does not know, send returns -1
        // and no alert is stored.
        assertEquals(-1, SosNative.send(ctx, "manual"))
        UpdateChecker.saveToken(ctx, "stale")
        assertEquals(-1, SosNative.send(ctx, "manual"))
        assertTrue(server.alerts().isEmpty())
    }
}
