package com.fenrezo.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import org.json.JSONObject

/** Widgets over the care snapshot (CareStore); it may be null. */
abstract class CareBaseWidget : AppWidgetProvider() {

    // build() may throw or give null; both fall back to the minimal empty view.
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val data = CareStore.load(ctx)
        val views = runCatching { build(ctx, data) }.getOrNull() ?: empty(ctx, null)
        for (id in ids) mgr.updateAppWidget(id, views)
    }

    abstract fun build(ctx: Context, d: JSONObject?): RemoteViews?
}
