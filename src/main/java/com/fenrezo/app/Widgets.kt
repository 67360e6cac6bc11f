package com.fenrezo.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// Home-screen widget helpers. Widget data comes from WidgetStore. Tapping opens
// the app via a NEW_TASK|CLEAR_TOP|SINGLE_TOP intent.
// ─────────────────────────────────────────────────────────────────────────────

internal fun openApp(ctx: Context, target: String, req: Int): PendingIntent {
    val i = Intent(ctx, MainActivity::class.java)
        .putExtra("open", target)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // PendingIntents that differ only in extras share one slot. Each target needs its own req, or
    // FLAG_UPDATE_CURRENT overwrites the earlier "open" value.
    return PendingIntent.getActivity(ctx, req, i,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}

/** Broadcast to WidgetActionReceiver that logs the dose with the given key
 *  without opening the app. */
internal fun doseTaken(ctx: Context, key: String, req: Int): PendingIntent {
    val i = Intent(ctx, WidgetActionReceiver::class.java)
        .setAction("com.fenrezo.app.DOSE_TAKEN").putExtra("key", key)
    return PendingIntent.getBroadcast(ctx, req, i,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}

/** Opens the dialer with the number, keeping only digits and '+'. */
internal fun dial(ctx: Context, number: String, req: Int): PendingIntent {
    // Strips spaces, dashes and brackets. An input with no digits gives a bare "tel:".
    val n = number.filter { it.isDigit() || it == '+' }
    val uri = Uri.parse("tel:$n")
    val i = Intent(Intent.ACTION_DIAL, uri)
    // NEW_TASK is required because the start comes from outside an activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return PendingIntent.getActivity(ctx, req, i,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}

internal fun list(a: org.json.JSONArray?): List<String> {
    if (a == null) return emptyList()
    return (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
}

/**
 * Anything other than exactly "en", including null data, selects Arabic.
 */
private fun isEn(d: JSONObject?) = d?.optString("lang") == "en"
internal fun t(d: JSONObject?, ar: String, en: String) = if (isEn(d)) en else ar

/** Arabic or English text, as chosen by Safety.t. */
internal fun tt(ctx: Context, ar: String, en: String): String = Safety.t(ctx, ar, en)

internal fun empty(ctx: Context, d: JSONObject?): RemoteViews {
    val v = RemoteViews(ctx.packageName, R.layout.widget_empty)
    v.setTextViewText(R.id.w_empty, t(d, "افتح إنستاميديكال مرة واحدة لتظهر بيانات الأداة",
        "Open InstaMedical once to fill this widget"))
    v.setOnClickPendingIntent(R.id.w_root, openApp(ctx, "home", 1))
    return v
}
