/*
 * Exposes WebView, volume, joypad and in-game link controls to the game by forwarding each
 * interface call to MiHoYoWebview, WebViewVolume, JoyPadConfig, LinkInnerOpenManager or
 * PreloadManager. Every method first checks the shared m__m field with its own fixed index and, if
 * a redirect is reported, passes its arguments to invocationDispatch and skips its body. The
 * nested Dispatcher maps string function names onto the same methods for callers that only pass a
 * name and a text payload. Game lifecycle callbacks drive setup: onGameInitStart initializes
 * LinkInnerOpenManager and onGameEnter starts preloading.
 */
package com.landaRen.sdk

import android.app.Activity
import android.app.Application
import com.torvinor.framework.toIntSafely
import com.torvinor.support.basewebview.WebViewVolume
import com.torvinor.support.basewebview.joypad.JoyPadConfig
import com.landaRen.sdk.inner.LinkInnerOpenManager
import com.landaRen.sdk.inner.WebViewActivityTracker
import com.landaRen.sdk.webview.MiHoYoWebview
import com.landaRen.sdk.webview.module.preload.PreloadManager
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.interf.IGameLifecycle
import com.landaren.combo.interf.IWebViewModuleInternal
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.DefaultInvokeCallback
import org.json.JSONObject

object WebViewModule:IWebViewModuleInternal ,IGameLifecycle{

    // 热修复重定向入口
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Runs once, on first access to the object, so the activity observer is registered even if
     * init(context) is never called.
     */
    init{
        LifecycleManager.registerActivityObserver(ActivityObserver)
    }

