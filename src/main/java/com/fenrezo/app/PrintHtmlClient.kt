/*
 * Prints the page loaded into a WebView once its first load finishes. It queries the font-loading
 * status, waits 450 ms, then opens the system print dialog with an A4 job named after the title.
 * The started flag keeps later onPageFinished calls from starting a second job. Any failure passes
 * a toast script to the activity.
 */
package com.fenrezo.app

import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

class PrintHtmlClient(private val activity: MainActivity, private val title: String) : WebViewClient() {

    private var started = false

    override fun onPageFinished(view: WebView, url: String?) {
        if (started) return
        started = true
        // The script's result is ignored; the callback only makes the delay start after the script
        // has run.
        view.evaluateJavascript("(document.fonts&&document.fonts.status)||'loaded'") {
            // Let the page settle a beat before handing it to the print manager.
            view.postDelayed({
                try {
                    val pm = activity.getSystemService(PrintManager::class.java)
                    if (pm != null) {
                        val name = title.ifBlank { "InstaMedical" }
                            .replace(Regex("[\\\\/:*?\"<>|]"), " ").trim()
                        pm.print(name, view.createPrintDocumentAdapter(name),
                            PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                .build())
                    }
                } catch (e: Throwable) {
                    activity.js("window.toast&&toast(L('تعذّر فتح شاشة الطباعة — حاول مرة أخرى','Could not open printing — try again'),'alert')")
                }
            }, 450)
        }
    }
}
