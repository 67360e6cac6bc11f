/*
 * Fills one RemoteViews from the "appt" object returned by WidgetExtra.load and applies it to
 * every id given to onUpdate. Without an appointment it shows the w_none message and a booking
 * button; with one it shows the w_box details and a bookings button. Either way, the root opens
 * bookings.
 */
package com.fenrezo.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.RemoteViews

// home-screen widget showing the next appointment

// ----- appointment -----------------------------------------------------------
class ApptWidget : AppWidgetProvider() {
  override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
    val views = RemoteViews(ctx.packageName, R.layout.widget_appt)
    val d = WidgetExtra.load(ctx)
    val appt = d.optJSONObject("appt")

    views.setTextViewText(R.id.w_title, tt(ctx, "موعدك القادم", "Your next appointment"))
    // optJSONObject gives null both when the key is missing and when it holds something other than
    // a JSON object, so either case shows the empty state.
    if (appt == null) {
      views.setViewVisibility(R.id.w_box, View.GONE)
      views.setViewVisibility(R.id.w_none, View.VISIBLE)
      views.setTextViewText(R.id.w_none, tt(ctx, "لا توجد مواعيد قادمة", "No upcoming appointments"))
      views.setTextViewText(R.id.w_btn, tt(ctx, "احجز موعدًا", "Book an appointment"))
      views.setOnClickPendingIntent(R.id.w_btn, Safety.openApp(ctx, "services", 611))
    } else {
      views.setViewVisibility(R.id.w_box, View.VISIBLE)
      views.setViewVisibility(R.id.w_none, View.GONE)
      views.setTextViewText(R.id.w_when, appt.optString("day") + " · " + appt.optString("time"))
      views.setTextViewText(R.id.w_org, appt.optString("org"))
      views.setTextViewText(R.id.w_svc, appt.optString("service"))
      // optString returns an empty string for a missing key, so the service row is hidden instead
      // of left blank.
      views.setViewVisibility(R.id.w_svc,
        if (appt.optString("service").isNotBlank()) View.VISIBLE else View.GONE)
      views.setTextViewText(R.id.w_state, appt.optString("status"))
      // A missing confirmed flag reads as false and gets the second colour.
      views.setTextColor(R.id.w_state, if (appt.optBoolean("confirmed")) 0xFF4FD39B.toInt() else 0xFFE6B450.toInt())
      views.setTextViewText(R.id.w_btn, tt(ctx, "حجوزاتي", "My bookings"))
      views.setOnClickPendingIntent(R.id.w_btn, Safety.openApp(ctx, "myBookings", 612))
    }
    views.setOnClickPendingIntent(R.id.w_root, Safety.openApp(ctx, "myBookings", 610))
    for (id in ids) mgr.updateAppWidget(id, views)
  }
}
