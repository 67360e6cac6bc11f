package com.fenrezo.app

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// After reboot, app update or an exact-alarm permission change: reschedule
// reminders and care, refresh widgets and the lock card, restart the lock
// screen and ensure the fallback.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // All three actions run the same steps, and any other action is ignored. A change to the
        // exact-alarm permission means existing schedules must be rebuilt.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> {
                Reminders.schedule(ctx)
                Care.schedule(ctx)
                Care.refreshWidgets(ctx)
                LockCard.refresh(ctx)
                WidgetStore.refreshAll(ctx)
                LockScreen.start(ctx)
                Gms.ensureFallback(ctx)
            }
        }
    }
}
