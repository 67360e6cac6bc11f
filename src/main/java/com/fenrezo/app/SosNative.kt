package com.fenrezo.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Native SOS: takes the last known location, then POSTs the alert to the
 * server with the saved session token (plain HttpURLConnection), and
 * reports how many people were notified.
 */
object SosNative {

    /** Last known coordinate, or null if location unavailable/permission denied. */
    @SuppressLint("MissingPermission")
    private fun lastLocation(ctx: Context): Location? {
        // Either fine or coarse permission is enough.
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Picks the newest fix across providers. Providers that throw or have no fix are skipped;
        // null if none remain.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    /**
     * POST /api/sos. Returns the server's "notified" count,
     * or -1 without a session token or on a network/server failure.
     */
    fun send(ctx: Context, kind: String): Int {
        val prefs = ctx.getSharedPreferences("fenrezo", Context.MODE_PRIVATE)
        // Without a token, returns -1 before any location or network work.
        val token = prefs.getString("session_token", null) ?: return -1
        val body = JSONObject().put("kind", kind)
        lastLocation(ctx)?.let {
            // Rounds to six decimals, e.g. 24.7136123 becomes 24.713612. Coordinates are sent only
            // when a fix exists.
            body.put("lat", Math.round(it.latitude * 1e6) / 1e6)
                .put("lng", Math.round(it.longitude * 1e6) / 1e6)
                .put("accuracy", Math.abs(it.accuracy.toInt()))
        }
        // Blocking I/O of up to 15 s connect plus 15 s read, so callers need a background thread.
        // Any exception, including a non-JSON body, yields -1.
        return runCatching {
            val conn = URL(Server.BASE.trimEnd('/') + "/api/sos").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("content-type", "application/json")
            conn.setRequestProperty("authorization", "Bearer $token")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.readText().orEmpty()
            conn.disconnect()
            if (code !in 200..299) return -1
            // A 2xx reply without "notified" gives 0, distinct from -1 for failure.
            JSONObject(text).optInt("notified", 0)
        }.getOrDefault(-1)
    }
}
