package com.fenrezo.app

import android.content.Context
import android.widget.RemoteViews
import org.json.JSONObject

/** Quick SOS — a single large tap target that starts the SOS flow. */
class SosWidget : CareBaseWidget() {

    /**
     * d may be null; every label then comes from Care.t.
     */
    override fun build(ctx: Context, d: JSONObject?): RemoteViews {
        val lbl = d?.optJSONObject("labels")
        return RemoteViews(ctx.packageName, R.layout.widget_sos).apply {
            // Labels come from the app data; otherwise Care.t picks a fallback.
            setTextViewText(R.id.w_sos, lbl?.optString("sos")?.takeIf { it.isNotBlank() }
                ?: Care.t(ctx, "استغاثة", "SOS"))
            setTextViewText(R.id.w_sos_sub, lbl?.optString("sosSub")?.takeIf { it.isNotBlank() }
                ?: Care.t(ctx, "اضغط للاستغاثة", "Tap for help"))
            // The whole widget is one tap target that starts the SOS flow.
            setOnClickPendingIntent(R.id.w_root, Care.openIntent(ctx, "sosStart", 430))
        }
    }
}
