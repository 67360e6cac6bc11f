/*
 * Drives Google Mobile Ads inside one activity: a bottom-anchored adaptive banner, app-open ads
 * and interstitials, each reporting its progress as small JSON events through emit. start must
 * succeed before any other call does anything, because every public entry point returns early
 * while started is false. Each ad kind keeps its own unit id, load time and busy flag, and the
 * showingAppOpen and showingInter flags together stop two full-screen ads from showing at once.
 * Failed loads are retried later through the main-thread handler retry, which destroy clears.
 */
package com.fenrezo.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import org.json.JSONObject

/**
 * Layout and view work is posted to the UI thread, so the public methods can be called from other
 * threads.
 */
class Ads(private val activity: Activity, private val root: FrameLayout, private val emit: (JSONObject) -> Unit) {

  private var started = false
  private var personalized = false   // set at start(); false = non-personalized
  /**
   * Posts every delayed reload (banner backoff, app-open and interstitial retries), so destroy can
   * cancel them all at once.
   */
  private val retry = Handler(Looper.getMainLooper())

  // Banner
  private var banner: AdView? = null
  private var bannerUnit: String? = null
  private var bannerLoaded = false
  /**
   * Time of the last banner load request, used by showBanner to re-request a banner still unfilled
   * after 5 seconds.
   */
  private var bannerLoadAt = 0L
  /**
   * Banner retry backoff: doubles after each failure up to 30 s (5, 10, 20, 30, 30 s) and resets
   * to 5 s on a successful load.
   */
  private var retryDelay = 5_000L

  // App open
  private var preAd: AppOpenAd? = null
  private var preUnit: String? = null
  private var preAt = 0L
  private var preLoading = false
  private var showingAppOpen = false

  // Interstitial
  @Volatile private var interAd: InterstitialAd? = null
  private var interUnit: String? = null
  private var interAt = 0L
  private var interLoading = false
  @Volatile private var showingInter = false

  // Banner container backdrop, applied as the banner's background color.
  var backdrop: Int = 0xFFFFFFFF.toInt()
    set(value) { field = value; activity.runOnUiThread { banner?.setBackgroundColor(value) } }

  /**
   * personalized is stored before any check, so every call updates it even when the SDK was
   * already started. When Gms.available returns false, started stays false and a later call can
   * try again.
   */
  fun start(testDeviceIds: List<String>, personalized: Boolean = false, rating: String = "G") {
    this.personalized = personalized
    if (!Gms.available(activity)) { emit(JSONObject().put("type", "unavailable")); return }
    if (started) return
    started = true
    MobileAds.setRequestConfiguration(RequestConfiguration.Builder()
      .setTestDeviceIds(testDeviceIds)
      .setMaxAdContentRating(if (rating == "PG") RequestConfiguration.MAX_AD_CONTENT_RATING_PG else RequestConfiguration.MAX_AD_CONTENT_RATING_G)
      .build())
    MobileAds.initialize(activity) { emit(JSONObject().put("type", "ready")) }
  }

  private fun request(): AdRequest {
    if (personalized) return AdRequest.Builder().build()
    // Non-personalized: send npa=1 with the ad request.
    val extras = Bundle().apply { putString("npa", "1") }
    return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
  }

