/*
 * Shows a full-screen view over the device keyguard with a large clock and date, plus cards for
 * family check-ins, the current medication dose, latest readings, an SOS button and a medical
 * emergency card. render() is the central path. It calls applyStyle() to set the background, reads
 * the widget data from WidgetStore, clears the content column and rebuilds each section in the
 * order that LockScreen.sections gives, then shrinks the column to fit. render() runs from
 * onCreate and onResume, from a minute-aligned tick on the main-thread handler, from the
 * ACTION_UPDATE receiver registered between onResume and onPause, and after dose and check-in
 * actions. Check-in and SOS sending run on plain threads, and their results come back through the
 * same handler to a temporary top banner. An upward swipe asks the system to dismiss the keyguard
 * and then finishes.
 */
package com.fenrezo.app

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.icu.util.ULocale
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * شاشة القفل: ساعة عملاقة، بطاقة تطمين الأهل،
 * جرعتك (مع تعليم "أخذتها" مباشرة)، أحدث القياسات، زر الاستغاثة
 * اليدوي، والبطاقة الطبية للمسعفين. تُسحب للأعلى للوصول للجهاز.
 */
class LockScreenActivity : ComponentActivity() {

    /**
     * The base context passes through FixedScale.wrap before any resource is read, so the density
     * and text sizes used below come from whatever context that call returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FixedScale.wrap(newBase))
    }

    /**
     * Holds, in stacking order, the background image, the dim overlay, the scroll view, the swipe
     * hint and any banner; views added later draw on top.
     */
    private lateinit var root: FrameLayout
    /**
     * The single column that render() empties and refills on every pass.
     */
    private lateinit var content: LinearLayout
    private lateinit var bgImage: ImageView
    private lateinit var bgDim: View
    /**
     * Default until applyStyle() parses the style colour; it feeds the background gradient, the
     * check-in buttons and the Taken button.
     */
    private var accent = Color.parseColor("#2563EB")
    /**
     * True only when the style mode is "image" and the background file exists; card() reads it to
     * make cards translucent.
     */
    private var glass = false
    /**
     * Set while a check-in thread is running, so taps during that time are ignored.
     */
    private var checking = false
    /**
     * The banner currently on screen, kept so that a new notice can replace it.
     */
    private var banner: TextView? = null
    private var appliedStyle = "" // مفتاح النمط المطبَّق — يُعاد البناء فقط عند التغيّر
    /**
     * Stays 1 until onCreate reads the display metrics; dp() truncates, so 18dp at density 2.75
     * gives 49px, not 49.5.
     */
    private var density = 1f
    private fun dp(v: Int) = (v * density).toInt()
    /**
     * parseColor throws on a malformed string, which is why applyStyle() wraps the user-chosen
     * colour in runCatching.
     */
    private fun c(hex: String) = Color.parseColor(hex)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and above have a method for showing over the lock screen; older versions use the
        // window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = c("#0B1016")
        density = resources.displayMetrics.density

