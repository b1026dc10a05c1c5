/*
 * Page start, page finish and main-frame errors are passed to the single subscriber set on the
 * client, after the default WebViewClient handling.
 */
package com.landaren.platform.account.oversea.sdk.webview.webclient

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Forwards the page-load events of a web view to its subscriber.
 */
open class BaseWebViewClient : WebViewClient() {

    /**
     * Null until setSubscriber is called; events before that are dropped.
     */
    private var subscriber: LoadUrlSubscriber? = null

    fun setSubscriber(subscriber: LoadUrlSubscriber) {
        this.subscriber = subscriber
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        subscriber?.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The title is passed on before finish, so the subscriber already has it when it handles
        // the finished page.
        subscriber?.updateTitle(view?.title)
        subscriber?.finish(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures are passed on. A failed image or script is ignored, and a null
        // request counts as main frame.
        if (request?.isForMainFrame != false) {
            subscriber?.onError(view, request, error)
        }
    }

    interface LoadUrlSubscriber {
        fun updateTitle(title: String?) {}

        fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {}

        fun finish(webView: WebView?, url: String?)

        fun onError(webView: WebView?, request: WebResourceRequest?, error: WebResourceError?)
    }
}
