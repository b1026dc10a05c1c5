/*
 * Drives the module framework through ComboInternal the way a running game does. It checks that
 * environment and language settings are forwarded and that entering the game preloads a page.
 * String-keyed invoke calls report their results through invokeResultListener into the results
 * map, keyed by call index. The tests also post through ComboNetClient by url id, show native and
 * plugin replaceable UI, and exercise the web module's load, show, close, volume, joypad,
 * inner-open and runtime-memory functions. Each test first builds a GameActivity with game(),
 * which installs the listener before the activity is set up. Tests that change shared singletons
 * restore them at the end.
 */
package com.landaren.combo.framework

import android.webkit.WebView
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaRen.sdk.inner.LinkInnerOpenManager
import com.landaRen.sdk.webview.MiHoYoWebview
import com.landaRen.support.http.APIException
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.interf.IWebViewModuleInternal
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.combo.plugin.ui.NativeUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.torvinor.support.basewebview.WebViewVolume
import com.torvinor.support.basewebview.joypad.JoyPadConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.launcher.GameActivity
import testsupport.AppTest
import testsupport.waitFor

/** The module framework as the game drives it: loading, lifecycle, string calls, net client, replaceable UI, web module. */
class ComboInternalTest : AppTest() {
    /**
     * Looked up on every access rather than cached, so each use gets whatever module ComboInternal
     * holds under "web" at that moment; the cast throws if that module is not an
     * IWebViewModuleInternal.
     */
    private val web get() = ComboInternal.module("web") as IWebViewModuleInternal
    /**
     * Filled by the listener set in game(): the last argument of invoke is the index, and the JSON
     * string reported for it is parsed and stored under that key. A test reads results.getValue(n)
     * after invoking with index n, and getValue throws if nothing arrived.
     */
    private val results = mutableMapOf<Int, JSONObject>()

    /**
     * Sets the result listener first, then runs Robolectric's create, start and resume sequence
     * through setup() and returns the live activity.
     */
    private fun game(): GameActivity {
        ComboInternal.invokeResultListener = { index, result -> results[index] = JSONObject(result) }
        return Robolectric.buildActivity(GameActivity::class.java).setup().get()
    }

