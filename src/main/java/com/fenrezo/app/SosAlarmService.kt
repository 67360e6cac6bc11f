package com.fenrezo.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationManagerCompat

/**
 * خدمة الإنذار: إشعار مقدّم + صوت إنذار متكرر على STREAM_ALARM +
 * اهتزاز متكرر + wake lock.
 *
 * يُوقَف بـ ACTION_STOP (زر في الإشعار) أو بإيقاف الخدمة، أو تلقائياً
 * بعد SosAlarm.MAX_MS (6 ثوانٍ في وضع التجربة).
 */
class SosAlarmService : Service() {
  companion object {
    const val ACTION_STOP = "com.fenrezo.app.SOS_STOP"
    const val ACTION_MUTE = "com.fenrezo.app.SOS_MUTE"
    // تجربة: إنذار كامل لكن إيقافه ذاتي بعد 6 ثوانٍ.
    const val ACTION_TEST = "com.fenrezo.app.SOS_TEST"
    // id الإنذار الذي تُصدِره هذه الخدمة الآن (null إن لم تكن تعمل).
    @Volatile var currentId: String? = null
    @Volatile var muted = false
  }

  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null
  private var wake: PowerManager.WakeLock? = null
  private val handler = Handler(Looper.getMainLooper())
  private var lastTitle = ""
  private var lastBody = ""

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // An ACTION_STOP arriving while no alarm runs still starts the service, which then takes down
    // the fallback notification, if any, and stops at once.
    if (intent?.action == ACTION_STOP) { NotificationManagerCompat.from(this).cancel(SosAlarm.NOTIF_ID); stopSelf(); return START_NOT_STICKY }
    if (intent?.action == ACTION_MUTE) {
      // Repeated mute taps, or a mute with no alarm, change nothing and send no second broadcast.
      if (currentId != null && !muted) {
        muted = true
        stopSound()
        runCatching { vibrator?.cancel() }
        // تحديث الإشعار إلى نسخة صامتة مكتومة.
        runCatching { NotificationManagerCompat.from(this).notify(SosAlarm.NOTIF_ID,
          SosAlarm.notification(this, currentId ?: "", lastTitle, lastBody, true, true)) }
        // إعلام الواجهة بالكتم.
        sendBroadcast(Intent(SosAlarm.ACTION_MUTED).setPackage(packageName))
      }
      return START_NOT_STICKY
    }
    val isTest = intent?.action == ACTION_TEST
    val id = intent?.getStringExtra("id") ?: ""
    val title = intent?.getStringExtra("title") ?: "استغاثة"
    val body = intent?.getStringExtra("body") ?: "أحد أفراد أسرتك يحتاج إلى مساعدة"
    lastTitle = title; lastBody = body
    // A new alarm always clears any earlier mute.
    muted = false
    SosAlarm.channel(this)
    val notif = SosAlarm.notification(this, id, title, body, true)
    // API 34 requires a foreground service type here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(SosAlarm.NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else startForeground(SosAlarm.NOTIF_ID, notif)
    // Set only after startForeground, because mute() and ringing() treat a non-null id as
    // "running".
    currentId = id

    startSound()
    startVibration()

    // إبقاء المعالج يعمل طوال مدة الإنذار.
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    // Timeout = 600,000 + 5,000 = 605,000 ms, so the lock outlasts the auto-stop timer and frees
    // itself if onDestroy never runs.
    runCatching { wake?.release() }
    @Suppress("DEPRECATION")
    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fenrezo:sos").apply { acquire(SosAlarm.MAX_MS + 5_000) }

    // Each new start drops the previous timer, so the window counts from the latest alarm.
    handler.removeCallbacksAndMessages(null)
    handler.postDelayed({ stopSelf() }, if (isTest) 6_000L else SosAlarm.MAX_MS)
    return START_NOT_STICKY
  }

  private fun startSound() {
    // Stopping first restores the earlier volume. The read below then saves the user's level, not
    // the maximum set by a previous alarm.
    stopSound()
    // رفع مستوى صوت قناة الإنذار للحدّ الأقصى مؤقتاً؛ يُعاد المستوى الأصلي عند الإيقاف.
    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    runCatching {
      oldVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
      am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
    }
    // Falls back from the bundled siren to the default alarm, then the default ringtone. If all
    // fail, player stays null and only vibration runs.
    player = play(this, SosAlarm.siren(this)) ?: run {
      play(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
    }
  }
  /**
   * -1 means there is no saved volume to restore.
   */
  private var oldVolume = -1

  /**
   * Any failure while building, preparing or starting returns null instead of throwing.
   */
  private fun play(ctx: Context, uri: Uri): MediaPlayer? = runCatching {
    MediaPlayer().apply {
      setAudioAttributes(AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
      setDataSource(ctx, uri)
      isLooping = true
      prepare(); start()
    }
  }.getOrNull()

  private fun startVibration() {
    vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getSystemService(VibratorManager::class.java).defaultVibrator
      else @Suppress("DEPRECATION") (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    val pattern = SosAlarm.VIBRATION
    runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // 0 = يتكرر من البداية (اهتزاز متكرر حتى الإيقاف)، مع AudioAttributes بنوع الإنذار.
        val amps = IntArray(pattern.size) { if (it % 2 == 1) 255 else 0 }
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, amps, 0), attrs)
      } else @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 0)
    }
  }

  private fun stopSound() {
    // stop and release are wrapped separately, so release still runs if stop throws.
    player?.let { runCatching { it.stop() }; runCatching { it.release() } }
    player = null
    // أعد مستوى صوت الإنذار لما كان عليه قبل أن نرفعه.
    if (oldVolume >= 0) runCatching {
      val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
      am.setStreamVolume(AudioManager.STREAM_ALARM, oldVolume, 0)
    }
    oldVolume = -1
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    stopSound()
    runCatching { vibrator?.cancel() }
    runCatching { wake?.release() }
    // Reset so that mute() and ringing() see the alarm as gone.
    currentId = null; muted = false
    super.onDestroy()
  }
}
