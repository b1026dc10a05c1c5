/*
 * Wraps the platform WebView with fixed settings, a JavaScript bridge and a load-state tracker for
 * one main URL. Each loadUrl records that URL and clears the flags. The BaseWebViewClient
 * subscriber then matches each page start, finish and error against it and turns them into
 * loading, content and error calls on the Callback. Page titles reach the Callback through the
 * chrome client after filtering. Back presses go through an optional CustomBackProcessor; the
 * default one asks the page through JavaScript before closing. Set the Callback before loading,
 * because events that arrive while it is null are dropped.
 */
package com.landaren.platform.account.oversea.sdk.webview

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.landaren.platform.account.oversea.sdk.webview.js.JsFactory
import com.landaren.platform.account.oversea.sdk.webview.webclient.BaseWebViewClient

open class PorteOSWebView : WebView {

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        initView(context, attrs)
    }

    /**
     * Compared by exact string equality with the URLs in page events. If the page redirects to a
     * different URL, the finish event does not match, so the content callback never fires.
     */
    private var originUrl: String = ""

    /**
     * Becomes true once the main URL finishes without an error. It stays true until the next
     * loadUrl, and while it is true later start and error events for that URL are ignored.
     */
    var isSuccess = false

    private var isError = false

    private var callback: Callback? = null

    /**
     * 自定义webview返回的处理器
     */
    private var customBackProcessor: CustomBackProcessor? = null

    private fun initView(context: Context?, attrs: AttributeSet?) {
        setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                if (!title.startsWith("http") &&
                    title.isNotEmpty() && !originUrl.contains(title)
                ) {
                    callback?.onReceivedTitle(title)
                }
                super.onReceivedTitle(view, title)
            }
        })
        // Goes through the override below, so the load-state subscriber is attached to this
        // client.
        setWebViewClient(BaseWebViewClient())
        overScrollMode = View.OVER_SCROLL_NEVER
        initWebSettings()
        // 注入 JSBridge
        addJavascriptInterface(JsBridge(this), "MiHoYoSDKInvoke")
    }

    private fun initWebSettings() {
        settings.apply {
            // Appends a marker to the default user agent instead of replacing it.
            userAgentString =
                userAgentString + " miHoYoLogin/2.1.0"
            javaScriptEnabled = true
            // 开启图片显示
            blockNetworkImage = false
            useWideViewPort = true
            loadWithOverviewMode = true
            // 表单保存
            saveFormData = true
            savePassword = true

            // CookieManager is a process-wide singleton, so this affects every WebView in the app,
            // not just this one.
            CookieManager.getInstance().setAcceptCookie(true)
            // 允许多窗口
            setSupportMultipleWindows(true)
            // 启用数据库
            databaseEnabled = true
            // 启用地理定位
            setGeolocationEnabled(true)
            // 设置可以访问文件
            allowFileAccess = true
            // 启用 DOM storage API
            domStorageEnabled = true
            // 启用插件支持
            pluginState = WebSettings.PluginState.ON_DEMAND
            // 使用软缓存
            cacheMode = WebSettings.LOAD_DEFAULT
            // 设置是否支持缩放
            builtInZoomControls = true
            // 不显示缩放控件
            displayZoomControls = false

            // Pages loaded from file URLs cannot read other files or any other origin, even though
            // file access itself is enabled above.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false

            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

            mediaPlaybackRequiresUserGesture = false
            // Pins text scaling at 100 percent, so the system font size setting does not change
            // the page layout.
            textZoom = 100
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }

    /**
     * Resets state so the loading, content and error callbacks fire again for each new URL. Both
     * overloads reset it.
     */
    override fun loadUrl(url: String) {
        isSuccess = false
        isError = false
        originUrl = url
        super.loadUrl(url)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        isSuccess = false
        isError = false
        originUrl = url
        super.loadUrl(url, additionalHttpHeaders)
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        // Only a BaseWebViewClient gets the subscriber. With any other client, the loading,
        // content and error callbacks are never called.
        val websClient = client as? BaseWebViewClient
        websClient?.setSubscriber(object : BaseWebViewClient.LoadUrlSubscriber {
            override fun updateTitle(title: String?) {
                super.updateTitle(title)
            }

            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                // Shows loading only for the main URL and only before it has succeeded, so reloads
                // after success stay silent.
                if (url == originUrl && !isSuccess) {
                    callback?.onShowLoading()
                }
            }

            override fun finish(webView: WebView?, url: String?) {
                // If an error was already reported for this load, the later finish event must not
                // also show content.
                if (url == originUrl && !isSuccess && !isError) {
                    isSuccess = true
                    callback?.onHideLoading()
                    callback?.onShowContent()
                }
                // Cleared after every finish, so the next successful finish of the main URL can
                // still show content. For example, an error is followed by a finish, which clears
                // the flag, and a retry that then finishes shows content.
                isError = false
            }

            override fun onError(
                webView: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                val url = request?.url?.toString()
                // Errors for subresources carry their own URLs, so they never match originUrl and
                // do not replace the page with the error view.
                if (url == originUrl && !isSuccess) {
                    isError = true
                    isSuccess = false
                    callback?.onHideLoading()
                    callback?.onShowError()
                }
            }
        })
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun setCustomBackProcessor(customBackProcessor: CustomBackProcessor) {
        this.customBackProcessor = customBackProcessor
    }

    /**
     * 重写goBack
     */
    override fun goBack() {
        if (customBackProcessor != null) {
            customBackProcessor?.goBack(this)
        } else {
            super.goBack()
        }
    }

    /**
     * 重写返回能力，有自定义处理器时由其决定
     */
    override fun canGoBack(): Boolean {
        // When a processor is set, its answer is used as is; the platform history is consulted
        // only when no processor is set.
        return customBackProcessor?.canGoBack(this) ?: super.canGoBack()
    }

    /**
     *  发送返回的事件，通知h5处理，h5返回非空结果则不关闭页面
     */
    fun setDefaultCustomBackProcessor(onClose: (code: Int) -> Unit) {
        customBackProcessor = object : CustomBackProcessor {
            // Returning false makes callers treat the page as having no history. The back press is
            // instead handed to the page, which decides whether to close.
            override fun canGoBack(webView: PorteOSWebView): Boolean {
                // 不走goBack，走需要h5同步的返回
                sendBackEvent { code ->
                    onClose.invoke(code)
                }
                return false
            }

            override fun goBack(webView: PorteOSWebView) {
                // Behaves like canGoBack above but without a return value; both paths end in
                // sendBackEvent.
                sendBackEvent(onClose)
            }
        }
    }

    private fun sendBackEvent(onClose: (code: Int) -> Unit) {
        // The result callback runs after the script finishes, with the result encoded as JSON. A
        // script that yields undefined or null arrives as the text "null", which counts as not
        // handled, and -20452 is passed to onClose.
        evaluateJavascript("javascript:miHoYoGameJSSDK.publish({type:'accountActionBack'})") { value ->
            if (value.isNullOrEmpty() || value == "null") {
                onClose.invoke(-20452)
            }
        }
    }

    // 取消注册 JS 桥
    fun unRegisterBridges() {
        // Removes these four handler names through JsFactory. It is not called anywhere in this
        // class, so the owner must call it.
        JsFactory.unRegister("closeWeb")
        JsFactory.unRegister("resultCallback")
        JsFactory.unRegister("getHTTPRequestHeaders")
        JsFactory.unRegister("getActionTicketInfo")
    }

    /**
     *  自定义返回的处理
     */
    interface CustomBackProcessor {
        fun canGoBack(webView: PorteOSWebView): Boolean

        fun goBack(webView: PorteOSWebView)
    }

    interface Callback {

        fun onReceivedTitle(title: String)

        fun onShowLoading()

        fun onShowContent()

        fun onShowError()

        fun onHideLoading()
    }
}
