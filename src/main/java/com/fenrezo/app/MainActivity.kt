package com.fenrezo.app

import android.accounts.Account
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewAssetLoader
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

// The app's start: the web page in a WebView, the app lock over it, and the bridge ("Native")
// through which the page reaches the native side.
class MainActivity : ComponentActivity() {

    private lateinit var root: FrameLayout
    internal lateinit var web: WebView
    private lateinit var ads: Ads
    private lateinit var billing: Billing
    internal var printView: WebView? = null   // the hidden page of the last print
    private var lockView: View? = null
    private var stoppedAt = 0L
    private var pendingOpen: String? = null

    // Each native event goes to the page as window.onNative(event).
    private val emit: (JSONObject) -> Unit = { js("window.onNative&&onNative($it)") }

    // The phone-lock screen's result ends the app-lock flow either way.
    private val credential = registerForActivityResult(StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) unlock()
    }
    private val signIn = registerForActivityResult(StartActivityForResult()) {
        val acc = runCatching { GoogleSignIn.getSignedInAccountFromIntent(it.data).result }.getOrNull()
        emit(JSONObject().put("type", "drive").put("op", "link").put("ok", acc != null).put("email", acc?.email ?: ""))
    }
    private val consent = registerForActivityResult(StartActivityForResult()) {
        emit(JSONObject().put("type", "drive").put("op", "consent").put("ok", it.resultCode == RESULT_OK))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/web/", WebViewAssetLoader.InternalStoragePathHandler(this, File(filesDir, "web")))
            .build()
        root = FrameLayout(this)
        web = WebView(this).apply {
            alpha = 0f   // shown by revealWhenReady once the page has loaded
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = AssetWebViewClient(loader, this@MainActivity)
            addJavascriptInterface(Bridge(), "Native")
        }
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        lock()
        ads = Ads(this, root, emit)
        billing = Billing(this, emit)
        web.loadUrl("https://$HOST/" + if (AppUpdater.installedFile(this) != null) "web/index.html" else "assets/index.html")
        if (BuildConfig.SELF_UPDATE) AppUpdater.checkInBackground(this, Server.BASE, BuildConfig.WEB_VERSION)
        LockScreen.start(this)
        Gms.ensureFallback(this)
        if (Gms.available(this)) PushService.syncToken(this)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(i: Intent) {
        if (i.getBooleanExtra("stopSosAlarm", false)) SosAlarm.stop(this)
        val target = i.getStringExtra("open") ?: return
        // Held until the page has loaded (revealed), then handed to window.onOpen(target).
        if (web.alpha == 1f) open(target) else pendingOpen = target
    }

    private fun open(target: String) = js("window.onOpen&&onOpen(${JSONObject.quote(target)})")

    fun revealWhenReady() {
        web.alpha = 1f
        pendingOpen?.let { pendingOpen = null; open(it) }
    }

    fun js(code: String) = runOnUiThread { web.evaluateJavascript(code, null) }

    override fun onStart() {
        super.onStart()
        applySecure()
        // Away for at least AppLock.delay → locked again.
        if (stoppedAt > 0 && SystemClock.elapsedRealtime() - stoppedAt >= AppLock.delay(this)) lock()
        stoppedAt = 0
    }

    private fun applySecure() {
        if (AppLock.secure(this)) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onStop() {
        super.onStop()
        stoppedAt = SystemClock.elapsedRealtime()
    }

    override fun onDestroy() {
        ads.destroy()
        billing.end()
        super.onDestroy()
    }

    // ── App lock ──────────────────────────────────────────────────────────

    private fun lock() {
        if (!AppLock.enabled(this) || lockView != null) return
        lockView = AppLock.overlay(this, onUnlock = { authenticate(false) }, onCredential = { authenticate(true) })
            .also { it.translationZ = 1e4f; root.addView(it, FrameLayout.LayoutParams(-1, -1)) }   // above the banner too
    }

    private fun authenticate(preferCredential: Boolean) =
        AppLock.authenticate(this, AppLock.brand(this), { credential.launch(it) }, preferCredential) { ok, _ ->
            if (ok) unlock()
        }

    private fun unlock() {
        lockView?.let { root.removeView(it) }
        lockView = null
    }

    // ── Drive backup: blocking calls off the UI thread, answered through emit ──

    private fun drive(op: String, call: (Account) -> JSONObject) {
        val acc = DriveBackup.account(this)?.account
            ?: return emit(JSONObject().put("type", "drive").put("op", op).put("ok", false).put("error", "not_linked"))
        Thread {
            val out = try { call(acc).put("ok", true) } catch (e: Exception) {
                DriveBackup.recoverIntent(e)?.let { runOnUiThread { consent.launch(it) } }
                JSONObject().put("ok", false).put("error", e.message ?: e.toString())
            }
            emit(out.put("type", "drive").put("op", op))
        }.start()
    }

    /** The page's way to the native side: each call hands on to the code that does the work. */
    inner class Bridge {
        private val ctx get() = this@MainActivity

        // Ads
        @JavascriptInterface fun adsStart(testIds: String, personalized: Boolean, rating: String) {
            val a = JSONArray(testIds)
            ads.start((0 until a.length()).map { a.getString(it) }, personalized, rating)
        }
        @JavascriptInterface fun showBanner(unit: String, bottomPx: Int) = ads.showBanner(unit, bottomPx)
        @JavascriptInterface fun hideBanner() = ads.hideBanner()
        @JavascriptInterface fun adsBackdrop(color: String) { ads.backdrop = Color.parseColor(color) }
        @JavascriptInterface fun preloadAppOpen(unit: String) = ads.preloadAppOpen(unit)
        @JavascriptInterface fun showAppOpen(unit: String) = ads.showAppOpen(unit)
        @JavascriptInterface fun preloadInterstitial(unit: String) = ads.preloadInterstitial(unit)
        @JavascriptInterface fun showInterstitial(unit: String): Boolean = ads.showInterstitial(unit)

        // Billing
        @JavascriptInterface fun price(productId: String) = billing.price(productId)
        @JavascriptInterface fun buy(productId: String, accountId: String) = billing.buy(productId, accountId)
        @JavascriptInterface fun restore() = billing.restore()
        @JavascriptInterface fun manage(productId: String) = billing.manage(productId)

        // Drive backup
        @JavascriptInterface fun driveLink() = runOnUiThread { signIn.launch(DriveBackup.client(ctx).signInIntent) }
        @JavascriptInterface fun driveAccount(): String = DriveBackup.account(ctx)?.email ?: ""
        @JavascriptInterface fun driveUpload(name: String, base64: String) = drive("upload") {
            JSONObject().put("file", DriveBackup.upload(ctx, it, name, Base64.decode(base64, Base64.DEFAULT)))
        }
        @JavascriptInterface fun driveList() = drive("list") { JSONObject().put("files", DriveBackup.list(ctx, it)) }
        @JavascriptInterface fun driveDownload(id: String) = drive("download") {
            JSONObject().put("id", id).put("data", Base64.encodeToString(DriveBackup.download(ctx, it, id), Base64.NO_WRAP))
        }

        // Web page update
        @JavascriptInterface fun checkUpdate() = AppUpdater.checkNow(ctx, Server.BASE, BuildConfig.WEB_VERSION,
            { v -> emit(JSONObject().put("type", "update").put("ok", true).put("version", v ?: "")) },
            { emit(JSONObject().put("type", "update").put("ok", false)) })

        // Lock screen and lock-screen card
        @JavascriptInterface fun lockScreen(): Boolean = LockScreen.enabled(ctx)
        @JavascriptInterface fun setLockScreen(on: Boolean) {
            if (on && !LockScreen.canOverlay(ctx))
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            LockScreen.setEnabled(ctx, on)
        }
        @JavascriptInterface fun lockStyle(): String = LockScreen.style(ctx).toString()
        @JavascriptInterface fun setLockStyle(json: String) = LockScreen.setStyle(ctx, json)
        @JavascriptInterface fun setLockBackground(base64: String): Boolean = LockScreen.setBackground(ctx, base64)
        @JavascriptInterface fun lockSections(): String = LockScreen.sections(ctx).toString()
        @JavascriptInterface fun setLockSections(json: String) = LockScreen.setSections(ctx, json)
        @JavascriptInterface fun lockNames(): Boolean = LockScreen.showNames(ctx)
        @JavascriptInterface fun setLockNames(on: Boolean) = LockScreen.setShowNames(ctx, on)
        @JavascriptInterface fun setLockCard(on: Boolean) = LockCard.setEnabled(ctx, on)

        // App lock
        @JavascriptInterface fun appLock(): Boolean = AppLock.enabled(ctx)
        @JavascriptInterface fun setAppLock(on: Boolean) = AppLock.set(ctx, on)
        @JavascriptInterface fun appLockDelay(): Long = AppLock.delay(ctx)
        @JavascriptInterface fun setAppLockDelay(ms: Long) = AppLock.setDelay(ctx, ms)
        @JavascriptInterface fun appLockSecure(): Boolean = AppLock.secure(ctx)
        @JavascriptInterface fun setAppLockSecure(on: Boolean) {
            AppLock.setSecure(ctx, on)
            runOnUiThread { applySecure() }
        }
        @JavascriptInterface fun appLockAvailable(): Boolean = AppLock.available(ctx)

        // Family SOS alarm
        @JavascriptInterface fun sosState(): String = SosAlarm.state(ctx).toString()
        @JavascriptInterface fun sosSettings(which: String) = SosAlarm.openSettings(ctx, which)
        @JavascriptInterface fun sosTest() {
            ContextCompat.startForegroundService(ctx, Intent(ctx, SosAlarmService::class.java).setAction(SosAlarmService.ACTION_TEST))
        }
        @JavascriptInterface fun sosStop() = SosAlarm.stop(ctx)

        // Widget, lock-screen and care data from the page
        @JavascriptInterface fun saveWidgets(json: String) {
            WidgetStore.save(ctx, json)
            WidgetStore.refreshAll(ctx)
            LockCard.refresh(ctx)
            Reminders.schedule(ctx)
            LockScreen.notifyChanged(ctx)
        }
        @JavascriptInterface fun takeActions(): String = WidgetStore.takeActions(ctx)
        @JavascriptInterface fun saveExtra(json: String) { WidgetExtra.save(ctx, json); WidgetExtra.refresh(ctx) }
        @JavascriptInterface fun saveCare(json: String) { CareStore.save(ctx, json); Care.schedule(ctx); Care.refreshWidgets(ctx) }

        // Session
        @JavascriptInterface fun setSession(token: String) {
            UpdateChecker.saveToken(ctx, token)
            PushService.registerToken(ctx)
        }
        @JavascriptInterface fun accountDeleted(): Boolean {
            val p = getSharedPreferences("fenrezo", MODE_PRIVATE)
            val on = p.getBoolean(PushService.KEY_ACCOUNT_DELETED, false)
            if (on) p.edit().remove(PushService.KEY_ACCOUNT_DELETED).apply()
            return on
        }

        // Printing: a hidden WebView renders the HTML, PrintHtmlClient starts the print job. It sits
        // in the window (under the page) because its posted print step runs only once attached.
        @JavascriptInterface fun print(html: String, title: String) = runOnUiThread {
            printView?.let { root.removeView(it) }
            printView = WebView(ctx).apply {
                visibility = View.INVISIBLE
                settings.javaScriptEnabled = true
                webViewClient = PrintHtmlClient(ctx, title)
                root.addView(this, 0, FrameLayout.LayoutParams(-1, -1))
                loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        }
    }

    companion object {
        const val HOST = "appassets.androidplatform.net"
    }
}
