package com.fenrezo.app

import android.content.Context
import org.json.JSONObject

/**
 * Shared home-screen widget store.
 *
 * The snapshot is JSON kept in its own prefs. When it carries the medication
 * "rules" plan, the dose schedule ("sched") and today's list ("today") are
 * regenerated on-device from it, so the widget keeps working without the app.
 * Doses are resolved as due / late / upcoming by comparing each dose's
 * absolute time with the clock. Snapshots without "rules" are used as they are.
 */
object WidgetStore {
    private const val PREFS = "widgets"
    private const val KEY_DATA = "snapshot"
    private const val KEY_ACTIONS = "actions"

    fun save(ctx: Context, json: String) {
        // Text that does not parse as JSON is dropped, so the last good snapshot stays in place.
        runCatching { JSONObject(json) }.getOrNull() ?: return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DATA, json).apply()
    }

    fun load(ctx: Context): JSONObject? {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DATA, null)
            ?: return null
        val asIs = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // Regenerate from the stored plan now; the stored snapshot is the fallback.
        val live = runCatching { live(asIs) }.getOrNull()
        return live ?: asIs
    }

    // ── LIVE SCHEDULE ────────────────────────────────────────────────────
    const val GRACE_MS = 3 * 3600_000L     // sched window starts ≤3h back
    const val LATE_MS = 30 * 60_000L       // due this long → flagged late
    // One shared formatter, guarded by its own lock.
    private val DAY_FMT = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
    private fun dayStr(t: Long): String = synchronized(DAY_FMT) { DAY_FMT.format(java.util.Date(t)) }
    /**
     * Uses the default time zone. A part that is not a number becomes 1, and a string with fewer
     * than three parts throws.
     */
    private fun midnight(ds: String): java.util.Calendar =
        ds.split("-").map { it.toIntOrNull() ?: 1 }.let { (y, m, d) ->
            java.util.Calendar.getInstance().apply { clear(); set(y, m - 1, d, 0, 0, 0) }
        }
    // Interval days counted in UTC so DST changes don't skew the day count.
    private fun utcDays(ds: String): Long =
        ds.split("-").map { it.toIntOrNull() ?: 1 }.let { (y, m, d) ->
            java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
                .apply { clear(); set(y, m - 1, d) }.timeInMillis / 86_400_000L
        }

    private fun occurs(r: JSONObject, ds: String): Boolean {
        if (r.optBoolean("stopped")) return false
        val s = r.optString("start"); val e = r.optString("end")
        // Plain string comparison is valid because yyyy-MM-dd sorts like the date. Both start and
        // end are inclusive.
        if (s.isNotEmpty() && ds < s) return false
        if (e.isNotEmpty() && ds > e) return false
        when (r.optString("kind")) {
            "daily" -> return true
            "weekly" -> {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so wd is 0 for Sunday through 6 for
                // Saturday, the numbering the "weekdays" entries are compared with.
                val wd = midnight(ds).get(java.util.Calendar.DAY_OF_WEEK) - 1
                val arr = r.optJSONArray("weekdays") ?: return false
                return (0 until arr.length()).any { arr.optInt(it, -1) == wd }
            }
            "everyN" -> {
                val n = r.optInt("n", 0)
                // Without an anchor the start date is used. With n = 3, doses fall on the anchor
                // day and then +3, +6 days; days before the anchor never match.
                val anchor = r.optString("anchor").ifEmpty { s }
                if (n <= 0 || anchor.isEmpty()) return false
                val diff = utcDays(ds) - utcDays(anchor)
                if (diff < 0 || diff % n != 0L) return false
                return true
            }
        }
        return false
    }

    private fun pad2(n: Int) = if (n < 10) "0$n" else "$n"

    /** One calendar day's doses, sorted by time then name
     *  (dose identity = "<ruleId>@<date>T<HH:MM>"). */
    fun dosesOn(d: JSONObject, ds: String): List<JSONObject> {
        val rules = d.optJSONArray("rules") ?: return emptyList()
        val out = ArrayList<JSONObject>()
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            if (!occurs(r, ds)) continue
            val times = r.optJSONArray("times") ?: continue
            for (j in 0 until times.length()) {
                val t = times.optJSONObject(j) ?: continue
                val h = t.optInt("h"); val m = t.optInt("m")
                // Hours and minutes are not range-checked. The default lenient Calendar rolls them
                // over, so h = 25 lands at 01:00 the next day while the key still reads T25:00.
                val at = midnight(ds).apply { set(java.util.Calendar.HOUR_OF_DAY, h); set(java.util.Calendar.MINUTE, m) }.timeInMillis
                out.add(JSONObject()
                    .put("key", r.optString("id") + "@" + ds + "T" + pad2(h) + ":" + pad2(m))
                    .put("at", at).put("h", h).put("m", m)
                    .put("time", t.optString("label")).put("name", r.optString("name"))
                    .put("dose", r.optString("dose")))
            }
        }
        // Ties at the same minute are ordered by name, so the list order is repeatable.
        out.sortWith(compareBy({ it.optInt("h") * 60 + it.optInt("m") }, { it.optString("name") }))
        return out
    }

    private fun loggedSet(d: JSONObject): Set<String> {
        val a = d.optJSONArray("logged") ?: return emptySet()
        return (0 until a.length()).map { a.optString(it) }.toHashSet()
    }

    // A snapshot carrying "rules" has its sched (and, on a new day, today)
    // rebuilt from the plan instead of being trusted as stored.
    fun live(d: JSONObject, now: Long = System.currentTimeMillis()): JSONObject {
        if (!d.has("rules")) return d                   // legacy flat card
        val logged = loggedSet(d)
        val today = dayStr(now)
        val sched = org.json.JSONArray()
        // Yesterday is included so a dose from late last night can still be inside the 3h grace
        // window after midnight.
        for (off in -1..7) {
            for (dz in dosesOn(d, dayStr(now + off * 86_400_000L))) {
                val at = dz.optLong("at")
                // Doses already logged as taken never reach sched.
                if (dz.optString("key") in logged) continue
                // Only doses later than three hours ago are kept, and at most 160. Days are walked
                // in order and each day is sorted, so the entries kept are the earliest ones.
                if (at <= now - GRACE_MS || sched.length() >= 160) continue  // outside the window or full
                sched.put(JSONObject().put("key", dz.optString("key")).put("at", at)
                    .put("name", dz.optString("name")).put("dose", dz.optString("dose"))
                    .put("time", dz.optString("time")))
            }
        }
        d.put("sched", sched)
        // "today" list: recomputed only when its stored date is not today.
        if (d.optString("date") != today) {
            val t = org.json.JSONArray()
            for (dz in dosesOn(d, today).take(8)) {
                val st = if (dz.optString("key") in logged) "taken" else "upcoming"
                t.put(JSONObject().put("key", dz.optString("key")).put("h", dz.optInt("h"))
                    .put("m", dz.optInt("m")).put("time", dz.optString("time"))
                    .put("name", dz.optString("name")).put("state", st))
            }
            d.put("today", t).put("date", today)
        }
        return d
    }

    /** Marks the dose taken: sets its state in "today", records it in "logged",
     *  removes it from "sched", moves "next" on if it pointed at it, then saves. */
    fun markDose(ctx: Context, key: String) {
        val d = load(ctx) ?: return
        // When there is no "today" list, an empty one is used, and it is not written back.
        val today = d.optJSONArray("today") ?: org.json.JSONArray()
        for (i in 0 until today.length()) {
            val o = today.optJSONObject(i) ?: continue
            if (o.optString("key") == key) o.put("state", "taken")
        }
        if (d.has("rules")) {
            // Bounded logged list: entries dated more than two days back are
            // dropped (keys embed their date).
            val lg = d.optJSONArray("logged") ?: org.json.JSONArray().also { d.put("logged", it) }
            // Logged keys are compared by their embedded date. Keys dated exactly two days back
            // are kept (>=), and keys without a readable 10-character date are always kept.
            val cutoff = dayStr(System.currentTimeMillis() - 2 * 86_400_000L)
            val fresh = org.json.JSONArray()
            for (i in 0 until lg.length()) {
                val k = lg.optString(i)
                val ds = k.substringAfter('@', "").take(10)
                // Dropping an existing copy of key and then appending it once keeps logged free of
                // duplicates.
                if (k != key && (ds.length != 10 || ds >= cutoff)) fresh.put(k)
            }
            fresh.put(key)
            d.put("logged", fresh)
        }
        d.optJSONArray("sched")?.let { s ->
            val kept = org.json.JSONArray()
            for (i in 0 until s.length()) {
                val o = s.optJSONObject(i) ?: continue
                if (o.optString("key") != key) kept.put(o)
            }
            d.put("sched", kept)
        }
        // Point "next" at the first still-upcoming entry of today, or drop it.
        d.optJSONObject("next")?.let { nx ->
            if (nx.optString("key") == key) {
                // Picks the first "upcoming" entry in list order, whatever the clock says.
                val succ = (0 until today.length()).map { today.optJSONObject(it) }
                    .firstOrNull { o -> o != null && o.optString("state") == "upcoming" }
                if (succ != null) d.put("next", succ) else d.remove("next")
            }
        }
        // The next load rebuilds sched from the plan, this time without the logged key.
        save(ctx, d.toString())
    }

    /** Live classification from the sched array. Returns the entry the widget
     *  should feature: a dose due within the window (due=true), or the next
     *  upcoming one — null if there is none. */
    fun current(data: JSONObject, now: Long = System.currentTimeMillis()): JSONObject? {
        // Legacy snapshots without sched fall back to the stored "next", with no due or late
        // flags.
        val sched = data.optJSONArray("sched") ?: return data.optJSONObject("next") // no sched: stored next
        var upcoming: JSONObject? = null
        for (i in 0 until sched.length()) {
            val o = sched.optJSONObject(i) ?: continue
            val at = o.optLong("at")
            // A dose is due from its time up to, but not including, 3h after it. At 40 minutes
            // past, it is due and late, because 40 minutes is at least the 30-minute LATE_MS.
            if (at <= now && now - at < GRACE_MS)    // still actionable, from the absolute dose time
                return JSONObject(o.toString()).put("due", true).put("late", now - at >= LATE_MS).put("dayOffset", 0)
            // The first future entry in sched order wins.
            if (at > now && upcoming == null) upcoming = o
        }
        upcoming ?: return null
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        val localDay = { c: java.util.Calendar -> (c.timeInMillis + c.get(java.util.Calendar.ZONE_OFFSET) + c.get(java.util.Calendar.DST_OFFSET)) / 86_400_000L }
        // The day offset is clamped to 0..7.
        val dayOffset = (localDay(java.util.Calendar.getInstance().apply { timeInMillis = upcoming.optLong("at") }) - localDay(cal)).toInt().coerceIn(0, 7)
        return JSONObject(upcoming.toString()).put("due", false).put("late", false).put("dayOffset", dayOffset)
    }

    /** "taken" and "skipped" are final; otherwise, for today's snapshot, the
     *  state follows the clock: upcoming, due (under 3h) or missed. */
    fun liveState(data: JSONObject, d: JSONObject, now: Long = System.currentTimeMillis()): String {
        val s = d.optString("state")
        if (s == "taken" || s == "skipped") return s
        // A snapshot for another day keeps its stored state.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date(now))
        if (data.optString("date", today) != today) return s
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        val nowMin = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE)
        val dueMin = d.optInt("h") * 60 + d.optInt("m")
        return when {
            dueMin > nowMin -> "upcoming"
            // Only the minute of the day is compared, so a dose time from yesterday is not
            // considered.
            nowMin - dueMin < GRACE_MS / 60_000 -> "due"     // inside 3h
            else -> "missed"
        }
    }

    /** Appends the action, stamped with the current time, to the queued
     *  actions; an unreadable queue starts over empty. */
    fun pushAction(ctx: Context, action: JSONObject) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = runCatching { org.json.JSONArray(p.getString(KEY_ACTIONS, "[]")) }.getOrElse { org.json.JSONArray() }
        // This writes "at" into the caller's object, replacing any "at" it already had.
        arr.put(action.put("at", System.currentTimeMillis()))
        p.edit().putString(KEY_ACTIONS, arr.toString()).apply()
    }

    /** Returns the queued actions as a JSON array string and clears the queue. */
    fun takeActions(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val v = p.getString(KEY_ACTIONS, "[]") ?: "[]"
        // The queue is reset to an empty array right after it is read.
        p.edit().putString(KEY_ACTIONS, "[]").apply()
        return v
    }

    fun refreshAll(ctx: Context) {
        val mgr = android.appwidget.AppWidgetManager.getInstance(ctx)
        for (cls in listOf(EmergencyWidget::class.java, NextDoseWidget::class.java,
            TodayWidget::class.java, ReadingsWidget::class.java)) {
            val ids = mgr.getAppWidgetIds(android.content.ComponentName(ctx, cls))
            // Widget classes with no placed instances get no broadcast.
            if (ids.isNotEmpty()) {
                ctx.sendBroadcast(android.content.Intent(ctx, cls)
                    .setAction(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            }
        }
    }
}