    /**
     * Finds the one WebView placed directly in the activity's content frame; single() throws if
     * there are none or several, so it is called only after show has added one.
     */
    private fun webViewOf(activity: GameActivity): WebView =
        activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.let { content ->
            (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>().single()
        }

    @Test
    fun theGamesLifecycleAndCallsReachTheModules() {
        val game = game()
        // No attribution is recorded right after the game activity starts.
        assertNull(ComboInternal.attributionInternal())
        ComboInternal.setEnvironment(2)
        ComboInternal.setLanguage("ja-jp")
        // Both settings are read back from the singletons that received them; the next two calls
        // restore environment 0 and language "en".
        assertEquals(2, LinkInnerOpenManager.env)
        assertEquals("ja-jp", PorteOSInfo.languageCode)
        ComboInternal.setEnvironment(0)
        ComboInternal.setLanguage("en")
        val page = "${server.baseUrl}/pages/pay-limit" // preloaded by the config the app ships
        // Closing any copy preloaded at app start means the has() check below can only pass if
        // onGameEnter preloaded the page itself.
        MiHoYoWebview.close("preload:$page")
        ComboInternal.onGameEnter("1", "os_asia")
        assertTrue(MiHoYoWebview.has("preload:$page"))
        MiHoYoWebview.close("preload:$page")
        // An unknown module still answers through the listener, under the given index 3, with ret
        // "-10"; invokeReturn gives the same answer directly as its return value.
        ComboInternal.invoke("no-such-module", "f", "{}", 3)
        assertEquals("-10", results.getValue(3).getString("ret"))
        assertEquals("-10", JSONObject(ComboInternal.invokeReturn("no-such-module", "f", null)).getString("ret"))
    }

    @Test
    fun netClientPostsToAUrlIdAndParsesTheAnswer() {
        val account = server.state.addAccount("t${System.nanoTime()}@example.com", "Secret123")
        val token = server.state.issueToken(account, "game_token")
        val answers = mutableListOf<Any?>()
        // Posts uid and token to the path registered for urlId and records either the parsed
        // entity or a (code, exception) pair. Entries land in completion order, not call order.
        fun post(urlId: String, token: String) = ComboNetClient.defaultInstance().requestWithUrlId(urlId)
            .withRequestConfig { it.post(mapOf("uid" to account.aid.toString(), "token" to token)) }
            .enqueue(object : ComboResponseCallback<PhoneLoginEntity> {
                override fun onSuccess(entity: PhoneLoginEntity?) { answers += entity }
                override fun onFailure(code: Int, e: Throwable) { answers += code to e }
            })
        post("tokenVerify", token)
        waitFor { answers.size == 1 }
        // A valid token parses into a PhoneLoginEntity whose account carries back the posted uid
        // and token.
        assertEquals(account.aid.toString() to token, (answers[0] as PhoneLoginEntity).account.let { it.uid to it.token })
        post("tokenVerify", "wrong")
        // Registers a path for a new url id that the server has nothing at, so that post fails at
        // the HTTP level.
        ComboNetClient.setUrl("testMissing", "/test/no-such-path")
        post("testMissing", token)
        post("testNoSuchId", token)
        waitFor { answers.size == 4 }
        // Failures are keyed by code with their exception class, so the check does not depend on
        // which of the three posts finishes first. The wrong token gives -210 with APIException,
        // the unrouted path gives 404 with HttpException, and an unregistered url id gives -1 with
        // IOException.
        val failures = answers.drop(1).map { it as Pair<*, *> }.associate { it.first to it.second!!::class }
        assertEquals(mapOf(-210 to APIException::class, 404 to HttpException::class, -1 to java.io.IOException::class), failures)
    }

    @Test
    fun replaceableUiShowsTheNativePageOrThePluginUi() {
        val game = game()
        // A NativeUIEvent opens SdkActivity with its page name as the "model" extra; Robolectric
        // records the start instead of launching it.
        ReplaceableUIManager.registerInterfaceEvent(NativeUIEvent("Test.Native", "test.Page"))
        ReplaceableUIManager.getInterfaceEvent("Test.Native").showUI()
        val started = shadowOf(game).nextStartedActivity
        assertEquals("com.dalvivex.sdk.platform.SdkActivity", started.component?.className)
        assertEquals("test.Page", started.getStringExtra("model"))
        // The REACTIVATION event is shown by the game activity itself, which records show, update,
        // close and toasts in game.results in call order.
        val plugin = ReplaceableUIManager.getInterfaceEvent(MDKOSRouter.REACTIVATION)
        // Text set on the element before showing appears as tip=hello in the update entry.
        plugin.elementsManager().getElement("tip").setText("hello")
        plugin.showUI()
        assertEquals(MDKOSRouter.REACTIVATION, game.shownInterface)
        plugin.updateUI(listOf(plugin.elementsManager().getElement("tip")))
        plugin.closeUI()
        ReplaceableUIManager.showToast("saved", "positive")
        assertEquals(
            listOf("ui: show ${MDKOSRouter.REACTIVATION}", "ui: update ${MDKOSRouter.REACTIVATION} [tip=hello]",
                "ui: close ${MDKOSRouter.REACTIVATION}", "toast: saved"),
            game.results
        )
    }

    @Test
    fun webModuleLoadsShowsAndClosesANamedWebView() {
        val game = game()
        val page = "${server.baseUrl}/single-page/test-notice"
        val events = mutableListOf<JSONObject>()
        // The callback gets each event as a JSON string with an "event" field.
        web.load(game, page, "test", "test-agent") { events += JSONObject(it) }
        web.show("test")
        val view = webViewOf(game)
        assertEquals(page, shadowOf(view).lastLoadedUrl)
        // The agent given to load becomes the start of the WebView's user agent string.
        assertTrue(view.settings.userAgentString.startsWith("test-agent"))
        // Simulates a finished page load so the client callbacks fire.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        // A second load under the same name adds nothing to the expected event list, which still
        // holds a single show.
        web.load(game, page, "test", "") { events += JSONObject(it) }
        waitFor { events.any { it.getString("event") == "loadFinish" } }
        web.close("test")
        assertEquals(listOf("show", "loadStart", "loadFinish", "close"), events.map { it.getString("event") })
        // Closing destroys the WebView and removes its name from MiHoYoWebview.
        assertTrue(shadowOf(view).wasDestroyCalled())
        assertFalse(MiHoYoWebview.has("test"))
    }

    @Test
    fun webModuleAppliesVolumeAndJoypadSettingsClamped() {
        val game = game()
        web.load(game, "${server.baseUrl}/single-page/test-volume", "test-volume", "", null)
        web.show("test-volume")
        val view = shadowOf(webViewOf(game))
        try {
            // 150 is clamped to 100.
            web.setWebViewVolume(150)
            // The master value of 50 reaches the page scaled to the 0 to 1 range, as m.volume=0.5.
            web.setGameVolumes("{\"master\":50}")
            assertEquals(100, WebViewVolume.webViewVolume)
            assertTrue(view.lastEvaluatedJavascript.contains("m.volume=0.5;"))
            // Out-of-range and non-numeric values, with index -1 because no answer is read. The
            // expected config shows how each one settles: enable 5 becomes 1, type 7 becomes 3,
            // exchange -2 becomes 0, and close button type "x" becomes 1.
            ComboInternal.invoke("web", "set_joypad_enable", "5", -1)
            ComboInternal.invoke("web", "set_joypad_type", "7", -1)
            ComboInternal.invoke("web", "set_joypad_exchange", "-2", -1)
            ComboInternal.invoke("web", "set_joypad_close_button_type", "x", -1)
            web.setJoYPadCloseEnable(false)
            // The last evaluated script assigns window.joypadConfig; stripping that prefix and the
            // trailing semicolon leaves the config JSON.
            val pad = JSONObject(view.lastEvaluatedJavascript.removePrefix("window.joypadConfig=").removeSuffix(";"))
            assertEquals("""{"enable":1,"type":3,"exchange":0,"closeButtonType":1,"closeEnable":false}""", pad.toString())
        } finally {
            web.close("test-volume")
            web.setWebViewVolume(100)
            web.setGameVolumes("{}")
            web.setJoYPadType("0")
            web.setJoYPadEnable("0")
            web.setJoYPadCloseEnable(true)
        }
    }

    @Test
    fun webModuleAnswersInnerOpenRuntimeMemoryAndUnknownFunctions() {
        game()
        assertTrue(web.canOpenUseInnerWebView("events")) // allowed by the config the app ships
        assertFalse(web.canOpenUseInnerWebView("b1"))
        // A null id is allowed.
        assertTrue(web.canOpenUseInnerWebView(null))
        // web_inner_open_all opens every id inside the inner web view; the last line of the test
        // resets the config with an empty map.
        ConfigCenter.prodConfig().update(mapOf("web_inner_open_all" to true))
        assertTrue(web.canOpenUseInnerWebView("b1"))
        // The memory answer has a positive max and a sys_total field.
        val mem = JSONObject(ComboInternal.invokeReturn("web", "get_runtime_mem", null))
        assertTrue(mem.getLong("max") > 0 && mem.has("sys_total"))
        assertEquals("-10", JSONObject(ComboInternal.invokeReturn("web", "no_such", null)).getString("ret"))
        ComboInternal.invoke("web", "no_such", "{}", 9)
        assertEquals("-10", results.getValue(9).getString("ret"))
        ConfigCenter.prodConfig().update(emptyMap())
    }
}
