/*
 * Handles a reminder alarm broadcast by forwarding its extras to Reminders.notify, then refreshing
 * the widgets and the lock screen in that order.
 */
package com.fenrezo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires when a reminder alarm goes off: posts the reminder through
 * [Reminders.notify], then refreshes the widgets and the lock screen.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast without a "key" extra is ignored completely. The other extras default to
        // empty strings, and late defaults to false.
        val key = intent.getStringExtra("key") ?: return
        val name = intent.getStringExtra("name") ?: ""
        val dose = intent.getStringExtra("dose") ?: ""
        val time = intent.getStringExtra("time") ?: ""
        val late = intent.getBooleanExtra("late", false)
        Reminders.notify(ctx, key, name, dose, time, late)
        // The refreshes run after notify, so they come after the reminder has been posted.
        WidgetStore.refreshAll(ctx)
        LockScreen.notifyChanged(ctx)
    }
}
