package com.fenrezo.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.RemoteViews

// home-screen widget: up to three family members and their latest status
// ("family": [{"name", "status"}] in the WidgetExtra snapshot)
class FamilyWidget : AppWidgetProvider() {
  private val rows = listOf(
    Triple(R.id.w_c1, R.id.w_c1_t, R.id.w_c1_s),
    Triple(R.id.w_c2, R.id.w_c2_t, R.id.w_c2_s),
    Triple(R.id.w_c3, R.id.w_c3_t, R.id.w_c3_s))

  override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
    val views = RemoteViews(ctx.packageName, R.layout.widget_family)
    val fam = WidgetExtra.load(ctx).optJSONArray("family")
    val people = (0 until (fam?.length() ?: 0)).mapNotNull { fam?.optJSONObject(it) }
      .filter { it.optString("name").isNotBlank() }

    views.setTextViewText(R.id.w_title, tt(ctx, "عائلتك", "Your family"))
    rows.forEachIndexed { i, (row, name, status) ->
      val p = people.getOrNull(i)
      views.setViewVisibility(row, if (p != null) View.VISIBLE else View.GONE)
      if (p != null) {
        views.setTextViewText(name, p.optString("name"))
        views.setTextViewText(status, p.optString("status"))
      }
    }
    views.setViewVisibility(R.id.w_none, if (people.isEmpty()) View.VISIBLE else View.GONE)
    views.setTextViewText(R.id.w_none, tt(ctx, "لم ينضم أحد إلى عائلتك بعد", "No family members yet"))
    views.setOnClickPendingIntent(R.id.w_root, Safety.openApp(ctx, "family", 620))
    for (id in ids) mgr.updateAppWidget(id, views)
  }
}
