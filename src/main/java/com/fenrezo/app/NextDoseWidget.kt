/*
 * Renders the next-dose widget for the dose that WidgetStore.current picks from the payload. The
 * title reads late, due or upcoming from that dose's flags. With no dose, the action button
 * becomes an add-medication shortcut. Otherwise the widget shows time, name and the dose text if
 * any, plus a Taken button only for a dose falling today. A tap on the root opens the meds screen.
 */
package com.fenrezo.app

import android.content.Context
import android.view.View
import android.widget.RemoteViews

import org.json.JSONObject

class NextDoseWidget : BaseWidget() {
    override fun build(ctx: Context, d: JSONObject): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.widget_next_dose)
        val cur = WidgetStore.current(d)
        // Title reflects whether the next dose is late, due or upcoming.
        v.setTextViewText(R.id.w_title, when {
            cur?.optBoolean("late") == true -> t(d, "جرعة لم تُسجَّل", "Dose not logged")
            cur?.optBoolean("due") == true  -> t(d, "حان موعد جرعتك", "Time for your dose")
            else                            -> t(d, "الجرعة القادمة", "Next dose")
        })
        if (cur == null) {
            v.setTextViewText(R.id.w_time, "—")
            v.setTextViewText(R.id.w_name, t(d, "لا توجد جرعات قادمة", "No upcoming doses"))
            v.setViewVisibility(R.id.w_dose, View.GONE)
            v.setViewVisibility(R.id.w_taken, View.VISIBLE)
            v.setTextViewText(R.id.w_taken, t(d, "+ أضف دواءً", "+ Add medication"))
            // Request codes 20 and 21 keep this shortcut's PendingIntent apart from the root
            // tap's.
            v.setOnClickPendingIntent(R.id.w_taken, openApp(ctx, "addMed", 21))
        } else {
            v.setTextViewText(R.id.w_time, cur.optString("time"))
            v.setTextViewText(R.id.w_name, cur.optString("name"))
            val dose = cur.optString("dose")
            // Blank dose text hides the dose line instead of leaving an empty row.
            v.setViewVisibility(R.id.w_dose, if (dose.isBlank()) View.GONE else View.VISIBLE)
            v.setTextViewText(R.id.w_dose, dose)
            // dayOffset defaults to 0 when absent, so such a dose counts as today and shows Taken.
            val isToday = cur.optInt("dayOffset", 0) == 0
            v.setViewVisibility(R.id.w_taken, if (isToday) View.VISIBLE else View.GONE)
            v.setTextViewText(R.id.w_taken, t(d, "أخذتها", "Taken"))
            v.setOnClickPendingIntent(R.id.w_taken,
                doseTaken(ctx, cur.optString("key"), cur.optString("key").hashCode()))
        }
        v.setOnClickPendingIntent(R.id.w_root, openApp(ctx, "meds", 20))
        return v
    }
}
