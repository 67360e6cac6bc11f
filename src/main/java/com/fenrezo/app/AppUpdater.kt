package com.fenrezo.app

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Downloads newer versions of the web page into filesDir, checks them against
 * the manifest's SHA-256 and records the installed version next to them.
 */
object AppUpdater {

  private const val TAG = "AppUpdater"
  private const val TIMEOUT_MS = 15_000
  private const val MAX_BYTES = 12L * 1024 * 1024
  private const val BUNDLED_VERSION = BuildConfig.WEB_VERSION

  private val io = Executors.newSingleThreadExecutor()
  // serialise install/discard so a discard can't race an in-flight install
  private val lock = Any()

  // paths relative to filesDir
  private const val CURRENT = "web/index.html"
  private const val STAGING = "web/index.download"
  private const val META = "web/installed.json"

  fun installedFile(context: Context): File? {
    val f = File(context.filesDir, CURRENT)
    // only a downloaded page whose recorded version is still valid
    if (!f.exists() || f.length() == 0L) return null
    if (installedVersion(context) == null) return null
    return f
  }

  /**
   * Version of the downloaded page, or null. A missing, unreadable or
   * not-newer-than-bundled install is removed during this read.
   */
  fun installedVersion(context: Context): String? = synchronized(lock) {
    val version = try {
      val meta = File(context.filesDir, META)
      if (meta.exists())
        JSONObject(meta.readText()).optString("version").ifEmpty { null }
      else null
    } catch (e: Exception) {
      null
    }
    if (version == null || !isNewer(version, BUNDLED_VERSION)) {
      clearStale(context)
      return@synchronized null
    }
    version
  }

  // removes the downloaded page together with its metadata
  private fun clearStale(context: Context) {
    runCatching {
      val page = File(context.filesDir, CURRENT)
      val meta = File(context.filesDir, META)
      if (page.exists() || meta.exists()) {
        page.delete()
        meta.delete()
        Log.i(TAG, "stale downloaded page removed (bundled $BUNDLED_VERSION is newer)")
      }
    }
  }

  /** Background check; onReady receives a newly installed version. */
  fun checkInBackground(context: Context, baseUrl: String, bundledVersion: String, onReady: ((String) -> Unit)? = null) {
    if (baseUrl.isBlank()) return
    io.execute {
      try {
        val v = checkAndInstall(context, baseUrl, bundledVersion)
        if (v != null && onReady != null) onReady(v)
      } catch (e: Exception) {
        Log.i(TAG, "update skipped: ${e.message}")
      }
    }
  }

  /**
   * Checks for an update and always reports the outcome: the installed
   * version, or null when nothing was installed.
   */
  fun checkAtLaunch(context: Context, baseUrl: String, bundledVersion: String, done: (String?) -> Unit) {
    if (baseUrl.isBlank()) return done(null)
    io.execute {
      val v = try {
        checkAndInstall(context, baseUrl, bundledVersion)
      } catch (e: Exception) {
        Log.i(TAG, "launch check skipped: ${e.message}")
        null
      }
      done(v)
    }
  }

  /** Checks for an update; failed is called when the check cannot complete. */
  fun checkNow(context: Context, baseUrl: String, bundledVersion: String,
               done: (String?) -> Unit, failed: () -> Unit) {
    if (baseUrl.isBlank()) return failed()
    io.execute {
      try {
        done(checkAndInstall(context, baseUrl, bundledVersion))
      } catch (e: Exception) {
        Log.i(TAG, "update check failed: ${e.message}")
        failed()
      }
    }
  }

  /**
   * Returns the installed version when something new was applied, else null.
   * Throws on any fetch or validation problem; callers treat that as "skip".
   */
  private fun checkAndInstall(context: Context, baseUrl: String, bundledVersion: String, timeoutMs: Int = TIMEOUT_MS): String? {
    val manifest = JSONObject(readText("$baseUrl/app/version.json", timeoutMs))

    val version = manifest.optString("version")
    val sha256 = manifest.optString("sha256").lowercase()
    val url = manifest.optString("url").ifEmpty { "$baseUrl/app/index.html" }
    if (version.isEmpty() || sha256.length != 64) return null

    val current = installedVersion(context) ?: bundledVersion
    if (!isNewer(version, current)) return null

    val dir = File(context.filesDir, "web").apply { mkdirs() }
    val staging = File(context.filesDir, STAGING)
    download(url, staging, timeoutMs)

    if (sha256(staging) != sha256) {
      staging.delete()
      Log.w(TAG, "bundle rejected: checksum mismatch")
      return null
    }

    val target = File(dir, "index.html")
    synchronized(lock) {
      if (!staging.renameTo(target)) {
        staging.copyTo(target, overwrite = true)
        staging.delete()
      }
      File(context.filesDir, META).writeText(
        JSONObject().put("version", version).put("", System.currentTimeMillis()).toString()
      )
    }
    Log.i(TAG, "installed $version")
    return version
  }

  // dot-separated components compare numerically; missing or non-numeric parts count as 0
  private fun isNewer(remote: String, current: String): Boolean {
    fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
    val r = parts(remote)
    val c = parts(current)
    for (i in 0 until maxOf(r.size, c.size)) {
      val x = r.getOrElse(i) { 0 }
      val y = c.getOrElse(i) { 0 }
      if (x != y) return x > y
    }
    return false
  }

  // -- plain transport ------------------------------------------------------

  private fun open(url: String, timeoutMs: Int = TIMEOUT_MS): HttpURLConnection {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = timeoutMs
    connection.readTimeout = timeoutMs
    connection.useCaches = false
    connection.setRequestProperty("Cache-Control", "no-cache")
    connection.instanceFollowRedirects = true
    connection.setRequestProperty("Accept", "*/*")
    return connection
  }

  private fun readText(url: String, timeoutMs: Int = TIMEOUT_MS): String {
    val connection = open(url, timeoutMs)
    try {
      if (connection.responseCode != 200) error("HTTP ${connection.responseCode}")
      return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } finally {
      connection.disconnect()
    }
  }

  private fun download(url: String, to: File, timeoutMs: Int = TIMEOUT_MS) {
    to.parentFile?.mkdirs()
    val connection = open(url, timeoutMs)
    try {
      if (connection.responseCode != 200) error("HTTP ${connection.responseCode}")
      connection.inputStream.use { input ->
        to.outputStream().use { output ->
          val buffer = ByteArray(16 * 1024)
          var total = 0L
          while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            total += read
            if (total > MAX_BYTES) error("bundle too large")
            output.write(buffer, 0, read)
          }
        }
      }
    } finally {
      connection.disconnect()
    }
  }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(16 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
}
