/*
 * Gates the app behind the device's biometric or screen-lock check and builds the full-screen
 * cover shown while it is locked. Settings live in a private SharedPreferences file: an on/off
 * flag, a relock delay limited to the DELAYS choices, and a secure flag. authenticate tries
 * BiometricPrompt when the API level, the caller's preference and enrolled biometrics allow it. It
 * falls back to handing a confirm-credential Intent to the caller when the prompt cannot start or
 * ends in an error other than a cancel. overlay builds the cover, whose buttons call back into the
 * host, and one button opens EmergencyActivity.
 */
package com.fenrezo.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * قفل التطبيق: يمنع أي شخص من فتحه بدون البصمة (أو قفل الهاتف).
 */
object AppLock {

    /**
     * Name of the private preferences file that holds the keys "on", "delay" and "secure".
     */
    private const val PREFS = "app_lock"

    /** هل لغة الواجهة المختارة هي الإنجليزية؟ */
    fun isEn(ctx: Context): Boolean =
        (WidgetStore.load(ctx) ?: JSONObject()).optString("lang") == "en"

    fun brand(ctx: Context): String = if (isEn(ctx)) "InstaMedical" else "إنستاميديكال"

    /** خيارات تأخير إعادة القفل بعد الخروج. */
    val DELAYS = longArrayOf(
        30_000,        // 30 ثانية
        60_000,        // 1 د
        5 * 60_000,    // 5 د
        15 * 60_000    // 15 د
    )

