/*
 * Shows the intent's url in a JavaScript-enabled WebView set as the activity's content. Back first
 * walks the WebView history. Once the history is at its start, back opens the target page in a new
 * SdkActivity and finishes this one.
 */
package com.dalvivex.sdk.platform.module.web

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.SdkPage

/** The SDK's web page: a WebView on the url; back leaves it for the target page (an SDK page class), if any. */
class WebPage : SdkPage {
    private var activity: SdkActivity? = null
    var webView: WebView? = null
        private set

    override fun onCreate(activity: SdkActivity, savedInstanceState: Bundle?) {
        this.activity = activity
        webView = WebView(activity).apply {
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            loadUrl(activity.intent.getStringExtra(EXTRA_URL) ?: "about:blank")
        }
        activity.setContentView(webView)
    }

    override fun onBackPressed(): Boolean {
        val web = webView
        if (web != null && web.canGoBack()) {
            web.goBack()
            return true
        }
        // After onDestroy there is no activity, so back is not handled.
        val a = activity ?: return false
        val target = a.intent.getStringExtra(EXTRA_TARGET)
        if (!target.isNullOrEmpty()) {
            // target goes in as the "model" extra, the same key WebManager uses to name the page
            // class.
            a.startActivity(Intent(a, SdkActivity::class.java).putExtra("model", target))
        }
        a.finish()
        return true
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        activity = null
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TARGET = "target"
    }
}