    /**
     * 设置媒体总音量
     * @param volume webview 播放音量
     */
    override fun setWebViewVolume(volume: Int) {
        // Indexes 0 to 21 are assigned one per method in this object, so a new method needs an
        // unused index.
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(
                0,
                this,
                volume
            )
            return
        }
        // The volume is passed on unchanged, with no range check here.
        WebViewVolume.setWebViewVolume(volume)
    }

    /**
     * 设置游戏音量
     * @param jsonVolumesStr json字符串
     */
    override fun setGameVolumes(jsonVolumesStr: String) {
        if (m__m?.isRedirect(1) == true) {
            m__m?.invocationDispatch(
                1,
                this,
                jsonVolumesStr
            )
            return
        }
        WebViewVolume.setGameVolumes(jsonVolumesStr)
    }

    override fun load(
        activity: Activity,
        url: String,
        name: String,
        userAgent: String,
        uniWebViewListener: ((event: String) -> Unit)?
    ) {
        if (m__m?.isRedirect(2) == true) {
            m__m?.invocationDispatch(
                2,
                this,
                activity,
                url,
                name,
                userAgent,
                uniWebViewListener
            )
            return
        }
        // The WebView for this name is created first, and its listener is set before load so
        // events raised by the load reach the listener.
        MiHoYoWebview.init(activity, name)
        MiHoYoWebview.setUniWebViewListener(name, uniWebViewListener)
        // An empty user agent leaves the existing one in place instead of overriding it with an
        // empty value.
        if(userAgent.isNotEmpty()){
            MiHoYoWebview.setUserAgentCloud(name,userAgent)
        }
        MiHoYoWebview.load(name,url)
    }

    override fun show(name: String) {
        if (m__m?.isRedirect(3) == true) {
            m__m?.invocationDispatch(
                3,
                this,
                name
            )
            return
        }
        MiHoYoWebview.show(name)
    }

    override fun close(name: String) {
        if (m__m?.isRedirect(4) == true) {
            m__m?.invocationDispatch(
                4,
                this,
                name
            )
            return
        }
        MiHoYoWebview.close(name)
    }

    override fun setJoYPadEnable(joyPadEnable: String?) {
        if (m__m?.isRedirect(5) == true) {
            m__m?.invocationDispatch(
                5,
                this,
                joyPadEnable
            )
            return
        }
        // Null falls back to 0, and the parsed value is clamped to 0..1, so a parsed 5 becomes 1
        // and a parsed -3 becomes 0.
        JoyPadConfig.setJoyPadEnable(if (joyPadEnable != null) joyPadEnable.toIntSafely(0).coerceIn(0,1) else 0)
    }

    override fun setJoYPadType(joyPadType: String?) {
        if (m__m?.isRedirect(6) == true) {
            m__m?.invocationDispatch(
                6,
                this,
                joyPadType
            )
            return
        }
        // The type range is 0..3: a parsed 7 becomes 3, and null gives 0.
        JoyPadConfig.setJoyPadType(if (joyPadType != null) joyPadType.toIntSafely(0).coerceIn(0,3) else 0)
    }

    override fun setJoYPadExchange(joyPadExchange: String?) {
        if (m__m?.isRedirect(7) == true) {
            m__m?.invocationDispatch(
                7,
                this,
                joyPadExchange
            )
            return
        }
        // Uses the same 0..1 clamp and null-to-0 fallback as the enable flag.
        JoyPadConfig.setJoyPadExchange(if (joyPadExchange != null) joyPadExchange.toIntSafely(0).coerceIn(0,1) else 0)
    }

    override fun setJoYPadCloseButtonType(joyPadCloseBtn: String?) {
        if (m__m?.isRedirect(8) == true) {
            m__m?.invocationDispatch(
                8,
                this,
                joyPadCloseBtn
            )
            return
        }
        // Unlike the other joypad setters, the default is 1, so null or the fallback value gives
        // type 1; a parsed 9 is clamped to 3.
        JoyPadConfig.setJoyPadCloseButtonType(if (joyPadCloseBtn != null) joyPadCloseBtn.toIntSafely(1).coerceIn(0,3) else 1)
    }

    override fun canOpenUseInnerWebView(activityId: String?): Boolean {
        if (m__m?.isRedirect(9) == true) {
            return m__m?.invocationDispatch(
                9,
                this,
                activityId
            ) as Boolean
        }
        // A missing id always allows the inner WebView and skips tracking.
        if (activityId.isNullOrEmpty()) {
            return true
        }
        val accessValue = LinkInnerOpenManager.access(activityId)
        // Both lookups run before tracking so the tracker records both results, but only the
        // access result decides the return value.
        val openOneValue = LinkInnerOpenManager.accessOne(activityId)
        WebViewActivityTracker.traceActivityPageBeforeOpen(activityId,accessValue,openOneValue)
        return accessValue
    }

    override fun getRuntimeMem(): String {
        if (m__m?.isRedirect(10) == true) {
            return m__m
                ?.invocationDispatch(10, this, *ArrayHelper.EMPTY) as String
        }
        // Returns the manager's runtime memory text unchanged, for Dispatcher's get_runtime_mem.
        return LinkInnerOpenManager.getRuntimeMem()
    }

    override fun setJoYPadCloseEnable(joyPadCloseEnable: Boolean) {
        if (m__m?.isRedirect(11) == true) {
            m__m?.invocationDispatch(
                11,
                this,
                joyPadCloseEnable
            )
            return
        }
        // Unlike the string setters above, the flag is passed straight through with no parsing or
        // clamping.
        JoyPadConfig.setJoyPadCloseEnable(joyPadCloseEnable)
    }

    override fun init(context: Application) {
        if (m__m?.isRedirect(12) == true) {
            m__m?.invocationDispatch(
                12,
                this,
                context
            )
            return
        }
        // Each call creates and registers a new callback on the prod config.
        ConfigCenter.prodConfig().registerConfigReadyCallback(ConfigReadyCallback())
    }
    /**
     * Maps function names from callers that only pass a name, a text payload and a callback index
     * onto WebViewModule methods.
     */
    object Dispatcher : IComboDispatcher {

        // 热修复重定向入口
        @JvmField
        var m__m: RuntimeDirector? = null

        override fun invoke(functionName: String, params: String?, index: Int) {
            // The Dispatcher has its own m__m field, with indexes 0 and 1 independent of the outer
            // object's.
            if (m__m?.isRedirect(0) == true) {
                m__m?.invocationDispatch(
                    0,
                    this,
                    functionName,
                    params,
                    index
                )
                return
            }

            // A null payload becomes an empty string, so the joypad setters receive "" rather than
            // null and use their fallback values.
            val payload = params ?: ""
            val jsonObject = try {
                JSONObject(payload)
            } catch (e: Exception) {
                JSONObject()
            }

            when (functionName) {
                "set_joypad_enable" -> {
                    // The whole payload string is handed to the setter as its value, so a payload
                    // of "1" enables the joypad.
                    WebViewModule.setJoYPadEnable(payload)
                }
                "set_joypad_type" -> {
                    WebViewModule.setJoYPadType(payload)
                }
                "set_joypad_exchange" -> {
                    WebViewModule.setJoYPadExchange(payload)
                }
                "set_joypad_close_button_type" -> {
                    WebViewModule.setJoYPadCloseButtonType(payload)
                }
                else -> {
                    // A negative index means the caller gave no callback slot, so an unknown name
                    // is dropped silently.
                    if (index >= 0) {
                        // Reports code -10 with the unknown name, and an empty string as the
                        // second constructor argument.
                        DefaultInvokeCallback(index, "").callback(
                            -10,
                            "no such method: $functionName found in combo."
                        )
                    }
                }
            }
        }

        override fun invokeReturn(functionName: String, params: String?): String {
            if (m__m?.isRedirect(1) == true) {
                return m__m?.invocationDispatch(
                    1,
                    this,
                    functionName,
                    params
                ) as String
            }
            val payload = params ?: ""
            val jsonObject = try {
                JSONObject(payload)
            } catch (e: Exception) {
                JSONObject()
            }

            // An unknown name returns JSON text whose ret field is the string "-10", not a number,
            // and whose msg names the Dispatcher class through javaClass.
            val res = when (functionName) {
                "get_runtime_mem" -> {
                    WebViewModule.getRuntimeMem()
                }
                else -> "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${javaClass.name}\"}"
            }
            return res
        }
    }

    override fun setEnvironment(env: Int) {
        if (m__m?.isRedirect(13) == true) {
            m__m?.invocationDispatch(
                13,
                this,
                env
            )
            return
        }
        // The environment value goes straight to LinkInnerOpenManager, which backs the inner-open
        // checks above.
        LinkInnerOpenManager.setEnv(env)
    }

    override fun setLanguage(lang: String) {
        if (m__m?.isRedirect(14) == true) {
            m__m?.invocationDispatch(
                14,
                this,
                lang
            )
            return
        }
    }

    override fun onGameEnter(userId: String, region: String) {
        if (m__m?.isRedirect(15) == true) {
            m__m?.invocationDispatch(
                15,
                this,
                userId,
                region
            )
            return
        }
        // Only signals preloading; userId and region are not forwarded.
        PreloadManager.notifyEnterGame()
    }

    override fun onGameInitStart() {
        if (m__m?.isRedirect(16) == true) {
            m__m?.invocationDispatch(
                16,
                this,
                *ArrayHelper.EMPTY
            )
            return
        }
        // Initializes LinkInnerOpenManager, which canOpenUseInnerWebView and getRuntimeMem query.
        LinkInnerOpenManager.init()
    }

    override fun onGameInitSuccess() {
        if (m__m?.isRedirect(17) == true) {
            m__m?.invocationDispatch(
                17,
                this,
                *ArrayHelper.EMPTY
            )
            return
        }
    }

    override fun onGameExit() {
        if (m__m?.isRedirect(18) == true) {
            m__m?.invocationDispatch(
                18,
                this,
                *ArrayHelper.EMPTY
            )
            return
        }
    }

    override fun onGameReconnection() {
        if (m__m?.isRedirect(19) == true) {
            m__m?.invocationDispatch(
                19,
                this,
                *ArrayHelper.EMPTY
            )
            return
        }
    }

    override fun appendGlobalUserAgent(name: String) {
        if (m__m?.isRedirect(20) == true) {
            m__m?.invocationDispatch(
                20,
                this,
                name
            )
            return
        }
        // Adds the name to the user agent of all WebViews, while appendUserAgent below changes
        // only the WebView registered under the given name.
        MiHoYoWebview.appendGlobalUserAgent(name)
    }

    override fun appendUserAgent(name: String, content: String) {
        if (m__m?.isRedirect(21) == true) {
            m__m?.invocationDispatch(
                21,
                this,
                name,
                content
            )
            return
        }
        // Works on the named WebView that load created through MiHoYoWebview.init.
        MiHoYoWebview.appendUserAgent(name, content)
    }
}