    /**
     * Default relock delay returned by delay when none is stored; it equals the first DELAYS
     * entry.
     */
    const val RELOCK_AFTER_MS = 30_000L

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(ctx: Context) = prefs(ctx).getBoolean("on", false)
    fun set(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("on", on).apply()

    fun delay(ctx: Context) = prefs(ctx).getLong("delay", RELOCK_AFTER_MS)
    /**
     * Only values listed in DELAYS are stored, so a call with 45_000 is silently ignored and the
     * previous or default delay stays.
     */
    fun setDelay(ctx: Context, ms: Long) {
        if (ms in DELAYS) prefs(ctx).edit().putLong("delay", ms).apply()
    }

    fun secure(ctx: Context) = prefs(ctx).getBoolean("secure", false)
    fun setSecure(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("secure", on).apply()

    /** هل توجد طريقة قفل على الجهاز؟ */
    fun available(ctx: Context): Boolean =
        ctx.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    /**
     * يطلب الهوية ويرجع النتيجة.
     */
    fun authenticate(
        activity: Activity,
        title: String,
        confirmCredential: (Intent) -> Unit,
        preferCredential: Boolean = false,
        done: (ok: Boolean, cause: String?) -> Unit,
    ) {
        // Without any device lock there is nothing to verify, so the caller gets "no_security" and
        // no prompt is shown.
        if (!available(activity)) {
            done(false, "no_security")
            return
        }
        // km may be null; credentialFallback turns a null manager into the same "no_security"
        // result.
        val km = activity.getSystemService(KeyguardManager::class.java)

        // حوار البصمة إن كان جاهزاً ولم يُطلب رمز الهاتف مباشرة (preferCredential).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !preferCredential && biometricReady(activity)) {
            val builder = BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle(brand(activity))
                .apply {
                    // On R and later the prompt itself accepts weak biometrics or the device
                    // credential, and on Q the deprecated flag does the same. On P the prompt
                    // needs a negative button, which here opens the device credential screen.
                    when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                            setAllowedAuthenticators(
                                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                            )
                        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ->
                            setDeviceCredentialAllowed(true)
                        else ->
                            setNegativeButton("استخدم الرقم السري", activity.mainExecutor) { _, _ ->
                                credentialFallback(km, title, done, confirmCredential)
                            }
                    }
                }
            val cancel = CancellationSignal()
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    done(true, null)
                }

                // A cancel by the user or the system ends with "cancelled", but any other error,
                // such as lockout or no usable sensor, moves on to the device credential screen.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                        || errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                        done(false, "cancelled")
                    } else {
                        credentialFallback(km, title, done, confirmCredential)
                    }
                }
            }
            // Building or starting the prompt may throw; the exception is swallowed and control
            // falls through to the credential screen. On success the result arrives later through
            // the callback.
            val started = runCatching { builder.build().authenticate(cancel, activity.mainExecutor, callback) }
            if (started.isSuccess) return
        }

        // قفل الهاتف نفسه (نمط/رقم/كلمة مرور).
        credentialFallback(km, title, done, confirmCredential)
    }

    /** يطلب رمز قفل الهاتف بتمرير Intent التأكيد إلى confirmCredential. */
    private fun credentialFallback(
        km: KeyguardManager?,
        title: String,
        done: (Boolean, String?) -> Unit,
        confirmCredential: (Intent) -> Unit,
    ) {
        // done is called here only when no Intent can be made; after confirmCredential the caller
        // must launch the Intent and handle its result itself.
        @Suppress("DEPRECATION")
        val intent = km?.createConfirmDeviceCredentialIntent(
            title,
            "استخدم رمز قفل الهاتف أو كلمة المرور أو النمط"
        )
        if (intent == null) {
            done(false, "no_security")
            return
        }
        confirmCredential(intent)
    }

    /** هل يوجد تعريف بصمة محفوظاً في النظام أصلاً؟ */
    private fun biometricReady(ctx: Context): Boolean {
        // Below Q there is no enrollment query, so biometrics are assumed ready and a failing
        // prompt falls back through onAuthenticationError.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return runCatching {
            // Because runCatching is inline, this return leaves biometricReady with false when the
            // service is missing, and it does not just end the lambda.
            val bm = ctx.getSystemService(BiometricManager::class.java) ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                bm.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK
                ) == BiometricManager.BIOMETRIC_SUCCESS
            } else {
                // Any exception during the query is mapped to true by getOrDefault, so the prompt
                // is still tried.
                @Suppress("DEPRECATION")
                bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            }
        }.getOrDefault(true)
    }

    // ── شاشة التغطية ───────────────────────

    /**
     * ينشئ عرض التغطية. onUnlock يُستدعى عند ضغط «افتح التطبيق»،
     * onCredential يُستدعى عند «الدخول برمز الهاتف».
     */
    fun overlay(
        activity: Activity,
        onUnlock: () -> Unit,
        onCredential: () -> Unit,
    ): View {
        // Converts dp to pixels by truncation, so dp(26) at density 2.75 gives 71 px.
        val d = activity.resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()

        // خلفية متدرجة داكنة.
        val root = FrameLayout(activity).apply {
            // A clickable, focusable root consumes taps so they do not reach the views underneath.
            isClickable = true   // لتمنع لمس المحتوى خلفها
            isFocusable = true
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#0B1016"), Color.parseColor("#12203A"), Color.parseColor("#0B1016"))
            )
        }

        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(28), 0, dp(28), 0)
        }

        // أيقونة القفل.
        col.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_lock_line)
            setPadding(dp(26), dp(26), dp(26), dp(26))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1B2A40"))
                cornerRadius = 32f * d
            }
            layoutParams = LinearLayout.LayoutParams(dp(96), dp(96))
        })

        col.addView(TextView(activity).apply {
            text = if (isEn(activity)) "InstaMedical is locked" else "إنستاميديكال مقفل"
            textSize = 22f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, dp(18), 0, dp(6))
        })

        col.addView(TextView(activity).apply {
            text = "افتحه بالبصمة أو برمز قفل الهاتف"
            textSize = 14f
            setTextColor(Color.parseColor("#9AA6B2"))
            gravity = Gravity.CENTER
        })

        // Replaces the 14 dp top margin set in btn with 32 dp, so only the first button sits
        // further from the text.
        col.addView(btn(activity, d, "افتح التطبيق", "#2563EB", false, onUnlock)
            .also { (it.layoutParams as LinearLayout.LayoutParams).topMargin = dp(32) })

        // Transparent fill with an outline marks the secondary actions.
        col.addView(btn(activity, d, "الدخول برمز الهاتف", "#00000000", true, onCredential))

        // The emergency card opens straight from the cover without unlocking, and a failure to
        // start it is ignored.
        col.addView(btn(activity, d, "بطاقة الطوارئ", "#00000000", true) {
            runCatching {
                activity.startActivity(Intent(activity, EmergencyActivity::class.java))
            }
        })

        // The column fills the root, and its CENTER gravity keeps the content in the middle of the
        // screen.
        root.addView(col, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return root
    }

    /**
     * Builds one full-width rounded button with white bold text that calls onClick on every tap.
     */
    private fun btn(
        activity: Activity,
        d: Float,
        label: String,
        fill: String,
        outlined: Boolean,
        onClick: () -> Unit,
    ): Button = Button(activity).apply {
        text = label
        isAllCaps = false
        textSize = 16f
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        background = GradientDrawable().apply {
            setColor(Color.parseColor(fill))
            cornerRadius = 16f * d
            // The outline is 1 dp wide after truncation, so it is 3 px at density 3 and 1 px at
            // density 1.5.
            if (outlined) setStroke((1f * d).toInt(), Color.parseColor("#3A4654"))
        }
        // The height is 54 dp and the top margin 14 dp, giving 108 px and 28 px at density 2.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (54 * d).toInt()
        ).apply { topMargin = (14 * d).toInt() }
        setOnClickListener { onClick() }
    }
}
