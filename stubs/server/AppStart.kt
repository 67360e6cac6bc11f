// The README's start: the app server replacement on 127.0.0.1, then MainActivity launched as the
// launcher does it (under Robolectric, the Android host here), and what it loaded.
// Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.work.testing.WorkManagerTestInitHelper
import com.fenrezo.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        // Library manifests are not merged here, so WorkManager is set up by hand.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        val server = AppServer().start()
        System.setProperty("fenrezo.server.base", server.url)
        try {
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
            val app = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            val url = shadowOf(app.web).lastLoadedUrl
            val page = app.loadPage()
            println("server:    ${server.url}")
            println("launched:  ${launch.component?.className}")
            println("loaded:    $url (${page.length} chars)")
            println("api base:  ${Regex("window.FENREZO_API=\"([^\"]*)\"").find(page)?.groupValues?.get(1)}")
            println("revealed:  ${app.web.alpha == 1f}")
        } finally {
            System.clearProperty("fenrezo.server.base")
            server.stop()
        }
    }
}

/** What the WebView does with the URL it was given: fetches it through the client, then finishes. */
fun MainActivity.loadPage(): String {
    val url = shadowOf(web).lastLoadedUrl
    val req = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val body = shadowOf(web).webViewClient.shouldInterceptRequest(web, req)!!.data.bufferedReader().readText()
    shadowOf(web).webViewClient.onPageFinished(web, url)
    return body
}
