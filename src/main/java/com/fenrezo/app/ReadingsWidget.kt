/*
 * Builds the latest-readings widget from the JSON object passed to build. It fills blood pressure,
 * glucose and weight cells, showing a dash for any cell without a value, and sets two tap targets:
 * the add button and the whole widget.
 */
package com.fenrezo.app

import android.content.Context
import android.widget.RemoteViews
import org.json.JSONObject

/** الشريحة: آخر القياسات — ضغط، سكر، وزن. */
class ReadingsWidget : BaseWidget() {
    override fun build(ctx: Context, d: JSONObject): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.widget_readings)
        // A missing "readings" object becomes an empty object, so every cell then shows "—".
        val r = d.optJSONObject("readings") ?: JSONObject()
        v.setTextViewText(R.id.w_title, t(d, "آخر القياسات","Latest readings"))
        fun cell(valId: Int, labelId: Int, label: String, value: String?) {
            v.setTextViewText(labelId, label)
            v.setTextViewText(valId, if (value.isNullOrBlank()) "—" else value)
        }
        val bp = r.optJSONObject("bp")
        cell(R.id.w_bp, R.id.w_bp_label, t(d, "الضغط","BP"),
            bp?.takeIf { !it.isNull("sys") && !it.isNull("dia") }?.let { "${it.optInt("sys")}/${it.optInt("dia")}" })
        val gl = r.optJSONObject("glucose")
        cell(R.id.w_glucose, R.id.w_glucose_label, t(d, "السكر","Glucose"),
            gl?.takeIf { !it.isNull("mgdl") }?.let { it.optInt("mgdl").toString() })
        val wt = r.optJSONObject("weight")
        // optDouble returns NaN when kg is missing, which gives "—". A whole number drops its
        // decimals, for example 72.0 becomes "72", and otherwise one decimal is kept, so 72.46
        // becomes "72.5".
        val wtVal = wt?.let { val kg = it.optDouble("kg"); if (kg.isNaN()) null
            else if (kg % 1.0 == 0.0) kg.toInt().toString() else "%.1f".format(kg) }
        cell(R.id.w_weight, R.id.w_weight_label, t(d, "الوزن","Weight"), wtVal)
        v.setTextViewText(R.id.w_add, t(d, "+ قياس جديد","+ New reading"))
        v.setOnClickPendingIntent(R.id.w_add, openApp(ctx, "newReading", 41))
        v.setOnClickPendingIntent(R.id.w_root, openApp(ctx, "readings", 40))
        return v
    }
}
