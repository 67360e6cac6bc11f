package com.fenrezo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * صافرة تنبيه أسرة FenreZo — صوت + اهتزاز + شاشة حمراء (Android).
 *
 * قناة إشعار مرتفعة الأهمية (صوت + اهتزاز + ظهور على شاشة القفل) + خدمة
 * مقدّمة (foreground) تُشغّل الصافرة بنفسها (STREAM_ALARM + اهتزاز) + شاشة
 * ملء حمراء فوق قفل الشاشة. يدوم الإنذار حتى إيقاف صريح أو حد أقصى 10 د.
 */
object SosAlarm {
  // قنوات من إصدارات سابقة تُحذَف عند إنشاء القناة.
  private val OLD_CHANNELS = arrayOf("family_sos", "family_sos_alarm")
  const val CHANNEL = "family_sos_siren"
  const val NOTIF_ID = 7300
  const val MAX_MS = 10L * 60 * 1000 // حد أقصى لمدة الإنذار.
  const val ACTION_MUTED = "com.fenrezo.app.SOS_MUTED"

  /** نمط الاهتزاز: نبضات قوية متتالية. */
  val VIBRATION = longArrayOf(0, 1200, 400, 1200, 400, 1200, 1000)

  /** يحذف القنوات القديمة ويُنشئ قناة الصافرة إن لم تكن موجودة. idempotent. */
  fun channel(ctx: Context) {
    // Notification channels exist only from API 26, so older versions skip this step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // Each old channel is deleted in its own runCatching, so one failure does not stop the rest
    // from being removed.
    for (old in OLD_CHANNELS) runCatching { nm.deleteNotificationChannel(old) }
    // An existing channel is left as is. Android keeps its sound, importance and vibration fixed
    // once created, and the user's own changes survive.
    if (nm.getNotificationChannel(CHANNEL) != null) return
    val sound = siren(ctx)
    val ch = NotificationChannel(
      CHANNEL,
      "إنذار استغاثات الأسرة",
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = "عندما يطلب أحد أفراد أسرتك الاستغاثة أو يكتشف الهاتف سقوطه: صوت إنذار واهتزاز وشاشة حمراء"
      setSound(
        sound,
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      enableVibration(true)
      vibrationPattern = VIBRATION
      lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
      setBypassDnd(true)
    }
    nm.createNotificationChannel(ch)
  }

  /** أصل الصافرة من res/raw/sos_siren. */
  fun siren(ctx: Context): Uri {
    return Uri.parse("android.resource://${ctx.packageName}/${R.raw.sos_siren}")
  }

  /** يشغّل خدمة الصافرة (تُظهر الإشعار المقدّم + تُصدر الصوت والاهتزاز). */
  fun start(ctx: Context, sosId: String, title: String, body: String) {
    channel(ctx)
    val intent = Intent(ctx, SosAlarmService::class.java)
      .putExtra("id", sosId).putExtra("title", title).putExtra("body", body)
    try {
      // From API 26 the service must call startForeground soon after this call. Background start
      // limits can make the call throw. The fallback then posts a non-silent notification that
      // sounds through the channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
      else ctx.startService(intent)
    } catch (e: Exception) {
      // احتياطي: إشعار الصافرة وحده دون صوت خدمة.
      notifyOnly(ctx, sosId, title, body)
    }
  }

  /** يوقف الصافرة فوراً. */
  fun stop(ctx: Context) {
    ctx.stopService(Intent(ctx, SosAlarmService::class.java))
    // The fallback notification has no service to take it down.
    NotificationManagerCompat.from(ctx).cancel(NOTIF_ID)
  }

  /** يكتم الصوت والاهتزاز مع إبقاء الإنذار قائماً، فقط إن كانت الخدمة تعمل. */
  fun mute(ctx: Context) {
    // Does nothing when no alarm is running, so the service is not started just to be muted.
    // runCatching absorbs a failed startService.
    if (SosAlarmService.currentId == null) return
    runCatching {
      ctx.startService(Intent(ctx, SosAlarmService::class.java).setAction(SosAlarmService.ACTION_MUTE))
    }
  }

  /** هل الصافرة تُسمع فعلاً الآن. */
  fun ringing() = SosAlarmService.currentId != null && !SosAlarmService.muted

  /** بناء الإشعار المقدّم/الاحتياطي. fullScreenIntent يفتح شاشة التنبيه. */
  fun notification(ctx: Context, sosId: String, title: String, body: String, silent: Boolean, muted: Boolean = false): Notification {
    // The request codes 7301 to 7304 keep the four PendingIntents separate. FLAG_UPDATE_CURRENT
    // replaces the extras on each build, so the latest sosId and title win.
    val alertIntent = PendingIntent.getActivity(
      ctx, 7301,
      Intent(ctx, SosAlertActivity::class.java)
        .putExtra("id", sosId).putExtra("title", title).putExtra("body", body)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val openIntent = PendingIntent.getActivity(
      ctx, 7302,
      Intent(ctx, MainActivity::class.java)
        .putExtra("open", "sos:$sosId").putExtra("stopSosAlarm", true)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val stopIntent = PendingIntent.getService(
      ctx, 7303,
      Intent(ctx, SosAlarmService::class.java).setAction(SosAlarmService.ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val muteIntent = PendingIntent.getService(
      ctx, 7304,
      Intent(ctx, SosAlarmService::class.java).setAction(SosAlarmService.ACTION_MUTE),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val n = NotificationCompat.Builder(ctx, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_notify)
      .setColor(Color.parseColor("#B93A29"))
      .setColorized(true)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setFullScreenIntent(alertIntent, true)
      .setContentIntent(openIntent)
      .addAction(0, "اعرض موقعه", openIntent)
    // A mute button makes sense only while the service plays the sound (silent) and has not
    // already been muted.
    if (silent && !muted) n.addAction(0, "كتم الصوت", muteIntent)
    return n.addAction(0, "إيقاف الإنذار", stopIntent)
      // بعد الكتم يبقى الإشعار ثابتاً؛ قبله يمكن سحبه.
      .setOngoing(!silent || muted)
      .setAutoCancel(silent && !muted)
      .setSilent(silent)            // في إشعار الخدمة الصوت تُصدره الخدمة نفسها.
      .setOnlyAlertOnce(true)
      .build()
  }

  /** نشر إشعار الصافرة وحده دون الخدمة. */
  fun notifyOnly(ctx: Context, sosId: String, title: String, body: String) {
    channel(ctx)
    runCatching {
      // Any failure to post, for example missing notification permission, is swallowed.
      NotificationManagerCompat.from(ctx).notify(NOTIF_ID, notification(ctx, sosId, title, body, silent = false))
    }
  }

  /**
   * حالة الإعدادات التي يحتاجها الإنذار:
   *  - fullScreen: إذن شاشة ملء الشاشة (Android 14+).
   *  - bypassDnd: قناة الإنذار تتخطى وضع "عدم الإزعاج".
   *  - channelOk: أهمية قناة الإنذار ما زالت مرتفعة.
   *  - notifications: الإشعارات مُفعّلة.
   */
  fun state(ctx: Context): JSONObject {
    // Making sure the channel exists first keeps the lookups below from reading a missing channel
    // on the first call.
    channel(ctx)
    val nm = ctx.getSystemService(NotificationManager::class.java)
    val fullScreen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nm.canUseFullScreenIntent() else true
    val bypassDnd = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.getNotificationChannel(CHANNEL)?.canBypassDnd() ?: false else true
    // A missing channel counts as IMPORTANCE_NONE. Any importance below HIGH, for example after
    // the user lowers it, reports false.
    val channelOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      (nm.getNotificationChannel(CHANNEL)?.importance ?: NotificationManager.IMPORTANCE_NONE) >= NotificationManager.IMPORTANCE_HIGH else true
    val notifications = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    return JSONObject().put("fullScreen", fullScreen).put("bypassDnd", bypassDnd)
      .put("channelOk", channelOk).put("notifications", notifications)
  }

  /** يفتح إعدادات النظام المناسبة لحالة محددة. */
  fun openSettings(ctx: Context, which: String) {
    val intent = when {
      // Only "fullScreen" on API 34+ gets its own screen. Every other key opens the alarm
      // channel's settings.
      which == "fullScreen" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${ctx.packageName}"))
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL)
      else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
    }
    // A non-activity context needs NEW_TASK. A missing settings screen is ignored.
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
  }
}
