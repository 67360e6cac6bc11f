package com.fenrezo.app

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject

/** Today's doses — a checklist with per-dose tick buttons and a taken/total count. */
class TodayWidget : BaseWidget() {

    // Max rows; keep the ids in one place.
    private val rows = listOf(
        Triple(R.id.w_row1, R.id.w_row1_text, R.id.w_row1_check),
        Triple(R.id.w_row2, R.id.w_row2_text, R.id.w_row2_check),
        Triple(R.id.w_row3, R.id.w_row3_text, R.id.w_row3_check),
        Triple(R.id.w_row4, R.id.w_row4_text, R.id.w_row4_check),
        Triple(R.id.w_row5, R.id.w_row5_text, R.id.w_row5_check),
    )

    override fun build(ctx: Context, d: JSONObject): RemoteViews {
        val rv = RemoteViews(ctx.packageName, R.layout.widget_today)
        val today = d.optJSONArray("today") ?: JSONArray()
        var taken = 0
        // The count reads each entry's stored "state"; the row icons below use
        // WidgetStore.liveState.
        for (i in 0 until today.length()) if (today.optJSONObject(i)?.optString("state") == "taken") taken++

        rv.setTextViewText(R.id.w_title, t(d, "جرعات اليوم", "Today's doses"))
        // No count is shown when there are no doses, matching the visible w_none message.
        rv.setTextViewText(R.id.w_count, if (today.length() == 0) "" else "$taken/${today.length()}")

        rv.setViewVisibility(R.id.w_none, if (today.length() == 0) View.VISIBLE else View.GONE)
        rv.setTextViewText(R.id.w_none, t(d,
            "لا توجد جرعات اليوم — اضغط لإضافة دواء",
            "No doses today — tap to add one"))
        if (today.length() == 0) rv.setOnClickPendingIntent(R.id.w_none, openApp(ctx, "addMed", 31))

        // Only the first five doses get rows; with 7 doses, 5 rows show and the count reads n/7.
        rows.forEachIndexed { i, (rowId, textId, checkId) ->
            val j = today.optJSONObject(i)
            // Rows past the list end, or with a non-object entry, are hidden.
            if (j == null) { rv.setViewVisibility(rowId, View.GONE); return@forEachIndexed }
            rv.setViewVisibility(rowId, View.VISIBLE)
            rv.setTextViewText(textId, j.optString("time") + "  ·  " + j.optString("name"))

            val state = WidgetStore.liveState(d, j)
            rv.setImageViewResource(
                checkId,
                when (state) {
                    "taken" -> R.drawable.w_check_done
                    "due" -> R.drawable.w_check_due
                    "missed" -> R.drawable.w_check_missed
                    else -> R.drawable.w_check_empty
                },
            )
            // Only due or missed doses get a tick action; taken or other states get no click
            // handler.
            if (state == "due" || state == "missed") {
                // The key's hash serves as the code, so each dose gets its own.
                rv.setOnClickPendingIntent(checkId, doseTaken(ctx, j.optString("key"), j.optString("key").hashCode()))
            }
        }
        // A tap elsewhere on the widget opens the meds screen.
        rv.setOnClickPendingIntent(R.id.w_root, openApp(ctx, "meds", 30))
        return rv
    }
}
