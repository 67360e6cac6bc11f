/*
 * Renders the home-screen widget for the emergency card into RemoteViews from the same JSON, using
 * the "emergency" object. It fills title, blood type, allergies and chronic conditions. The call
 * button then takes one of three states: dial the first contact, prompt to complete an empty card,
 * or hidden.
 */
package com.fenrezo.app

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import java.io.IOException
import org.json.JSONObject

class EmergencyWidget : BaseWidget() {
    @Throws(IOException::class)
    override fun build(ctx: Context, d: JSONObject): RemoteViews {
        // A missing emergency object is treated as empty, so every field shows its placeholder.
        val e = d.optJSONObject("emergency") ?: JSONObject()
        val v = RemoteViews(ctx.packageName, R.layout.widget_emergency)

        v.setTextViewText(R.id.w_title, t(d, "بطاقة الطوارئ", "Emergency card"))
        v.setTextViewText(R.id.w_blood, e.optString("blood").ifBlank { "—" })
        v.setTextViewText(R.id.w_blood_label, t(d, "فصيلة الدم", "Blood type"))

        val allergies = list(e.optJSONArray("allergies"))
        v.setTextViewText(
            R.id.w_allergies,
            if (allergies.isEmpty()) t(d, "لا حساسية مسجّلة", "No allergies recorded")
            else t(d, "حساسية: ", "Allergies: ") + allergies.joinToString(t(d, "، ", ", ")),
        )

        val chronic = list(e.optJSONArray("chronic"))
        // The chronic line is hidden when the list is empty, though its text is still set.
        v.setViewVisibility(R.id.w_chronic, if (chronic.isEmpty()) View.GONE else View.VISIBLE)
        v.setTextViewText(
            R.id.w_chronic,
            t(d, "مزمن: ", "Chronic: ") + chronic.joinToString(t(d, "، ", ", ")),
        )

        // Primary emergency contact one-tap call, else a prompt to complete an empty card.
        val contact = e.optJSONArray("contacts")?.optJSONObject(0)
        // Only the first contact is considered, and a blank phone there falls through to the
        // branches below.
        if (contact != null && contact.optString("phone").isNotBlank()) {
            v.setViewVisibility(R.id.w_call, View.VISIBLE)
            v.setTextViewText(
                R.id.w_call,
                t(d, "اتصال بـ", "Call ") + contact.optString("name").ifBlank { contact.optString("phone") },
            )
            v.setOnClickPendingIntent(R.id.w_call, dial(ctx, contact.optString("phone"), 11))
            v.setOnClickPendingIntent(R.id.w_root, openApp(ctx, "emergency", 10))
        } else if (e.optString("blood").isBlank() && allergies.isEmpty()) {
            // Empty card — nudge to fill it in.
            v.setViewVisibility(R.id.w_call, View.VISIBLE)
            v.setTextViewText(R.id.w_call, t(d, "أكمل بطاقة الطوارئ", "Complete your card"))
            v.setOnClickPendingIntent(R.id.w_call, openApp(ctx, "emergencyEdit", 12))
        } else {
            v.setViewVisibility(R.id.w_call, View.GONE)
        }
        // Whichever branch ran, tapping the widget body opens the emergency screen.
        v.setOnClickPendingIntent(R.id.w_root, openApp(ctx, "emergency", 10))
        return v
    }
}
