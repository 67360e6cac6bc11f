/*
 * Robolectric tests that call MainActivity's bridge the way the page does and read back the JSON
 * events it emits. Each test launches the activity with mainLaunch and calls a bridge method. It
 * idles the main looper when the reply is posted there, or waits with awaitEvent when the reply
 * arrives later. AppServerRule points Server.BASE at a local server for every test. Drive and
 * printing are redirected to a local Drive server and a recording PrintManager shadow.
 */
package com.fenrezo.app

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.billingclient.api.TestStore
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.DriveServer
import java.time.Duration

/** Records the print jobs the app starts (the print service is on no machine here). */
@Implements(PrintManager::class)
class PrintRecorder {
    @Implementation fun print(name: String, adapter: PrintDocumentAdapter?, attrs: PrintAttributes?): PrintJob? {
        jobs += name; return null
    }
    /**
     * Static and shared across tests, so the print test clears it before use.
     */
    companion object { val jobs = mutableListOf<String>() }
}

// Ads, subscriptions, Drive backup, printing and widget data: what the page reaches through
// MainActivity's bridge.
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val ctx = RuntimeEnvironment.getApplication()
    @get:Rule val local = AppServerRule()
    private val server get() = local.server

    @Before fun up() {
        // Puts WorkManager into test mode so that code enqueuing work during a test has an
        // initialized instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
    }

    @Test fun widgetDataRepaintsTheWidgetsAndSchedulesTheReminders() {
        val a = mainLaunch().get()
        val id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(NextDoseWidget::class.java, R.layout.widget_next_dose)
        // The dose is one hour ahead, so it counts as upcoming and both reminder alarms fall in
        // the future.
        val at = System.currentTimeMillis() + 3_600_000L
        a.bridge().saveWidgets("""{"lang":"en","sched":[{"key":"r1@d","at":$at,"name":"Metformin","dose":"500 mg","time":"09:00"}]}""")
        // Robolectric hands an explicit widget update to every provider, so the request itself is checked.
        val update = shadowOf(ctx).broadcastIntents.single { it.component?.className == NextDoseWidget::class.java.name }
        // The update carries exactly the one widget created above.
        assertEquals(listOf(id), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        assertEquals("Metformin", WidgetStore.current(WidgetStore.load(ctx)!!)!!.getString("name"))
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == ReminderReceiver::class.java.name }
        // Expects two reminder alarms, one at the dose time and one LATE_MS later. They are sorted
        // because the order in which they were scheduled is not checked.
        assertEquals(listOf(at, at + WidgetStore.LATE_MS), alarms.map { it.triggerAtTime }.sorted())
    }

    @Test fun adsReportUnavailableWithoutPlayServicesAndShowABannerWithThem() {
        val a = mainLaunch().get()
        // Without the Play services package installed, adsStart answers "unavailable"; idleMain
        // runs the reply posted to the main thread.
        a.bridge().adsStart("[]", false, "G"); idleMain()
        assertEquals("""{"type":"unavailable"}""", a.event().toString())
        val gms = "com.google.android.gms"
        // Registering a package record with this name is what makes the next adsStart answer
        // "ready".
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = gms; applicationInfo = ApplicationInfo().apply { packageName = gms }
        })
        a.bridge().adsStart("[]", false, "G"); idleMain()
        assertEquals("ready", a.event()!!.getString("type"))
        a.bridge().showBanner("ca-app-pub-1/2", 0); idleMain()
        assertEquals("loaded", a.event()!!.getString("state"))
        // The banner is expected as a sibling of the WebView inside the WebView's parent.
        val root = a.web.parent as ViewGroup
        val banner = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<AdView>().single()
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test fun billingPricesAListedProductButBuyingEndsUnpaidAndRestoreFindsNothing() {
        // The store lists only "premium", with a single offer holding a single pricing phase.
        TestStore.list("premium", "SAR 9.99", "SAR", "P1M")
        val n = mainLaunch().get()
        val b = n.bridge()
        b.price("premium"); idleMain()
        assertEquals("""{"type":"price","ok":true,"price":"SAR 9.99","currency":"SAR","period":"P1M"}""", n.event().toString())
        b.buy("premium", "user-1"); idleMain()
        // No purchase can complete here, so buy reports canceled and restore finds nothing.
        assertEquals("""{"type":"purchase","ok":false,"reason":"canceled"}""", n.event().toString())
        b.restore(); idleMain()
        assertEquals("""{"type":"restore","ok":false}""", n.event().toString())
    }

    @Test fun driveLinksAnAccountThenBacksUpAndRestoresThroughTheBridge() {
        val drive = DriveServer().start()
        // Points DriveBackup at the local Drive server; the finally block clears the property so
        // later tests use the default.
        System.setProperty("fenrezo.drive.base", drive.url)
        try {
            // The account must be known to AccountManager for the link result below to resolve.
            shadowOf(AccountManager.get(ctx)).addAccount(Account("a@x", "com.google"))
            val a = mainLaunch().get()
            val n = a.bridge()
            n.driveList()
            assertEquals("not_linked", a.event()!!.getString("error"))
            n.driveLink()
            // driveLink starts an activity for result; the test returns RESULT_OK with the account
            // name and type that a picker would supply.
            val sent = shadowOf(a).nextStartedActivityForResult.intent
            shadowOf(a).receiveResult(sent, Activity.RESULT_OK, Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "a@x").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"))
            assertEquals("""{"type":"drive","op":"link","ok":true,"email":"a@x"}""", a.event().toString())
            assertEquals("a@x", n.driveAccount())
            // The payload travels as unwrapped Base64, here the bytes of "my backup".
            n.driveUpload("instamedical-1.json", Base64.encodeToString("my backup".toByteArray(), Base64.NO_WRAP))
            // Upload and download answer asynchronously, so the test waits for the event with the
            // matching op. The id from the upload event is fed to the download.
            val id = a.awaitEvent { it.optString("op") == "upload" }.getJSONObject("file").getString("id")
            n.driveDownload(id)
            val got = a.awaitEvent { it.optString("op") == "download" }
            assertEquals("my backup", String(Base64.decode(got.getString("data"), Base64.DEFAULT)))
        } finally { System.clearProperty("fenrezo.drive.base"); drive.stop() }
    }

    /**
     * Installs PrintRecorder for this test only.
     */
    @Config(shadows = [PrintRecorder::class])
    @Test fun printStartsAPrintJobForTheGivenHtml() {
        PrintRecorder.jobs.clear()
        val a = mainLaunch().get()
        a.bridge().print("<h1>Emergency card</h1>", "Card/1")
        val w = shadowOf(a.printView!!)
        assertEquals("<h1>Emergency card</h1>", w.lastLoadDataWithBaseURL.data)
        // Printing starts only after the page finishes and the script callback returns the JSON
        // string "loaded". The one-second idle runs anything posted with a delay.
        w.webViewClient.onPageFinished(a.printView!!, null)
        w.lastEvaluatedJavascriptCallback.onReceiveValue("\"loaded\"")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The slash in "Card/1" becomes a space in the job name.
        assertEquals(listOf("Card 1"), PrintRecorder.jobs)
    }
}
