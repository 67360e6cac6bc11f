/*
 * Drives MainActivity under Robolectric against the local server from AppServerRule, and checks
 * what reaches its WebView: the loaded URL, the page text with the injected API base, the
 * JavaScript it evaluates and the views around it. The top-level helpers are shared with other
 * tests in the package. mainLaunch builds a fully set-up activity, while event and awaitEvent read
 * the last native event handed to the page by parsing the most recently evaluated script. Tests
 * that wait on background work poll, idling the main looper between tries so callbacks posted from
 * worker threads get delivered.
 */
package com.fenrezo.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.loadPage
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Origin the WebView loads from; the bundled page sits under assets/ and an installed update under
 * web/.
 */
private const val PAGE = "https://appassets.androidplatform.net/"

/**
 * Starts from the package's own launch intent, so the activity sees what a launcher would send.
 * extra can add extras before setup() runs create, start and resume. The !! throws if no launch
 * intent is declared.
 */
internal fun mainLaunch(extra: Intent.() -> Unit = {}) = RuntimeEnvironment.getApplication().let {
    Robolectric.buildActivity(MainActivity::class.java, it.packageManager.getLaunchIntentForPackage(it.packageName)!!.apply(extra)).setup()
}
/**
 * Returns the object the activity registered as the page's "Native" interface, so tests can call
 * its methods the way the page would.
 */
internal fun MainActivity.bridge() = shadowOf(web).getJavascriptInterface("Native") as MainActivity.Bridge
internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** The last native event handed to the page, or null. */
internal fun MainActivity.event(): JSONObject? = shadowOf(web).lastEvaluatedJavascript
    ?.takeIf { it.startsWith("window.onNative&&onNative(") }?.let { JSONObject(it.substring(26, it.length - 1)) }

/** Waits for an event from work running off the UI thread. */
internal fun MainActivity.awaitEvent(ok: (JSONObject) -> Boolean): JSONObject {
    // Up to 500 tries 20 ms apart, about 10 s. The return leaves awaitEvent from inside the inline
    // repeat with the first event that ok accepts.
    repeat(500) { idleMain(); event()?.takeIf(ok)?.let { return it }; Thread.sleep(20) }
    // fail always throws, but Kotlin sees it as returning Unit, so the throw lets the function
    // meet its JSONObject return type.
    fail("no event; last: ${shadowOf(web).lastEvaluatedJavascript}"); throw AssertionError()
}

