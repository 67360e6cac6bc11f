/*
 * Builds the mood check-in widget from the JSON payload, and builds nothing when there is no
 * payload. Five face buttons stand for levels 1 to 5, and each sends a mood action carrying its
 * level. The face matching the mood saved locally today gets the selected background. A status
 * line shows today's face name and, from a streak of two upward, the streak count, using labels
 * from the payload or fixed fallback strings.
 */
package com.fenrezo.app

import android.content.Context
import android.view.View
import android.widget.RemoteViews

import org.json.JSONObject

class MoodWidget : CareBaseWidget() {
    private val faces = listOf(R.id.w_m1, R.id.w_m2, R.id.w_m3, R.id.w_m4, R.id.w_m5)

    override fun build(ctx: Context, d: JSONObject?): RemoteViews? {
        if (d == null) return null
        val mood = d.optJSONObject("mood") ?: JSONObject()
        val v = RemoteViews(ctx.packageName, R.layout.widget_mood)
        v.setTextViewText(R.id.w_title, mood.optString("q").ifBlank {
            Care.t(ctx, "كيف تشعر اليوم؟", "How are you feeling today?")
        })

        val names = mood.optJSONArray("names")
        val today = CareStore.moodToday(ctx)
        var streak = mood.optInt("streak", 0)
        // Count today's locally saved mood if the server figure doesn't include it yet.
        if (today > 0 && (mood.optString("date") != CareStore.today() || mood.isNull("level"))) streak += 1
        faces.forEachIndexed { i, id ->
            val level = i + 1
            // Background 0 clears the highlight. today is 0 when nothing is saved, so then no face
            // matches.
            v.setInt(id, "setBackgroundResource", if (level == today) R.drawable.w_mood_sel else 0)
            names?.optString(i)?.let { v.setContentDescription(id, it) }
            // Request codes 401 to 405 keep each face's PendingIntent distinct.
            v.setOnClickPendingIntent(id, Care.actionIntent(ctx, "",
                JSONObject().put("type", "mood").put("level", level), 400 + level))
        }
        if (today > 0) {
            // Levels are 1-based, so level 3 reads names index 2. With no names array, the face
            // text is empty.
            val face = names?.optString(today - 1).orEmpty()
            val labels = d.optJSONObject("labels")
            val saved = labels?.optString("moodSaved")?.takeIf { it.isNotBlank() }
                ?: Care.t(ctx, "سجّلت اليوم:", "Today:")
            var line = "$saved $face"
            // A streak of 1, meaning today alone, is not shown.
            if (streak >= 2) {
                val word = labels?.optString("streak")?.takeIf { it.isNotBlank() }
                    ?: Care.t(ctx, "يوم متتالٍ", "day streak")
                line += "  ·  $streak $word"
            }
            v.setViewVisibility(R.id.w_status, View.VISIBLE)
            v.setTextViewText(R.id.w_status, line)
        } else v.setViewVisibility(R.id.w_status, View.GONE)

        v.setOnClickPendingIntent(R.id.w_title, Care.openIntent(ctx, "mental", 410))
        return v
    }
}
