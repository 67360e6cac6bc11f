/*
 * Stores the lock screen settings in one private preferences file and drives the lock service and
 * activity from them. The style, background, section and name setters save their values and then
 * broadcast ACTION_UPDATE so listeners can reload. The style and section getters fill in defaults,
 * so callers always get a complete object, even when the stored JSON is missing or corrupt.
 * setEnabled and start decide whether the foreground service runs based on the stored "on" flag,
 * and show brings the lock activity to the front.
 */
package com.fenrezo.app

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Base64
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

// شاشة قفل إنستاميديكال: تفعيل/تعطيل، المظهر، الأقسام (ترتيب/إظهار/إخفاء)، إظهار الأسماء،
// وتشغيل الخدمة/النشاط.
object LockScreen {
  private const val PREFS = "lock_screen"
  const val ACTION_UPDATE = "com.fenrezo.app.LOCK_DATA_CHANGED"
  /**
   * This is the fixed set of section keys and their default order; sections() drops any stored key
   * that is not in this list.
   */
  val SECTIONS = listOf("emergency", "sos", "checkin", "dose", "readings")

  fun enabled(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("on", false)
  fun showNames(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("names", false)
  fun canOverlay(ctx: Context) = Settings.canDrawOverlays(ctx)

  /**
   * The flag is saved before start is called, because start rereads it and returns early when it
   * is false.
   */
  fun setEnabled(ctx: Context, on: Boolean) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", on).apply()
    if (on) start(ctx) else ctx.stopService(Intent(ctx, LockScreenService::class.java))
  }
  /** مظهر الشاشة: لون أو صورة خلفية، التمويه والتعتيم، وخيارات الساعة والتاريخ */
  fun style(ctx: Context): JSONObject {
    val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("style", null)
    // A null or unparsable stored value becomes an empty object, so every key below takes its
    // default.
    val o = try { JSONObject(raw ?: "{}") } catch (e: Throwable) { JSONObject() }
    if (!o.has("mode")) o.put("mode", "color")
    if (!o.has("color")) o.put("color", "#2563EB")
    if (!o.has("blur")) o.put("blur", 12)
    if (!o.has("dim")) o.put("dim", 35)
    // خيارات الوقت/التاريخ الأساسية
    if (!o.has("clock")) o.put("clock", "light")         // نمط خط الساعة
    if (!o.has("clockSize")) o.put("clockSize", "l")      // s|m|l
    if (!o.has("digits")) o.put("digits", "auto")        // auto|arabic|latin
    if (!o.has("fmt")) o.put("fmt", "auto")              // auto|12|24
    // نوع التاريخ: greg|hijri|both|none
    if (!o.has("date")) o.put("date", "greg")
    // This value is not stored: it is recomputed on each read from whether the background file
    // exists, and setStyle never writes it back.
    o.put("hasImage", bgFile(ctx).exists())
    return o
  }
  fun setStyle(ctx: Context, json: String) {
    val incoming = try { JSONObject(json) } catch (e: Throwable) { return }
    // لو الإعدادات الجديدة ماجتش مع خيارات الوقت نحفظ الحالية بدل ما نرجّع للافتراضي
    val cur = style(ctx)
    // Only these time and date keys are carried over; a payload that omits mode, color, blur or
    // dim resets those to their defaults.
    for (k in listOf("clock","clockSize","digits","fmt","date")) if (!incoming.has(k)) incoming.put(k, cur.optString(k))
    // Any value other than exactly "image" becomes "color".
    val o = JSONObject().put("mode", if (incoming.optString("mode") == "image") "image" else "color")
    // Only a "#" followed by six hex digits is kept; for example "#fff" or "2563EB" falls back to
    // the default blue.
    o.put("color", incoming.optString("color").let { if (it.matches(Regex("^#[0-9a-fA-F]{6}$"))) it else "#2563EB" })
    // Out-of-range numbers are clamped rather than rejected: blur 40 becomes 25 and dim -5 becomes
    // 0, while a missing value takes the default.
    o.put("blur", incoming.optInt("blur", 12).coerceIn(0, 25))
    o.put("dim", incoming.optInt("dim", 35).coerceIn(0, 80))
    o.put("clock", incoming.optString("clock").let { if (it in setOf("light","bold","condensed","serif","mono","thin")) it else "light" })
    o.put("clockSize", incoming.optString("clockSize").let { if (it in setOf("s","m","l")) it else "l" })
    o.put("digits", incoming.optString("digits").let { if (it in setOf("auto","arabic","latin")) it else "auto" })
    o.put("fmt", incoming.optString("fmt").let { if (it in setOf("auto","12","24")) it else "auto" })
    o.put("date", incoming.optString("date").let { if (it in setOf("greg","hijri","both","none")) it else "greg" })
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("style", o.toString()).apply()
    notifyChanged(ctx)
  }
  fun bgFile(ctx: Context) = File(ctx.filesDir, "lock_bg.jpg")
  /**
   * A blank string deletes the image and returns true; otherwise the image is decoded and written,
   * and the method returns false on bad Base64 or an oversized image.
   */
  fun setBackground(ctx: Context, base64: String): Boolean {
    if (base64.isBlank()) { bgFile(ctx).delete(); notifyChanged(ctx); return true }
    return try {
      // substringAfter(",") strips a data-URL prefix such as "data:image/jpeg;base64,"; with no
      // comma, the whole string is decoded.
      val d = Base64.decode(base64.substringAfter(","), Base64.DEFAULT)
      // The limit is checked on decoded bytes before anything is written, so an oversized image
      // leaves the previous background in place and sends no broadcast.
      if (d.size > 6_000_000) return false
      bgFile(ctx).writeBytes(d); notifyChanged(ctx); true
    } catch (e: Throwable) { false }
  }

  // الأقسام الظاهرة وترتيبها؛ الأقسام غير المذكورة في الترتيب تُضاف في آخره
  fun sections(ctx: Context): JSONObject {
    val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("sections", null)
    val saved = try { JSONObject(raw ?: "{}") } catch (e: Throwable) { JSONObject() }
    val o = JSONObject()
    // A section with no stored flag defaults to visible.
    for (k in SECTIONS) o.put(k, saved.optBoolean(k, true))
    val order = JSONArray()
    saved.optJSONArray("order")?.let { arr ->
      for (i in 0 until arr.length()) {
        val k = arr.optString(i)
        // Unknown keys and duplicates are dropped; for example, a stored order of
        // ["sos","x","sos","dose"] becomes ["sos","dose"], and the loop below then appends
        // emergency, checkin and readings.
        if (k in SECTIONS && !has(order, k)) order.put(k)
      }
    }
    for (k in SECTIONS) if (!has(order, k)) order.put(k)
    return o.put("order", order)
  }

  private fun has(a: JSONArray, v: String): Boolean {
    for (i in 0 until a.length()) if (a.optString(i) == v) return true
    return false
  }

  fun setSections(ctx: Context, json: String) {
    val incoming = try { JSONObject(json) } catch (e: Throwable) { return }
    val o = JSONObject()
    // Only the flags present are stored, so a section omitted from the payload reads back as
    // visible rather than keeping its previous state; the order array is saved unchecked and is
    // cleaned up by sections() on read.
    for (k in SECTIONS) if (incoming.has(k)) o.put(k, incoming.optBoolean(k, true))
    incoming.optJSONArray("order")?.let { o.put("order", it) }
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("sections", o.toString()).apply()
    notifyChanged(ctx)
  }

  fun setShowNames(ctx: Context, on: Boolean) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("names", on).apply()
    notifyChanged(ctx)
  }

  /**
   * This does nothing when the feature is disabled, and any start failure is swallowed, so the
   * caller gets no signal.
   */
  fun start(ctx: Context) {
    if (!enabled(ctx)) return
    try { ContextCompat.startForegroundService(ctx, Intent(ctx, LockScreenService::class.java)) } catch (e: Throwable) {}
  }
  fun notifyChanged(ctx: Context) {
    // setPackage limits delivery to receivers inside this app.
    ctx.sendBroadcast(Intent(ACTION_UPDATE).setPackage(ctx.packageName))
  }
  /**
   * NEW_TASK is needed because ctx may be a service rather than an activity, and REORDER_TO_FRONT
   * reuses an existing instance instead of stacking a new one; launch failures are ignored.
   */
  fun show(ctx: Context) {
    try { ctx.startActivity(Intent(ctx, LockScreenActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION)) } catch (e: Throwable) {}
  }
}
