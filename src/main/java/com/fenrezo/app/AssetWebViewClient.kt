/*
 * Serves bundled files to the WebView through the asset loader and, for index.html, adds a script
 * setting window.FENREZO_API from Server.BASE before any page script can run. Once a page finishes
 * loading while the WebView is still transparent, it asks MainActivity to reveal it. Links on any
 * other host are handed to the system as ACTION_VIEW intents.
 */
package com.fenrezo.app

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayInputStream

class AssetWebViewClient(
    private val assets: WebViewAssetLoader,
    private val activity: MainActivity
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request == null) return null
        // Requests the loader does not map return null, so the WebView fetches them itself.
        val response = assets.shouldInterceptRequest(request.url) ?: return null
        // Inject the API base into index.html ahead of the page's own scripts.
        if (request.url.path?.endsWith("/index.html") == true) {
            try {
                val html = response.data.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Trailing slashes are trimmed first, so a base ending in '/' still gives exactly
                // one slash before api.
                val inject = "<script>window.FENREZO_API=\"${Server.BASE.trimEnd('/')}/api\";</script>"
                val patched = if (html.contains("<head>", ignoreCase = true)) {
                    // Only the first <head> is matched, in any letter case. Without one, the
                    // script goes in front of the whole document.
                    html.replaceFirst("<head>", "<head>$inject", ignoreCase = true)
                } else inject + html
                return WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(patched.toByteArray(Charsets.UTF_8)))
            } catch (e: Exception) {}
        }
        return response
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        if (view.alpha < 1f) activity.revealWhenReady()   // reveal the WebView if it is still hidden
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Anything that isn't the local app opens in the system.
        val uri = request?.url ?: return false
        // Returning false lets the WebView load local asset pages itself.
        if (uri.host == "appassets.androidplatform.net") return false
        return try {
            // True is returned whether or not an activity starts, so the WebView never loads the
            // external link.
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri)); true
        } catch (e: Throwable) { true }
    }
}
