package com.fenrezo.app

import android.content.Context
import android.content.pm.PackageManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

// Google Play services: push and ads need them. Without them, polling stands in for push.
object Gms {
    private const val PKG = "com.google.android.gms"
    const val FAMILY_WORK = "fenrezo_family_sos"

    /** Play services installed and enabled on this device. */
    fun available(ctx: Context): Boolean = try {
        ctx.packageManager.getApplicationInfo(PKG, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) { false }

    /** Without Play services no push arrives: poll account updates and family SOS alerts instead. */
    fun ensureFallback(ctx: Context) {
        if (available(ctx)) return
        UpdateChecker.schedule(ctx)
        val req = PeriodicWorkRequest.Builder(FamilyWatch::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP: a repeated call (every boot) does not reset the running schedule.
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork(FAMILY_WORK, ExistingPeriodicWorkPolicy.KEEP, req)
    }
}
