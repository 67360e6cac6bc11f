/*
 * Robolectric tests for the FamilyWatch worker, which polls the app server for family SOS alerts
 * and starts SosAlarmService for each new one. One user sends an SOS, and the session then
 * switches to a relative in the same family. The worker is run twice to show an alert raises the
 * alarm only once. Running without a session ends in success, and an unreachable server ends in
 * retry.
 */
package com.fenrezo.app

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Family SOS polling (FamilyWatch) starts the alarm once per new alert.
@RunWith(RobolectricTestRunner::class)
class FamilyWatchTest {
    private val ctx = RuntimeEnvironment.getApplication()
    @get:Rule val local = AppServerRule()
    private val server get() = local.server

    @Before fun up() {
        // Both users share family "f1", so an alert from "a" is visible to "b".
        server.addUser("a", "Sara Ali", "f1"); server.addUser("b", "Omar", "f1")
    }

    /**
     * Runs a single doWork directly, with no scheduling involved.
     */
    private fun watch() = runBlocking { TestListenableWorkerBuilder<FamilyWatch>(ctx).build().doWork() }

    @Test fun startsAlarmOncePerNewAlert() {
        UpdateChecker.saveToken(ctx, "a")
        // The SOS is sent as user "a"; the session then switches to "b", who should be alerted.
        SosNative.send(ctx, "fall")
        UpdateChecker.saveToken(ctx, "b")
        assertEquals(Result.success(), watch())
        val i = shadowOf(ctx).nextStartedService
        assertEquals(SosAlarmService::class.java.name, i.component?.className)
        // The service receives the id of the one alert stored on the server.
        assertEquals(server.alerts().single().getString("id"), i.getStringExtra("id"))
        assertEquals("Sara ربما سقط", i.getStringExtra("title"))
        // The second poll sees the same alert and starts nothing.
        assertEquals(Result.success(), watch())
        assertNull(shadowOf(ctx).nextStartedService)
    }

    @Test fun noSessionSucceedsAndUnreachableServerRetries() {
        // Without a session token the worker succeeds and does nothing.
        assertEquals(Result.success(), watch())
        UpdateChecker.saveToken(ctx, "b")
        server.stop()
        // A stopped server makes the worker ask for a retry.
        assertEquals(Result.retry(), watch())
    }
}