  /**
   * Converts the screen width from pixels to dp for the adaptive size, e.g. 1080 px at density
   * 2.75 gives 392 dp.
   */
  private fun adaptiveSize(): AdSize {
    val dm = activity.resources.displayMetrics
    val width = (dm.widthPixels / dm.density).toInt()
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, width)
  }

  fun showBanner(unitId: String, bottomPx: Int) {
    if (!started || unitId.isBlank()) return
    activity.runOnUiThread {
      var b = banner
      // A different unit id replaces the old AdView, which is removed from root and destroyed, so
      // only one banner lives at a time.
      if (b == null || bannerUnit != unitId) {
        b = AdView(activity)
        banner?.let { root.removeView(it); it.destroy() }
        b.adUnitId = unitId
        b.setBackgroundColor(backdrop)
        b.adSize = adaptiveSize()
        b.adListener = object : AdListener() {
          override fun onAdLoaded() {
            bannerLoaded = true; retryDelay = 5_000L
            // Height is reported in dp, with 50 when adSize is null.
            emit(JSONObject().put("type", "banner").put("state", "loaded").put("height", b.adSize?.height ?: 50))
          }
          override fun onAdFailedToLoad(error: LoadAdError) {
            bannerLoaded = false; b.visibility = View.GONE
            emit(JSONObject().put("type", "banner").put("state", "failed").put("code", error.code))
            val delay = retryDelay; retryDelay = (retryDelay * 2).coerceAtMost(30_000L)
            retry.postDelayed({
              // The identity check stops a retry from reloading a banner that has since been
              // replaced.
              if (banner === b && !bannerLoaded) { bannerLoadAt = System.currentTimeMillis(); b.loadAd(request()) }
            }, delay)
          }
        }
        root.addView(b, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        banner = b; bannerUnit = unitId; bannerLoaded = false
        bannerLoadAt = System.currentTimeMillis()
        b.loadAd(request())
      }
      // Still unfilled > 5 s after the last load → fresh request.
      if (!bannerLoaded && System.currentTimeMillis() - bannerLoadAt > 5_000L) {
        bannerLoadAt = System.currentTimeMillis()
        b.loadAd(request())
      }
      // The cast holds because the view was added to root with FrameLayout.LayoutParams.
      val lp = b.layoutParams as FrameLayout.LayoutParams
      if (lp.bottomMargin != bottomPx) { lp.bottomMargin = bottomPx; b.layoutParams = lp }
      // An unfilled banner stays hidden; onAdLoaded only records the state, so it becomes visible
      // on the next showBanner call.
      if (bannerLoaded) b.visibility = View.VISIBLE
    }
  }

  fun hideBanner() {
    activity.runOnUiThread { banner?.visibility = View.GONE }
  }

  // App open: preload, then show from cache or load on demand.
  fun preloadAppOpen(unitId: String) {
    if (!started || unitId.isBlank() || preLoading) return
    // A cached ad for the same unit counts as fresh for 4 hours (14,400,000 ms).
    if (preAd != null && preUnit == unitId && System.currentTimeMillis() - preAt < 14_400_000L) return
    // Set before the load is posted so that repeated calls cannot start a second load in between.
    preLoading = true
    activity.runOnUiThread {
      AppOpenAd.load(activity, unitId, request(), object : AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdLoaded(ad: AppOpenAd) { preAd = ad; preUnit = unitId; preAt = System.currentTimeMillis(); preLoading = false }
        // A failed preload retries every 15 s until it succeeds or destroy cancels the callbacks.
        override fun onAdFailedToLoad(error: LoadAdError) { preLoading = false; retry.postDelayed({ preloadAppOpen(unitId) }, 15_000L) }
      })
    }
  }

  fun showAppOpen(unitId: String) {
    if (!started || unitId.isBlank() || showingAppOpen || showingInter) return
    activity.runOnUiThread {
      val pre = preAd
      if (pre != null && preUnit == unitId && System.currentTimeMillis() - preAt < 14_400_000L) {
        // The cached ad is cleared before presenting, so it is shown only once.
        preAd = null; present(pre, unitId); return@runOnUiThread
      }
      // Blocks further showAppOpen calls while the on-demand load runs.
      showingAppOpen = true
      AppOpenAd.load(activity, unitId, request(), object : AppOpenAd.AppOpenAdLoadCallback() {
        // The flag is cleared before present because present returns early while it is set.
        override fun onAdLoaded(ad: AppOpenAd) { showingAppOpen = false; present(ad, unitId) }
        override fun onAdFailedToLoad(error: LoadAdError) {
          showingAppOpen = false
          emit(JSONObject().put("type", "appOpen").put("state", "failed").put("code", error.code))
          preloadAppOpen(unitId)
        }
      })
    }
  }

  private fun present(ad: AppOpenAd, unitId: String) {
    // A show is skipped quietly, with no event, when another full-screen ad is up or the activity
    // is finishing.
    if (showingAppOpen || showingInter || activity.isFinishing) return
    showingAppOpen = true
    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
      // Closing or failing to show frees the slot and starts preloading the next app-open ad.
      override fun onAdDismissedFullScreenContent() { showingAppOpen = false; emit(JSONObject().put("type", "appOpen").put("state", "closed")); preloadAppOpen(unitId) }
      override fun onAdFailedToShowFullScreenContent(error: AdError) { showingAppOpen = false; emit(JSONObject().put("type", "appOpen").put("state", "failed")); preloadAppOpen(unitId) }
      override fun onAdShowedFullScreenContent() { emit(JSONObject().put("type", "appOpen").put("state", "shown")) }
    }
    ad.show(activity)
  }

  // Interstitial: preload, show only when cached.
  fun preloadInterstitial(unitId: String) {
    if (!started || unitId.isBlank() || interLoading) return
    // Cached interstitials count as fresh for 55 minutes (3,300,000 ms), shorter than the app-open
    // window.
    if (interAd != null && interUnit == unitId && System.currentTimeMillis() - interAt < 3_300_000L) return
    interLoading = true
    activity.runOnUiThread {
      InterstitialAd.load(activity, unitId, request(), object : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) { interAd = ad; interUnit = unitId; interAt = System.currentTimeMillis(); interLoading = false; emit(JSONObject().put("type", "inter").put("state", "ready")) }
        override fun onAdFailedToLoad(error: LoadAdError) { interLoading = false; retry.postDelayed({ preloadInterstitial(unitId) }, 30_000L) }
      })
    }
  }

  fun showInterstitial(unitId: String): Boolean {
    if (!started || unitId.isBlank() || showingInter || showingAppOpen || activity.isFinishing) return false
    // With no cached ad, a load starts and the caller gets false; nothing loads on demand here.
    val ad = interAd ?: return run { preloadInterstitial(unitId); false }
    if (interUnit != unitId || System.currentTimeMillis() - interAt >= 3_300_000L) { preloadInterstitial(unitId); return false }
    // Clearing the cached ad and raising showingInter before posting means a second call made at
    // once returns false.
    interAd = null
    showingInter = true
    activity.runOnUiThread {
      ad.fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() { showingInter = false; emit(JSONObject().put("type", "inter").put("state", "closed")); preloadInterstitial(unitId) }
        override fun onAdFailedToShowFullScreenContent(error: AdError) { showingInter = false; emit(JSONObject().put("type", "inter").put("state", "failed")); preloadInterstitial(unitId) }
        override fun onAdShowedFullScreenContent() { emit(JSONObject().put("type", "inter").put("state", "shown")) }
      }
      ad.show(activity)
    }
    // true only means a show was posted; shown, closed or failed arrive later as events.
    return true
  }

  /**
   * Pending retries are dropped so no reload runs after this, and the banner is destroyed and
   * released.
   */
  fun destroy() { retry.removeCallbacksAndMessages(null); banner?.destroy(); banner = null }
}
