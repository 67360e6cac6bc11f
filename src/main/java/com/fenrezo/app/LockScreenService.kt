/*
 * onCreate posts a silent ongoing notification, enters the foreground and then registers a runtime
 * receiver for screen on and off; onDestroy unregisters that receiver. Each broadcast rechecks the
 * enabled flag and the overlay permission before showing anything. onStartCommand stops the
 * service when the flag is off and otherwise asks the system to restart it if it is killed.
 */
package com.fenrezo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

// خدمة الصدارة لشاشة القفل: تبقي العملية حيّة بإشعار دائم بأن الشاشة تعمل، وتستقبل تغيّر حالة الشاشة
// فتُظهر شاشة القفل عند إطفاء الشاشة ما لم تكن هناك مكالمة. لو الخاصية معطّلة تتوقف.
class LockScreenService : Service() {
  companion object { private const val CHANNEL = "lock_screen_service"; private const val ID = 7101 }

  /**
   * Screen on and off broadcasts reach only receivers registered at runtime, which is why this
   * receiver lives inside the running service.
   */
  private val screen = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
      if (!LockScreen.enabled(ctx) || !LockScreen.canOverlay(ctx)) return
      val am = ctx.getSystemService(AudioManager::class.java)
      // Both a normal call and communication mode, as used by voice apps, suppress the lock
      // screen.
      val voice = am?.mode == AudioManager.MODE_IN_CALL || am?.mode == AudioManager.MODE_IN_COMMUNICATION
      // SCREEN_ON is registered but has no effect here.
      if (!voice && intent.action == Intent.ACTION_SCREEN_OFF) LockScreen.show(ctx)
    }
  }

  override fun onCreate() {
    super.onCreate()
    val nm = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(NotificationChannel(CHANNEL, "شاشة قفل إنستاميديكال", NotificationManager.IMPORTANCE_MIN).apply {
        description = "علامة على أن شاشة القفل تعمل"; setShowBadge(false)
      })
    }
    // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
    // extra; recent Android versions require a mutability flag.
    val open = PendingIntent.getActivity(this, 80, Intent(this, MainActivity::class.java).putExtra("open", "widgets"),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val notif = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_notify)
      .setContentTitle(if (AppLock.isEn(this)) "InstaMedical lock screen is on" else "شاشة قفل إنستاميديكال تعمل")
      .setContentText(if (AppLock.isEn(this)) "Tap to change settings" else "اضغط لتغيير الإعدادات")
      .setPriority(NotificationCompat.PRIORITY_MIN).setOngoing(true).setSilent(true).setContentIntent(open).build()
    // اندرويد 14+: نوع الصدارة specialUse
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      // startForeground must follow startForegroundService promptly, and on API 34 and above a
      // declared foreground type must be passed.
      startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    else startForeground(ID, notif)

    val f = IntentFilter().apply { addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_SCREEN_ON) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      // API 33 and above require an export flag; NOT_EXPORTED still receives these system
      // broadcasts.
      registerReceiver(screen, f, Context.RECEIVER_NOT_EXPORTED)
    else registerReceiver(screen, f)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This lets a start request or a sticky restart end the service once the user has disabled the
    // feature.
    if (!LockScreen.enabled(this)) { stopSelf(); return START_NOT_STICKY }
    return START_STICKY
  }

  override fun onDestroy() {
    // The call is guarded because unregistering a receiver that was never registered throws.
    try { unregisterReceiver(screen) } catch (e: Throwable) {}
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