        // Views are added in z-order: the image at the bottom, then the dim layer over it, then
        // the scrolling content, with the hint above them.
        root = FrameLayout(this)
        bgImage = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
        bgDim = View(this)
        root.addView(bgImage, FrameLayout.LayoutParams(-1, -1))
        root.addView(bgDim, FrameLayout.LayoutParams(-1, -1))
        // المحتوى لا يقصُّ تحت حافة الشاشة — يُمرَّر عند زوم العرض/خط النظام الكبير
        val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The 72dp bottom padding keeps the last card clear of the swipe hint, which sits 28dp
            // above the bottom edge.
            setPadding(dp(18), dp(34), dp(18), dp(72))
        }
        scroll.addView(content)
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        root.addView(TextView(this).apply {
            text = "⌃\n" + "اسحب لأعلى للفتح"
            setTextColor(c("#9AA6B2"))
            textSize = 13f
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = dp(28) })
        setContentView(root)

        // The listener goes on both views because touches over the scroll view reach it rather
        // than the root. Each listener returns false except on an accepted swipe, so normal
        // scrolling still works.
        attachSwipe(root)
        attachSwipe(scroll)
        // Builds the first frame now; onResume renders again and starts the tick.
        render()
    }

    /**
     * Re-renders and then reschedules itself for just after the next minute boundary, so the clock
     * changes close to the real minute change.
     */
    private val tick = object : Runnable {
        override fun run() {
            render()
            // At 12:00:42.300 the remainder is 42300ms, so the delay is 17700 + 150 = 17850ms and
            // the tick fires at 12:01:00.150. The extra 150ms makes sure the formatter already
            // sees the new minute.
            handler.postDelayed(this, 60_000 - (System.currentTimeMillis() % 60_000) + 150)
        }
    }
    private val handler = Handler(Looper.getMainLooper())
    private val updates = object : BroadcastReceiver() {
        // A receiver registered without a handler runs on the main thread, so it can rebuild views
        // directly.
        override fun onReceive(ctx: Context, intent: Intent) = render()
    }

    override fun onResume() {
        super.onResume()
        val f = IntentFilter(LockScreen.ACTION_UPDATE)
        // Android 13 and above require an export flag; RECEIVER_NOT_EXPORTED accepts only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(updates, f, RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(updates, f)
        render()                                           // يطبّق تغييرات الأنماط فوراً
        // The first tick renders again at once. This repeat is cheap on the style side, because
        // applyStyle() returns early when its key is unchanged.
        handler.post(tick)                                 // تحديث كل دقيقة على رأسها
    }
    override fun onPause() {
        // Unregistering a receiver that is not registered throws, so the call is wrapped to keep
        // onPause from failing.
        runCatching { unregisterReceiver(updates) }
        // Stops the minute loop while the activity is not in the foreground; onResume posts it
        // again.
        handler.removeCallbacks(tick)
        super.onPause()
    }

    private fun attachSwipe(v: View) {
        // Each view gets its own startY through this closure, so the root and the scroll view
        // track their gestures separately.
        var startY = 0f
        v.setOnTouchListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> { startY = ev.rawY; false }
                MotionEvent.ACTION_UP -> {
                    // rawY is in screen coordinates, so scrolling does not shift it. At density 2
                    // the threshold is 280px: a press at 1500 released at 1150 moves 350px and
                    // unlocks, while a shorter move leaves the event to the view.
                    if (startY - ev.rawY > dp(140)) { unlock(); true } else false
                }
                else -> false
            }
        }
    }

    private fun unlock() {
        val km = getSystemService(KeyguardManager::class.java)
        // On API 26 and above with the keyguard locked, the system is asked to dismiss it, which
        // may prompt for the PIN. The activity finishes only if that succeeds and stays put if the
        // user cancels. In every other case it simply finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null && km.isKeyguardLocked) {
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = finish()
            })
        } else finish()
    }

    /**
     * Back only closes this activity; it does not ask the keyguard to dismiss.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { finish() }

    // ─── مكوّنات ───
    private fun text(t: String, size: Float, color: String, bold: Boolean = false, top: Int = 0)
        = TextView(this).apply {
            // top is a dp value applied as top padding, which gives the spacing between stacked
            // lines.
            text = t; textSize = size; setTextColor(c(color)); if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(top), 0, 0)
        }

    /** النص العربي أو الإنجليزي حسب لغة الواجهة. */
    private fun tr(en: Boolean, ar: String, lt: String) = if (en) lt else ar

    /**
     * Builds a rounded vertical card with its own full-width layout params and a 10dp top margin,
     * so callers add it without params.
     */
    private fun card(bg: String = "#16212D", stroke: String = "#243140") = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(10), dp(14), dp(10))
        // البطاقة الزجاجية = شفافة فوق الخلفية؛ البطاقة البيضاء لا تتأثر
        val fill = c(bg)
        background = GradientDrawable().apply {
            // In glass mode the fill keeps its RGB but gets alpha 170 of 255. The exemption
            // compares the exact string "#FFFFFF", so only that spelling stays opaque.
            setColor(if (glass && bg != "#FFFFFF")
                Color.argb(170, Color.red(fill), Color.green(fill), Color.blue(fill)) else fill)
            cornerRadius = 22f * density
            // A faint white outline replaces the given stroke colour on translucent cards.
            setStroke(dp(1), if (glass && bg != "#FFFFFF") Color.argb(70, 255, 255, 255) else c(stroke))
        }
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }
    }

    /**
     * Linear blend of each RGB channel from a toward b; alpha is dropped. A channel of 200 blended
     * toward 0 with t = 0.45 gives 200 - 90 = 110.
     */
    private fun mix(a: Int, b: Int, t: Float): Int = Color.rgb(
        (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt())

    /** طبّق نمط الخلفية — يُستدعى بكل تحديث، ويُعيد البناء فقط عند تغيّر النمط فعلاً. */
    private fun applyStyle() {
        // The key joins the style JSON text with the background file's modification time.
        // Replacing the image therefore forces a rebuild even when the style is unchanged, and a
        // missing file contributes 0.
        val s = LockScreen.style(this)
        val bg = LockScreen.bgFile(this)
        val key = "${s}${bg.lastModified()}"
        if (key == appliedStyle) return
        appliedStyle = key
        // A missing colour makes optString return an empty string, which parseColor rejects, so
        // both missing and invalid colours fall back to the default accent.
        accent = runCatching { Color.parseColor(s.optString("color")) }.getOrDefault(c("#2563EB"))
        val navy = c("#0B1016")
        // dim is a percentage, 35 by default, turned into overlay alpha below with a factor that
        // depends on the mode.
        val dim = s.optInt("dim", 35)
        // زجاج = صورة خلفية ضبابية بدل المتدرّج اللوني
        glass = s.optString("mode") == "image" && bg.exists()
        if (glass) {
            // فكّ بعينة مصغّرة ما دام العرض يبقى 1080px على الأقل
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(bg.path, opts)
            var sample = 1
            while (opts.outWidth / (sample * 2) >= 1080) sample *= 2
            val bmp = BitmapFactory.decodeFile(bg.path, BitmapFactory.Options().apply { inSampleSize = sample })
            // blur is a user-set strength, 12 by default, and each API branch below converts it
            // differently.
            val blur = s.optInt("blur", 12)
            if (bmp != null) {
                // التمويه الحقيقي (Android 12+): RenderEffect على الـImageView نفسه.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    bgImage.setImageBitmap(bmp)
                    // The radius is blur × 1.1 × density px in both directions: blur 12 at density
                    // 2 gives 26.4px. A blur of 0 or less removes any earlier effect.
                    bgImage.setRenderEffect(
                        if (blur > 0) RenderEffect.createBlurEffect(
                            blur * 2.2f * density / 2, blur * 2.2f * density / 2, Shader.TileMode.CLAMP)
                        else null)
                } else {
                    // قبل Android 12: نُصغّر الصورة فيكبّرها العرض (تمويه بسيط)
                    val f = blur / 3 + 1
                    bgImage.setImageBitmap(
                        if (f > 1) Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.width / f),
                            Math.max(1, bmp.height / f), true) else bmp)
                }
                bgImage.visibility = View.VISIBLE
            }
            root.background = null
            // The percentage maps onto 0–255 alpha: 35 becomes 89 and 100 becomes 255.
            bgDim.setBackgroundColor(Color.argb((dim * 2.55f).toInt(), 0, 0, 0))
        } else {
            bgImage.visibility = View.GONE
            bgImage.setImageDrawable(null)
            // The three-stop gradient runs from the accent 45% of the way toward navy, to 78% of
            // the way, to pure navy at the bottom.
            root.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(mix(accent, navy, 0.45f), mix(accent, navy, 0.78f), navy))
            // The gradient uses a weaker factor than the image mode: dim 35 becomes alpha 56, and
            // even 100 reaches only 160.
            bgDim.setBackgroundColor(Color.argb((dim * 1.6f).toInt(), 0, 0, 0))
        }
        window.navigationBarColor = navy
    }

    private fun render() {
        applyStyle()
        // If no data is stored, an empty object stands in, so each card shows its empty or default
        // state instead of failing.
        val d = WidgetStore.load(this) ?: JSONObject()
        val en = d.optString("lang") == "en"
        // Every render discards all earlier views and their listeners, so cards hold no state
        // between passes.
        content.removeAllViews()
        content.layoutDirection = if (en) View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL
        val st = LockScreen.style(this)

        // ساعة عملاقة — الحجم والخط والصيغة والأرقام من إعدادات النمط
        val clock = text(clockText(st), if (st.optString("clockSize") == "s") 46f else if (st.optString("clockSize") == "m") 56f else 66f, "#FFFFFF")
        clock.typeface = clockFace(st.optString("clock"))
        clock.gravity = Gravity.CENTER
        clock.includeFontPadding = false
        clock.textDirection = View.TEXT_DIRECTION_LTR             // الرقم يبقى LTR وإن كان اليوم عربياً
        clock.letterSpacing = if (st.optString("clock") == "mono") 0f else -0.01f
        content.addView(clock)
        val dateLine = dateText(st, en)
        // dateText returns null in "none" mode, and then no date line is added.
        if (dateLine != null) content.addView(text(dateLine, 14.5f, "#D5DEE8", top = 4).also { it.gravity = Gravity.CENTER })

        // ترتيب/إظهار الأقسام من لوحة التحكم
        val sec = LockScreen.sections(this)
        // The order array decides both sequence and membership: a key absent from it never shows,
        // and a key listed twice is built twice.
        val order = sec.optJSONArray("order") ?: JSONArray()
        for (i in 0 until order.length()) {
            val key = order.optString(i)
            // A section shows unless its flag is explicitly false; a missing flag counts as
            // visible.
            if (!sec.optBoolean(key, true)) continue
            val v: View? = when (key) {
                "checkin" -> checkinCard(en)
                "dose" -> doseCard(d, en)
                "readings" -> readingsCard(d, en)
                "sos" -> sosButton(en)
                "emergency" -> emergencyCard(d, en)
                else -> null
            }
            // Unknown keys map to null, and readingsCard also returns null when there is nothing
            // to show; both are skipped.
            if (v != null) content.addView(v)
        }
        fitToScreen()
    }

    /** يصغّر المحتوى إن زاد عن ارتفاع الشاشة (حتى 78% كحدّ أدنى) — المعلومة تبقى كاملة. */
    private fun fitToScreen() {
        // The scale is reset before measuring so that a shrink left from an earlier, taller render
        // is removed when the content now fits.
        content.scaleX = 1f
        content.scaleY = 1f
        // Posting waits until after layout, when the parent and content heights are real; before
        // that the parent height is 0 and nothing is scaled.
        content.post {
            val h = (content.parent as? View)?.height ?: 0
            val ch = content.height
            if (h > 0 && ch > h) {
                // With a 1800px screen and 2400px of content the ratio is 0.75, which is clamped
                // to 0.78. The scaled content is then 1872px and the rest stays reachable by
                // scrolling.
                val f = (h / ch.toFloat()).coerceAtLeast(0.78f)
                content.pivotX = content.width / 2f   // مركز المحتوى أفقياً
                content.pivotY = 0f                   // التصغير من الأعلى
                content.scaleX = f
                content.scaleY = f
            }
        }
    }

    /**
     * Any unrecognised or empty key falls back to the light sans-serif face.
     */
    private fun clockFace(k: String): Typeface = when (k) {
        "thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
        "bold" -> Typeface.create("sans-serif-black", Typeface.NORMAL)
        "serif" -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        "mono" -> Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        "condensed" -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
        else -> Typeface.create("sans-serif-light", Typeface.NORMAL)
    }

    /** تحويل الأرقام بين العربية (٠-٩) واللاتينية حسب الإعداد؛ غير ذلك يبقى النص كما هو. */
    private fun digits(s: String, mode: String): String = when (mode) {
        "latin" -> s.map { ch -> if (ch in '٠'..'٩') (ch.code - 0x0660 + '0'.code).toChar() else ch }.joinToString("")
        "arabic" -> s.map { ch -> if (ch in '0'..'9') (ch.code - '0'.code + 0x0660).toChar() else ch }.joinToString("")
        else -> s
    }

    private fun clockText(st: JSONObject): String {
        // An explicit "24" or "12" overrides the system setting; any other value follows the
        // device's 24-hour preference.
        val is24 = when (st.optString("fmt")) { "24" -> true; "12" -> false; else -> DateFormat.is24HourFormat(this) }
        // The 12-hour pattern has no AM/PM marker and no leading zero, so it reads "9:05".
        val pattern = if (is24) "HH:mm" else "h:mm"
        // The default locale may already produce native digits; digits() then converts them in
        // either direction, and "auto" leaves them as formatted.
        val t = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
        return digits(t, st.optString("digits", "auto"))
    }

    private fun dateText(st: JSONObject, en: Boolean): String? {
        // A missing date setting means Gregorian; only "none" hides the line.
        val mode = st.optString("date", "greg")
        if (mode == "none") return null
        val now = Date()
        // Arabic output uses the ar-EG locale for both the weekday and the month names.
        val loc = if (en) Locale.ENGLISH else Locale("ar", "EG")
        val greg = SimpleDateFormat(if (en) "EEEE, d MMMM" else "EEEE، d MMMM", loc).format(now)
        // The Hijri date is formatted with the ICU Umm al-Qura calendar. Any failure turns it into
        // null, and every mode then falls back to the Gregorian text.
        val hijri = runCatching {
            val u = ULocale((if (en) "en" else "ar") + "@calendar=islamic-umalqura")
            val f = android.icu.text.SimpleDateFormat("d MMMM y", u)
            f.format(now) + (if (en) " AH" else " هـ")
        }.getOrNull()
        // "hijri" shows the weekday followed by the Hijri date, "both" shows Gregorian then Hijri,
        // and any other value shows Gregorian only.
        val out = when (mode) {
            "hijri" -> if (hijri != null) SimpleDateFormat("EEEE", loc).format(now) + (if (en) ", " else "، ") + hijri else greg
            "both" -> if (hijri != null) greg + "  ·  " + hijri else greg
            else -> greg
        }
        // Digit conversion runs on the whole line, so the Hijri year and the day numbers follow
        // the same setting as the clock.
        return digits(out, st.optString("digits", "auto"))
    }

    /**
     * بطاقة الطوارئ الطبية — تُقرأ على الفور دون فتح الجهاز:
     * رأس أحمر صريح + فئة الدم الضخمة + حساسية/أمراض + جهات الطوارئ.
     */
    private fun emergencyCard(d: JSONObject, en: Boolean): View {
        // A missing emergency object becomes empty, so the card still appears with a dash for
        // blood type, the no-allergies line and the ambulance button.
        val em = d.optJSONObject("emergency") ?: JSONObject()
        val r = 24f * density
        val shell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = r }
            // Clipping to the rounded outline keeps the header's square background inside the
            // card's corners.
            clipToOutline = true
            elevation = dp(3).toFloat()
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) }
        }
        // Local equivalent of tr() with the language already bound.
        fun s(ar: String, lt: String) = if (en) lt else ar

        // شريط الرأس — لحظة التعرّف الأولى
        shell.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            setBackgroundColor(c("#B93A29"))
            addView(text(s("بطاقة الطوارئ", "Emergency card"), 16f, "#FFFFFF", bold = true),
                LinearLayout.LayoutParams(0, -2, 1f))
            (d.optString("name").takeIf { it.isNotBlank() })?.let {
                addView(text(it, 14f, "#FFFFFF").also { v -> v.alpha = 0.92f; v.maxLines = 1; v.ellipsize = TextUtils.TruncateAt.END })
            }
        })

        // صف الحقائق: الدم الضخم + الحساسية/الأمراض
        val allergies = em.strList("allergies")
        val conditions = em.strList("chronic")
        shell.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }.apply {
            addView(LinearLayout(this@LockScreenActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
            }.apply {
                // A blank blood type shows a dash, so the 84dp column keeps its shape.
                addView(text(em.optString("blood").ifBlank { "—" }, 34f, "#121A22", bold = true).apply {
                    gravity = Gravity.CENTER
                    textDirection = View.TEXT_DIRECTION_LTR     // A+ و O- يجب أن تبقى Latin
                    includeFontPadding = false
                })
                addView(text(s("فصيلة الدم", "Blood type"), 12f, "#626F79", top = 2).apply {
                    gravity = Gravity.CENTER
                })
            }, LinearLayout.LayoutParams(dp(84), -2))

            addView(LinearLayout(this@LockScreenActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPaddingRelative(dp(14), 0, 0, 0)
            }.apply {
                // بلا حساسية معروفة: سطر أخضر صريح بدل خانة فارغة
                val clear = allergies.isEmpty()
                addView(if (clear)
                    text(s("لا حساسية معروفة", "No known allergies"), 15f, "#1E7B52", bold = true)
                else emergencyFact(s("حساسية", "Allergies"), allergies.joinToString(s("، ", ", ")), "#B93A29"))
                // The chronic-conditions line appears only when the list has entries, spaced 6dp
                // below the allergy line.
                if (conditions.isNotEmpty()) addView(emergencyFact(s("أمراض مزمنة", "Chronic"),
                    conditions.joinToString(s("، ", ", ")), "#121A22").also { it.setPadding(0, dp(6), 0, 0) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })

        // جهات الطوارئ — اسم + صلة + رقم يُلمس للاتصال
        val contacts = em.optJSONArray("contacts") ?: JSONArray()
        for (i in 0 until contacts.length()) {
            // Entries that are not objects, or that have no phone after trimming, are skipped
            // entirely, divider included.
            val p = contacts.optJSONObject(i) ?: continue
            val phone = p.optString("phone").trim()
            if (phone.isBlank()) continue
            val rel = p.optString("rel").trim()
            val name = p.optString("name").trim()
            shell.addView(View(this).apply { setBackgroundColor(c("#E6EBF0")) },
                LinearLayout.LayoutParams(-1, dp(1)))
            // Joins the non-blank name and relation, so a blank name with the relation "Son" gives
            // just "Son"; if both are blank a generic label is used.
            val label = listOf(name, rel).filter { it.isNotBlank() }.joinToString(" · ")
                .ifBlank { s("جهة طوارئ", "Contact") }
            // The accessibility description names the contact, or falls back to reading the phone
            // number.
            shell.addView(contactRow(label, phone, s("اتصال بـ ", "Call ") + name.ifBlank { phone }))
        }

        // A blank ambulance number falls back to a fixed default.
        val amb = em.optString("ambulance").ifBlank { "123" }
        shell.addView(TextView(this).apply {
            text = s("اتصال بالإسعاف ", "Call ambulance ") + amb
            textSize = 17f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, dp(12))
            setBackgroundColor(c("#B93A29"))
            isClickable = true; isFocusable = true
            contentDescription = s("اتصال بالإسعاف", "Call ambulance")
            // ripple() may return null, in which case the button just has no touch feedback.
            foreground = ripple()
            setOnClickListener { dial(amb) }
        })
        return shell
    }

    /**
     * A missing or non-array value gives an empty list, and blank entries are removed, so an array
     * holding only blanks counts as "no allergies".
     */
    private fun JSONObject.strList(key: String): List<String> =
        optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } }?.filter { it.isNotBlank() } ?: emptyList()

    /** صف بيانات طبية: علامة (رمادي) ثم القيمة الملوّنة على سطر واحد — إدراك فوري للدم/الحساسية/الأمراض. */
    private fun emergencyFact(label: String, value: String, color: String): TextView =
        TextView(this@LockScreenActivity).apply {
            // The label gets a grey span; the value's range starts at s, after the space, and
            // receives both the colour span and the bold span.
            text = android.text.SpannableStringBuilder().apply {
                append(label, android.text.style.ForegroundColorSpan(c("#626F79")), 0)
                append(" ")
                val s = length
                append(value)
                setSpan(android.text.style.ForegroundColorSpan(c(color)), s, length, 0)
                setSpan(android.text.style.StyleSpan(Typeface.BOLD), s, length, 0)
            }
            textSize = 15f
            setLineSpacing(0f, 1.15f)
        }

    /**
     * Resolves the theme's selectable-item background for touch feedback, recycles the TypedArray,
     * and returns null if anything fails.
     */
    private fun ripple(): android.graphics.drawable.Drawable? = runCatching {
        obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            .let { val d = it.getDrawable(0); it.recycle(); d }
    }.getOrNull()

    /**
     * صف جهة طوارئ يُلمس للاتصال مباشرة: الاسم ثم الرقم ثم أيقونة الاتصال،
     * والصف كله قابل للمس.
     */
    private fun contactRow(name: String, phone: String, desc: String) = LinearLayout(this).apply {
        // The whole row handles the tap, so touching the name, the number or the icon all dial.
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(9), dp(16), dp(9))
        isClickable = true; isFocusable = true
        contentDescription = desc
        foreground = ripple()
        setOnClickListener { dial(phone) }

        addView(text(name, 15f, "#4A5866").apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
            LinearLayout.LayoutParams(0, -2, 1f))                                   // الاسم — يأخذ المتاح
        addView(text(phone, 18f, "#121A22", bold = true).apply {                    // الرقم — أكبر وأغمق
            // The number is forced left-to-right so that a leading "+" and digit groups keep their
            // order inside RTL layouts.
            textDirection = View.TEXT_DIRECTION_LTR
            letterSpacing = 0.02f
            setPaddingRelative(dp(8), 0, dp(10), 0)
        })
        addView(ImageView(this@LockScreenActivity).apply {                          // أيقونة الاتصال الصلبة
            setImageResource(R.drawable.ic_phone_fill)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c("#2563EB")) }
            scaleType = ImageView.ScaleType.CENTER
        }, LinearLayout.LayoutParams(dp(32), dp(32)))
    }

    /**
     * A full-width SOS button with a gradient background, sized to 50dp tall with a 10dp top
     * margin.
     */
    private fun sosButton(en: Boolean) = Button(this).apply {
        text = tr(en, "استغاثة — اضغط مطوّلًا", "SOS — press and hold")
        isAllCaps = false
        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_alert_line, 0, 0, 0)
        compoundDrawablePadding = dp(10)
        gravity = Gravity.CENTER; setPaddingRelative(dp(20), 0, dp(20), 0)
        textSize = 16f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(c("#C0392B"), c("#E0533F"))).apply { cornerRadius = 18f * density }
        layoutParams = LinearLayout.LayoutParams(-1, dp(50)).apply { topMargin = dp(10) }
        // A short tap only shows a hint; it never sends anything.
        setOnClickListener { notice(tr(en, "اضغط مطوّلًا ثانيتين للاستغاثة", "Press and hold to send SOS")) }
        // Returning true consumes the long press, so the click hint does not also fire when the
        // finger lifts.
        setOnLongClickListener { sendSos(); true }
    }

    /** بطاقة الاطمئنان — ثلاثة أزرار يرسل كلٌّ منها نوع تطمين مختلفاً. */
    private fun checkinCard(en: Boolean) = card().apply {
        // The heading is a bold title followed by the status from Safety.status, shown smaller and
        // lighter; at marks where the status part starts.
        val head = TextView(this@LockScreenActivity).apply {
            // «طمئن أهلك» بخط عريض + الحالة بلون أخف
            text = android.text.SpannableStringBuilder(
                tr(en, "طمئن أهلك", "Reassure your family")).apply {
                    setSpan(android.text.style.StyleSpan(Typeface.BOLD), 0, length, 0)
                    val at = length
                    append("  ·  ${Safety.status(this@LockScreenActivity)}")
                    setSpan(android.text.style.ForegroundColorSpan(c("#9AA6B2")), at, length, 0)
                    setSpan(android.text.style.RelativeSizeSpan(0.85f), at, length, 0)
                }
            textSize = 15f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
        }
        addView(head)
        addView(LinearLayout(this@LockScreenActivity).apply {
            setPadding(0, dp(2), 0, dp(2)); isBaselineAligned = false
            fun btn(lbl: String, color: String, kind: String) =
                ckButton(lbl, color) { checkin(kind) }
            // The mask drops the alpha byte so that ckButton can parse the accent as a six-digit
            // string: 0xFF2563EB becomes "#2563EB".
            val ac = "#%06X".format(0xFFFFFF and accent)
            addView(btn(tr(en, "أنا بخير", "I'm OK"), "#1F8A5B", "ok"))
            addView(btn(tr(en, "وصلت وجهتي", "Arrived"), ac, "arrived"))
            addView(btn(tr(en, "وصلت المنزل", "Home safe"), ac, "home"))
        })
    }

    private fun ckButton(label: String, bg: String, onClick: () -> Unit) = Button(this).apply {
        text = label; isAllCaps = false; textSize = 14f
        setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
        maxLines = 1; gravity = Gravity.CENTER; setPadding(dp(4), 0, dp(4), 0)
        // Clearing the minimum sizes lets the three weighted buttons share the row equally, even
        // on narrow screens; removing the state animator drops the press elevation.
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0; stateListAnimator = null
        background = GradientDrawable().apply { setColor(c(bg)); cornerRadius = 14f * density }
        layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f).apply {
            marginStart = dp(3); marginEnd = dp(3); topMargin = dp(6)
        }
        setOnClickListener { onClick() }
    }

    private fun doseCard(d: JSONObject, en: Boolean): View {
        // due is null when there is no upcoming dose, and the card then shows an empty-day message
        // with no Taken button.
        val due = WidgetStore.current(d)
        // When both flags are true, the late state wins in the header text and colour below.
        val active = due != null && due.optBoolean("due")
        val overdue = due != null && due.optBoolean("late")
        // When names are turned off, only a generic label shows, so the medicine name stays hidden
        // on the lock screen.
        val showNames = LockScreen.showNames(this)

        val shell = card()
        shell.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            isBaselineAligned = false
        }.apply {
            // · عمود النص يأخذ المتاح
            addView(LinearLayout(this@LockScreenActivity).apply { orientation = LinearLayout.VERTICAL }.apply {
                addView(text(
                    if (overdue) tr(en, "جرعة لم تُسجَّل", "Dose not logged")
                    else if (active) tr(en, "حان موعد جرعتك", "Time for your dose") else tr(en, "الجرعة القادمة", "Next dose"),
                    12.5f, if (overdue) "#F4B860" else if (active) "#8FD3FF" else "#7FA6EA", bold = true
                ))
                if (due == null) {
                    addView(text(tr(en, "لا توجد جرعات قادمة اليوم", "No upcoming doses today"), 15f, "#E9EEF4", bold = true, top = 2))
                } else {
                    addView(text(due.optString("time"), 24f, "#FFFFFF", bold = true).apply { includeFontPadding = false })
                    // A name "X" with the dose "500 mg" gives "X · 500 mg"; a blank dose gives
                    // just "X".
                    val line = if (showNames) "${due.optString("name")}${due.optString("dose").takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}"
                               else tr(en, "جرعة دواء", "Medication dose")
                    addView(text(line, 13.5f, "#C8D2DC").apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                }
            }, LinearLayout.LayoutParams(0, -2, 1f))

            // · زر «أخذتها» — يُسجَّل في سجل الجرعات مباشرة
            if (due != null && due.optInt("dayOffset", 0) == 0) addView(Button(this@LockScreenActivity).apply {
                text = tr(en, "أخذتها", "Taken"); isAllCaps = false; textSize = 15f
                setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER; setPadding(dp(22), 0, dp(22), 0)
                background = GradientDrawable().apply { setColor(accent); cornerRadius = 14f * density }
                setOnClickListener {
                    val ctx = this@LockScreenActivity
                    val key = due.optString("key")
                    // Queues the taken action, marks the dose, cancels its reminder notification,
                    // refreshes the widgets, and re-renders last so the card reads the updated
                    // data.
                    WidgetStore.pushAction(ctx, JSONObject().put("type", "dose").put("key", key).put("status", "taken"))
                    WidgetStore.markDose(ctx, key)
                    Reminders.cancelNotification(ctx, key)
                    WidgetStore.refreshAll(ctx)
                    render()
                }
            }, LinearLayout.LayoutParams(-2, dp(46)).apply { marginStart = dp(10) })
        })


        // شريط جرعات اليوم — خانة ملوّنة لكل جرعة حسب حالتها
        val today = d.optJSONArray("today") ?: JSONArray()
        if (today.length() > 0) {
            // The counter counts the stored "taken" state, while each bar segment below is
            // coloured from liveState evaluated at nowMs.
            val taken = (0 until today.length()).count { today.optJSONObject(it)?.optString("state") == "taken" }
            val nowMs = System.currentTimeMillis()
            shell.addView(LinearLayout(this@LockScreenActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(8), 0, 0)
                addView(LinearLayout(this@LockScreenActivity).apply { orientation = LinearLayout.HORIZONTAL }
                    .apply {
                    for (i in 0 until today.length()) {
                        // A non-object entry yields null and falls through to the neutral segment
                        // colour.
                        val st = today.optJSONObject(i)?.let { WidgetStore.liveState(d, it, nowMs) }
                        addView(View(this@LockScreenActivity).apply {
                            background = GradientDrawable().apply {
                                cornerRadius = 6f * density
                                setColor(c(when (st) {
                                    "taken" -> "#56C596"; "due" -> "#5B8FE3"; "missed" -> "#D2A95A"; else -> "#2A3644"
                                }))
                            }
                        }, LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = dp(2); marginEnd = dp(2) })
                    }
                }, LinearLayout.LayoutParams(0, dp(6), 1f))
                // Shows, for example, "2 of 4" beside the bar.
                addView(text(tr(en, "$taken من ${today.length()}", "$taken of ${today.length()}"), 12f, "#9AA6B2")
                    .apply { setPaddingRelative(dp(10), 0, 0, 0) })
            })
        }

        return shell
    }

    /**
     * Builds a card only when a blood-pressure or a glucose object is present; otherwise it
     * returns null and render skips the section.
     */
    private fun readingsCard(d: JSONObject, en: Boolean): View? {
        val r = d.optJSONObject("readings") ?: JSONObject()
        val bp = r.optJSONObject("bp")
        val g = r.optJSONObject("glucose")
        if (bp == null && g == null) return null
        val shell = card()
        shell.addView(text(tr(en, "آخر القياسات", "Latest readings"), 15f, "#FFFFFF", bold = true).also {
            it.gravity = Gravity.CENTER
        })
        // Only the readings that are present are joined: blood pressure alone gives "BP 120/80",
        // and a missing field reads as 0.
        val parts = listOfNotNull(
            bp?.let { "${tr(en, "الضغط ", "BP ")}${it.optInt("sys")}/${it.optInt("dia")}" },
            g?.let { "${tr(en, "السكر ", "Glucose ")}${it.optInt("mgdl")}" }
        )
        shell.addView(text(parts.joinToString("   ·   "), 16f, "#E9EEF4", bold = true, top = 6).also {
            it.gravity = Gravity.CENTER
        })
        return shell
    }

    // ─── بانر علوي لرسائل الحالة ───
    private fun notice(msg: String, ms: Long = 3500, alert: Boolean = false) {
        // Only one banner exists at a time; a new notice removes the previous one at once.
        banner?.let { root.removeView(it) }
        val t = TextView(this).apply {
            text = msg; textSize = 15f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(14), dp(18), dp(14))
            background = GradientDrawable().apply {
                cornerRadius = 16f * resources.displayMetrics.density
                setColor(c(if (alert) "#B93A29" else "#1E2A36"))
                setStroke(dp(1), c(if (alert) "#E0533F" else "#2E4157"))
            }
            elevation = dp(8).toFloat()
        }
        root.addView(t, FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply { setMargins(dp(16), dp(48), dp(16), 0) })
        banner = t
        // The identity check stops an older timer from removing a newer banner. If A is posted for
        // 8s and B replaces it 2s later, A's timer finds B and does nothing.
        handler.postDelayed({ if (banner === t) { root.removeView(t); banner = null } }, ms)
    }

    /**
     * Opens the dialer with the number filled in but does not place the call. Everything except
     * digits and "+" is removed, so "12-34 5" becomes "12345". A missing dialer is swallowed by
     * runCatching.
     */
    private fun dial(n: String) = runCatching {
        // الرقم يُمرَّر للطالب بالأرقام و«+» فقط
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + n.filter { it.isDigit() || it == '+' })))
    }

    /** تطمين الأهل من شاشة القفل — الإرسال عبر Safety.sendCheckin في خيط جانبي. */
    private fun checkin(kind: String) {
        // Ignores taps while a check-in is in flight; the flag is cleared only on the main thread
        // after the result arrives.
        if (checking) return
        checking = true
        // The application context goes to the worker thread, so the work never holds this
        // activity's context.
        val appCtx = applicationContext
        notice(Safety.t(appCtx, "جارٍ طمأنة أهلك…", "Reassuring your family…"), 8000)
        Thread {
            // sendCheckin runs off the main thread and returns a success flag and a message to
            // show.
            val (ok, msg) = Safety.sendCheckin(appCtx, kind)
            handler.post {
                checking = false
                // A failed check-in shows its message as a red alert banner.
                notice(msg, 5000, !ok)
                // Re-rendering refreshes the status text shown in the check-in heading.
                render()
            }
        }.start()
    }

    /** استغاثة يدوية من القفل — تعمل دون فتح الهاتف. */
    private fun sendSos() {
        val appCtx = applicationContext
        // The language is read again from storage because sendSos takes no language argument.
        val en = (WidgetStore.load(this) ?: JSONObject()).optString("lang") == "en"
        notice(tr(en, "جارٍ إرسال الاستغاثة إلى أهلك…", "Sending SOS to your family…"), 8000)
        Thread {
            // The result is a count of recipients; the branches below treat a negative value as
            // failure.
            val n = SosNative.send(appCtx, "manual")
            handler.post {
                // Zero or more counts as sent and shows the count; a negative result shows an
                // alert telling the user to call an ambulance.
                if (n >= 0) notice(tr(en, "وصلت الاستغاثة إلى $n من أهلك",
                    "SOS sent to $n family members"), 6000)
                else notice(tr(en, "لم تصل الاستغاثة — اتصل بالإسعاف",
                    "SOS not sent — call an ambulance"), 8000, alert = true)
            }
        }.start()
    }
}
