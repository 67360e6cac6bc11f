/*
 * Subclasses supply build. onUpdate loads WidgetStore data once and sends one RemoteViews to every
 * id. It calls empty with null when nothing is stored, and with the loaded data when build fails.
 */
package com.fenrezo.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import java.io.IOException
import org.json.JSONObject

abstract class BaseWidget : AppWidgetProvider() {

  // build() may throw; any failure falls back to the minimal empty view.
  override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
    val data = WidgetStore.load(ctx)
    val views = when {
      data == null -> empty(ctx, null)
      else -> try { build(ctx, data) } catch (e: Throwable) { empty(ctx, data) }
    }
    for (id in ids) mgr.updateAppWidget(id, views)
  }

  @Throws(IOException::class)
  abstract fun build(ctx: Context, d: JSONObject): RemoteViews
}
