/*
 * Shows an emergency card full screen, over the lock screen, built from the JSON that
 * WidgetStore.load returns. That card gives blood type, allergies, chronic conditions and up to
 * three contacts, with a dial button for each contact and one for an ambulance. onCreate reads the
 * shared "emergency" object once and builds a vertical LinearLayout in code through the local text
 * helper, then wraps it in a ScrollView. All dial buttons come from callButton.
 */
package com.fenrezo.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.json.JSONObject

class EmergencyActivity : ComponentActivity() {
    /**
     * The base context passes through FixedScale.wrap before the activity uses it, so the
     * resources and displayMetrics read later in onCreate come from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FixedScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show over the lock screen so a bystander can help without unlocking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // A null load becomes an empty object, so every opt lookup below returns its default and
        // the card still renders with placeholders.
        val data = WidgetStore.load(this) ?: JSONObject()
        // Only the exact value "en" selects English; a missing or different value gives Arabic
        // text and a right-to-left layout.
        val isEn = data.optString("lang") == "en"
        val e = data.optJSONObject("emergency") ?: JSONObject()
        // Density turns dp into pixels: on a 2.75 density screen, 20 dp padding becomes (20 *
        // 2.75).toInt() = 55 px.
        val dp = resources.displayMetrics.density

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (36 * dp).toInt(), (20 * dp).toInt(), (28 * dp).toInt())
            layoutDirection = if (isEn) android.util.LayoutDirection.LTR else android.util.LayoutDirection.RTL
            setBackgroundColor(Color.parseColor("#0D1319"))
        }

        // padTop is in dp and is scaled here. Text direction follows the language so mixed-script
        // lines align with the layout.
        fun text(s: String, size: Float, color: String, bold: Boolean = false, padTop: Int = 0): TextView =
            TextView(this).apply {
                text = s
                textSize = size
                setTextColor(Color.parseColor(color))
                if (bold) typeface = Typeface.DEFAULT_BOLD
                setPadding(0, (padTop * dp).toInt(), 0, 0)
                textDirection = if (isEn) TextView.TEXT_DIRECTION_LTR else TextView.TEXT_DIRECTION_RTL
            }

        // A missing key yields an empty list, and blank entries are dropped, so ["", "Peanuts"]
        // gives ["Peanuts"].
        fun strList(o: JSONObject, key: String): List<String> {
            val a = o.optJSONArray(key) ?: return emptyList()
            return (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
        }

        root.addView(text(
            if (isEn) "Emergency card" else "بطاقة الطوارئ", 22f, "#FFFFFF", true
        ).apply {
            setPadding((16 * dp).toInt(), (14 * dp).toInt(), (16 * dp).toInt(), (14 * dp).toInt())
            background = GradientDrawable().apply { setColor(Color.parseColor("#B93A29")); cornerRadius = 18 * dp }
        })

        val name = data.optString("name")
        if (name.isNotBlank()) root.addView(text(name, 18f, "#E9EEF4", true, 16))

        // A blank blood type shows a dash rather than an empty large line.
        val blood = e.optString("blood").ifBlank { "—" }
        root.addView(text(blood, 56f, "#FFFFFF", true, 8))
        root.addView(text(if (isEn) "Blood type" else "فصيلة الدم", 14f, "#9AA6B2"))

        val allergies = strList(e, "allergies")
        // The allergies heading and value always appear, with a neutral "none" text when empty,
        // while chronic conditions below are hidden entirely when empty.
        root.addView(text(if (isEn) "Allergies" else "حساسية من", 14f, "#9AA6B2", padTop = 18))
        root.addView(
            text(
                if (allergies.isEmpty()) (if (isEn) "None recorded" else "لا يوجد")
                else allergies.joinToString(if (isEn) ", " else "، "),
                20f,
                if (allergies.isEmpty()) "#E9EEF4" else "#E0715F",
                true,
            )
        )

        val chronic = strList(e, "chronic")
        if (chronic.isNotEmpty()) {
            root.addView(text(if (isEn) "Chronic conditions" else "أمراض مزمنة", 14f, "#9AA6B2", padTop = 14))
            root.addView(text(chronic.joinToString(if (isEn) ", " else "، "), 18f, "#E9EEF4", true))
        }

        val contacts = e.optJSONArray("contacts")
        if (contacts != null && contacts.length() > 0) {
            root.addView(text(if (isEn) "Emergency contacts" else "جهات الطوارئ", 14f, "#9AA6B2", padTop = 18))
            // Only the first three array entries are examined, and skipped entries still count.
            // With four contacts where the second has no phone, only the first and third are
            // shown.
            for (i in 0 until minOf(contacts.length(), 3)) {
                val c = contacts.optJSONObject(i) ?: continue
                val phone = c.optString("phone")
                if (phone.isBlank()) continue
                // Name and relation are joined when present, and the label falls back to a generic
                // word if both are blank.
                val label = listOf(c.optString("name"), c.optString("rel"))
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                    .ifBlank { if (isEn) "Contact" else "جهة اتصال" }
                root.addView(text(label, 15f, "#E9EEF4", true, 14))
                root.addView(
                    TextView(this).apply {
                        text = phone
                        textSize = 24f
                        setTextColor(Color.WHITE)
                        typeface = Typeface.DEFAULT_BOLD
                        // The number is forced left-to-right so digits and a leading '+' keep
                        // their order inside an RTL layout, and it is selectable for copying.
                        textDirection = TextView.TEXT_DIRECTION_LTR
                        textAlignment = TextView.TEXT_ALIGNMENT_VIEW_START
                        setTextIsSelectable(true)
                        letterSpacing = 0.04f
                    }
                )
                root.addView(callButton(
                    if (isEn) "Call ${c.optString("name").ifBlank { phone }}"
                    else "اتصال بـ${c.optString("name").ifBlank { phone }}",
                    phone, false
                ))
            }
        }

        // A blank ambulance value falls back to the fixed number given here.
        val amb = e.optString("ambulance").ifBlank { "123" }
        root.addView(callButton(
            (if (isEn) "Call ambulance " else "اتصال بالإسعاف ") + amb, amb, true
        ))

        root.addView(
            text(
                if (isEn) "Shown without unlocking so whoever finds this phone can help."
                else "تظهر هذه البطاقة دون فتح الهاتف، ليتمكن من يجده من المساعدة.",
                13f, "#9AA6B2", false, 18
            ).apply { gravity = Gravity.CENTER }
        )

        // The ScrollView lets a long card with three contacts scroll on small screens.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#0D1319"))
            addView(root)
        })
    }

    /**
     * primary picks the red colour used for the ambulance button, and contact buttons are blue.
     * Every button is full width, 54 dp high, with a 12 dp top margin.
     */
    private fun callButton(label: String, number: String, primary: Boolean): Button =
        Button(this).apply {
            text = label
            isAllCaps = false
            textSize = 17f
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setColor(Color.parseColor(if (primary) "#B93A29" else "#2563EB"))
                cornerRadius = 14 * resources.displayMetrics.density
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (54 * resources.displayMetrics.density).toInt(),
            ).apply { topMargin = (12 * resources.displayMetrics.density).toInt() }
            // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
            // Characters other than digits and '+' are stripped: "+20 (100) 123-4567" becomes
            // "+201001234567". If starting the dialer throws, for example when no app handles it,
            // runCatching swallows the error and the tap does nothing.
            setOnClickListener {
                runCatching {
                    startActivity(
                        Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse("tel:" + number.filter { it.isDigit() || it == '+' }),
                        )
                    )
                }
            }
        }
}
