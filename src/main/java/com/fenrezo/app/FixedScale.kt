package com.fenrezo.app

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics

// A fixed display scale for the screens shown over the lock screen: font scale 1 and the
// device's stable density, so a large system font or display zoom does not break their layout.
object FixedScale {
    fun wrap(ctx: Context): Context {
        val c = Configuration(ctx.resources.configuration)
        c.fontScale = 1f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) c.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        return ctx.createConfigurationContext(c)
    }
}
