/*
 * A home-screen widget with four fixed shortcut buttons. onUpdate builds a single RemoteViews,
 * fills in the title and four labels, gives each button its own Safety.openApp intent keyed by an
 * action name, and pushes those same views to every widget instance. No stored data is read, so
 * all instances look the same.
 */
package com.fenrezo.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

/** الشريحة: اختصارات سريعة تفتح شاشات/إجراءات في التطبيق مباشرة. */
class QuickWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val v = RemoteViews(ctx.packageName, R.layout.widget_quick)
        v.setTextViewText(R.id.w_title, tt(ctx,"اختصارات سريعة","Quick actions"))
        val aMed = tt(ctx,"إضافة دواء","Add medication")
        val aReading = tt(ctx,"قياس جديد","New reading")
        val aDoc = tt(ctx,"تصوير ورقة","Scan a page")
        val aServices = tt(ctx,"الخدمات","Services")
        v.setTextViewText(R.id.w_q1, aMed)
        v.setTextViewText(R.id.w_q2, aReading)
        v.setTextViewText(R.id.w_q3, aDoc)
        v.setTextViewText(R.id.w_q4, aServices)
        // Each button passes a different action key and a different number to Safety.openApp, and
        // both stay distinct across the four buttons.
        v.setOnClickPendingIntent(R.id.w_q1, Safety.openApp(ctx, "addMed", 601))
        v.setOnClickPendingIntent(R.id.w_q2, Safety.openApp(ctx, "newReading", 602))
        v.setOnClickPendingIntent(R.id.w_q3, Safety.openApp(ctx, "scanDoc", 603))
        v.setOnClickPendingIntent(R.id.w_q4, Safety.openApp(ctx, "services", 604))
        // One RemoteViews object is reused for every widget id.
        for (i in ids) mgr.updateAppWidget(i, v)
    }
}
