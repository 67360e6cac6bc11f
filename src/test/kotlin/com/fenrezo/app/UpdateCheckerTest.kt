/*
 * Runs the UpdateChecker worker once per check, logged in as one user, after other users have sent
 * SOS alerts through SosNative. It then compares the sorted titles of the posted notifications.
 */
package com.fenrezo.app

import android.app.Notification
import android.app.NotificationManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Account updates polling posts one notification per new item and moves `since`.
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    @get:Rule val local = AppServerRule()
    private val server get() = local.server
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)

    @Before fun up() {
        server.addUser("a", "Sara", "f1"); server.addUser("b", "Omar", "f1"); server.addUser("c", "Lina", "f1")
    }

    /**
     * Logs in as from and sends a manual SOS.
     */
    private fun sos(from: String) { UpdateChecker.saveToken(ctx, from); SosNative.send(ctx, "manual") }

    /**
     * Switches the session to b and runs doWork synchronously; titles are sorted so posting order
     * does not matter.
     */
    private fun check(): List<String> {
        UpdateChecker.saveToken(ctx, "b")
        runBlocking { TestListenableWorkerBuilder<UpdateChecker>(ctx).build().doWork() }
        return shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE)!! }.sorted()
    }

    @Test fun notifiesEachNewItemOnce() {
        sos("a"); sos("c")
        assertEquals(listOf("Lina يحتاج إلى مساعدة", "Sara يحتاج إلى مساعدة"), check())
        // Clearing the notifications shows that the second poll posts nothing new.
        nm.cancelAll()
        assertEquals(emptyList<String>(), check())
        // A further alert from c is new again and is notified once.
        sos("c")
        assertEquals(listOf("Lina يحتاج إلى مساعدة"), check())
    }
}
