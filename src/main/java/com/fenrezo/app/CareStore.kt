package com.fenrezo.app

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** لقطة خطة العناية من الصفحة (prefs "care") ومزاج اليوم المحفوظ محليًا. */
object CareStore {
    private const val PREFS = "care"

    fun save(ctx: Context, json: String) {
        // Invalid JSON is dropped; the last good snapshot stays.
        if (runCatching { JSONObject(json) }.isFailure) return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("snapshot", json).apply()
    }

    fun load(ctx: Context): JSONObject? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("snapshot", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Today's locally saved mood 1..5, or 0. */
    fun moodToday(ctx: Context): Int {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return if (p.getString("mood_date", null) == today()) p.getInt("mood_level", 0) else 0
    }

    fun setMoodToday(ctx: Context, level: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("mood_date", today()).putInt("mood_level", level).apply()
    }
}
