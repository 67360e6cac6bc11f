package com.fenrezo.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.json.JSONObject

// حالة إضافية للودجت: نحتفظ بأحدث لقطة JSON ونعيدها لمحدّثات الودجت.
object WidgetExtra {
    private const val PREFS = "widgets"; private const val KEY = "extra"

    // يُتحقَّق من أن JSON صالح قبل الحفظ — اللقطة غير الصالحة لا تُحفظ.
    fun save(ctx: Context, json: String) {
        // Invalid JSON is rejected here, and the previously stored snapshot stays in place.
        if (runCatching { JSONObject(json) }.isFailure) return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json).apply()
    }
    fun load(ctx: Context): JSONObject {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        // A missing or unparsable stored value yields an empty object, so callers never get null
        // or an exception.
        return if (raw != null) runCatching { JSONObject(raw) }.getOrDefault(JSONObject()) else JSONObject()
    }
    // يرسل طلب تحديث لكل ودجت مُضاف من الأنواع الثلاثة.
    fun refresh(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx)
        for (cls in listOf(QuickWidget::class.java, ApptWidget::class.java, FamilyWidget::class.java)) {
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, cls))
            // Widget types with no placed instances get no broadcast.
            if (ids.isEmpty()) continue
            ctx.sendBroadcast(Intent(ctx, cls)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        }
    }
}
