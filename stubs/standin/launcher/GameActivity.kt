// Stand-in for the game's activity (an engine's, which is not rebuilt): it does the game's part and no more.
// It calls the SDK as a game does and logs each result; its plugin UI takes the interfaces the SDK shows on
// the game (device grant, reactivation), and the values entered there go to the SDK's handlers.
package standin.launcher

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.dalvivex.sdk.platform.callback.LoginCallback
import com.dalvivex.sdk.platform.callback.LogoutCallback
import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.module.login.LoginCallbackParams
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.logout.LogoutManager
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.ExtendGooglePayClient
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.interf.IWebViewModuleInternal
import com.landaren.combo.plugin.ui.ComboElement
import com.landaren.combo.plugin.ui.IPluginUI
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import org.json.JSONObject

class GameActivity : Activity() {
    /** What came back from the SDK, in order. */
    val results: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** The interface the plugin UI shows now, if any. */
    var shownInterface: String? = null
        private set

    private fun report(line: String) {
        results += line
        Log.i("GameActivity", line)
    }

    private val pluginUI = object : IPluginUI {
        override fun onShow(interfaceId: String, elements: List<ComboElement>) {
            shownInterface = interfaceId
            report("ui: show $interfaceId")
        }

        override fun onClose(interfaceId: String) {
            if (shownInterface == interfaceId) shownInterface = null
            report("ui: close $interfaceId")
        }

        override fun onUpdate(interfaceId: String, elements: List<ComboElement>) =
            report("ui: update $interfaceId ${elements.map { "${it.id}=${it.getText()}" }}")

        override fun onToast(msg: String, type: String) = report("toast: $msg")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReplaceableUIManager.registerPluginUI(
            listOf(MDKOSRouter.GRANT_EMAIL, MDKOSRouter.GRANT_PHONE, MDKOSRouter.REACTIVATION),
            pluginUI
        )
        ComboInternal.onGameInitSuccess()
    }

    fun login() = LoginManager.getInstance().login(object : LoginCallback {
        override fun onSuccess(params: LoginCallbackParams) {
            report("login: success uid=${params.uid} guest=${params.isGuest} country=${params.country}")
            ComboInternal.onGameEnter(params.uid, "os_asia")
        }

        override fun onFailed(msg: String) = report("login: failed $msg")

        override fun onCancel() = report("login: canceled")
    })

    fun checkUserState() = report("checkUserState: ${LoginManager.getInstance().checkUserState()}")

    fun pay(productId: String) = ExtendGooglePayClient().apply {
        this.productId = productId
        productName = productId
        amount = 100
        currency = "USD"
        setCallback(object : PayCallback {
            override fun onSuccess(platformOrderId: String?) = report("pay: success order=$platformOrderId")

            override fun onCancel(cancelDesc: String?) = report("pay: canceled $cancelDesc")

            override fun onFailed(code: Int, errMsg: String?, failedDesc: String?) =
                report("pay: failed $code $errMsg ($failedDesc)")
        })
    }.pay()

    fun switchRole() = LogoutManager.getInstance().switchRole(logoutCallback("switchRole"))

    fun logout() {
        ComboInternal.onGameExit()
        LogoutManager.getInstance().logout(logoutCallback("logout"))
    }

    /** A web view of the web module, named "notice", on [url]. */
    fun openWeb(url: String) {
        val web = ComboInternal.module("web") as IWebViewModuleInternal
        web.load(this, url, "notice", "") { event -> report("web: $event") }
        web.show("notice")
    }

    /** A user action on the interface the plugin UI shows (for example "Confirm" with {"captcha": code}). */
    fun act(action: String, values: JSONObject = JSONObject()) {
        ReplaceableUIManager.dispatchAction(shownInterface ?: return, action, values, object : INormalCallback {
            override fun onSuccess(result: String) = report("$action: done")

            override fun onFailed(code: Int, e: Exception) = report("$action: failed $code ${e.message}")
        })
    }

    private fun logoutCallback(name: String) = object : LogoutCallback {
        override fun onSuccess() = report("$name: success")

        override fun onFailed(msg: String) = report("$name: failed $msg")
    }
}