// The web app shell and its `open` targets, self-update and the app lock, through MainActivity.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    @get:Rule val local = AppServerRule()
    private val server get() = local.server

    /**
     * Installs the test WorkManager so that WorkManager.getInstance calls made by the code under
     * test find an instance.
     */
    @Before fun up() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
    }

    @Test fun launchLoadsTheBundledPageWithTheApiBaseAndRevealsIt() {
        val a = mainLaunch().get()
        assertEquals(PAGE + "assets/index.html", shadowOf(a.web).lastLoadedUrl)
        // The page starts transparent and only becomes visible once loadPage has delivered it
        // (alpha 1 below).
        assertEquals(0f, a.web.alpha)
        val page = a.loadPage()
        // The API base is injected as a script right after <head>, built from the test server's
        // URL plus /api.
        assertTrue(page.contains("<head><script>window.FENREZO_API=\"${server.url}/api\";</script>"))
        assertTrue(page.contains("window.onOpen = function"))
        assertEquals(1f, a.web.alpha)
    }

    @Test fun openTargetReachesThePageOnceLoadedAndFromLaterIntents() {
        val c = mainLaunch { putExtra("open", "meds") }
        val a = c.get()
        // The open target is held back until the page has loaded: nothing has been evaluated yet.
        assertNull(shadowOf(a.web).lastEvaluatedJavascript)
        a.loadPage()
        assertEquals("window.onOpen&&onOpen(\"meds\")", shadowOf(a.web).lastEvaluatedJavascript)
        // A later intent is forwarded at once because the page is already loaded, and its
        // stopSosAlarm flag also stops the SOS alarm service.
        c.newIntent(Intent(ctx, MainActivity::class.java).putExtra("open", "sos:7").putExtra("stopSosAlarm", true))
        assertEquals("window.onOpen&&onOpen(\"sos:7\")", shadowOf(a.web).lastEvaluatedJavascript)
        assertEquals(SosAlarmService::class.java.name, shadowOf(ctx).nextStoppedService.component?.className)
    }

    /**
     * Depth-first search for the first Button whose text matches exactly; returns null when none
     * does.
     */
    private fun button(v: View, text: String): Button? = when (v) {
        is Button -> v.takeIf { it.text == text }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(v.getChildAt(it), text) }
        else -> null
    }

    @Test fun appLockCoversTheAppUntilThePhoneLockIsConfirmedAndAgainAfterTheDelay() {
        // Makes the keyguard report a secure lock screen, the condition under which the test
        // expects the cover.
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        AppLock.set(ctx, true)
        val c = mainLaunch()
        val a = c.get()
        val root = a.web.parent as ViewGroup
        // Clicks the cover's unlock button, checks that it asked for device credential
        // confirmation, and answers that request with result.
        fun confirm(result: Int) {
            button(root, "الدخول برمز الهاتف")!!.performClick()
            val sent = shadowOf(a).nextStartedActivityForResult
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, sent.intent.action)
            shadowOf(a).receiveResult(sent.intent, result, null)
        }
        // Two children: the WebView and the lock cover above it.
        assertEquals(2, root.childCount)
        confirm(Activity.RESULT_CANCELED)
        assertEquals(2, root.childCount)
        confirm(Activity.RESULT_OK)
        // Only the WebView remains once the credential is confirmed; the cancelled confirmation
        // had left the cover in place.
        assertEquals(listOf(a.web), (0 until root.childCount).map { root.getChildAt(it) })

        c.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        c.restart().resume()
        assertEquals(1, root.childCount)   // back within AppLock.delay: still open
        c.pause().stop()
        // Staying stopped for 31 s, past AppLock.delay, brings the cover back on return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        c.restart().resume()
        assertEquals(2, root.childCount)
    }

    @Test fun selfUpdateInstallsTheServersNewerPageForTheNextLaunch() {
        server.publish("9.0.0", "<html><head></head><body>page 9</body></html>")
        // The first launch fetches and installs the published page in the background. The loop
        // waits up to about 10 s for the installed file, sleeping only while it is missing.
        mainLaunch()
        repeat(500) { if (AppUpdater.installedFile(ctx) == null) Thread.sleep(20) }
        val a = mainLaunch().get()
        // The second launch loads the installed page instead of the bundled one, and injects the
        // same script into it right after <head>.
        assertEquals(PAGE + "web/index.html", shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.loadPage().contains("${server.url}/api\";</script></head><body>page 9"))
    }

    @Test fun pageWithAWrongChecksumIsNotInstalled() {
        // AppServer always names its page with the right SHA-256; this one names another.
        val bad = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        bad.createContext("/") { ex ->
            val b = (if (ex.requestURI.path.endsWith(".json")) """{"version":"9.0.0","sha256":"${"0".repeat(64)}"}"""
                else "<html>bad</html>").toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        bad.start()
        // The app is pointed at this server through the fenrezo.server.base system property.
        System.setProperty("fenrezo.server.base", "http://127.0.0.1:${bad.address.port}")
        try {
            val a = mainLaunch().get()
            a.bridge().checkUpdate()
            // The check still reports ok, but with an empty version. Nothing is installed, so the
            // bundled page keeps loading.
            assertEquals("""{"type":"update","ok":true,"version":""}""", a.awaitEvent { it.has("version") }.toString())
            assertNull(AppUpdater.installedFile(ctx))
            assertEquals(PAGE + "assets/index.html", shadowOf(mainLaunch().get().web).lastLoadedUrl)
        } finally { bad.stop(0) }
    }
}
