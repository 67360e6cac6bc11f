package com.fenrezo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

// يُستقبل عند ضغط زر «تم» على جرعة من الواجهة — يُسجّل الجرعة كمأخوذة بدون
// فتح التطبيق.
class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ACTION_TAKEN) return
        val key = intent.getStringExtra(EXTRA_KEY) ?: return
        // The action is queued and the dose marked before any refresh, so widgets, the lock card
        // and the lock screen all read the new state.
        WidgetStore.pushAction(ctx, JSONObject().put("type", "dose").put("key", key).put("status", "taken"))
        WidgetStore.markDose(ctx, key)
        Reminders.cancelNotification(ctx, key)   // سحب التذكير من «الشريط» بعد التسجيل
        WidgetStore.refreshAll(ctx)
        LockCard.refresh(ctx)
        LockScreen.notifyChanged(ctx)
    }

    companion object {
        const val ACTION_TAKEN = "com.fenrezo.app.DOSE_TAKEN"
        const val EXTRA_KEY = "key"
    }
}
