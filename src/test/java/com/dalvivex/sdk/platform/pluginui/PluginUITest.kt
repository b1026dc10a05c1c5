/*
 * GamePluginUI plays the game's side: it registers for the login, grant, reactivation and
 * bind-email interfaces. It records each show, close, update and toast in `seen` and each login
 * outcome in `loginOutcomes`, and it sends actions back through ReplaceableUIManager. PluginUITest
 * drives the device-grant, reactivation and tracker flows through it and asserts on those recorded
 * lines and on `server.calls`. A test calls `takeOver` first, then `login` or `startLogin`, and
 * then answers the interfaces it sees being shown.
 */
package com.dalvivex.sdk.platform.pluginui

import android.app.Activity
import com.dalvivex.sdk.platform.callback.LoginCallback
import com.dalvivex.sdk.platform.common.utils.OSTools.getString as s
import com.dalvivex.sdk.platform.config.*
import com.dalvivex.sdk.platform.module.login.LoginCallbackParams
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.router.MDKOSRouter.GRANT_EMAIL
import com.dalvivex.sdk.platform.router.MDKOSRouter.GRANT_PHONE
import com.dalvivex.sdk.platform.router.MDKOSRouter.REACTIVATION
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.*
import com.landaren.combo.tracer.ComboTracker
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Robolectric
import standin.captcha.StandInCaptcha
import standin.server.StandInAccount
import standin.server.StandInServer
import testsupport.AppTest
import testsupport.passport
import testsupport.waitFor
import java.util.Collections

const val ACCOUNT_LOGIN = "Login.OverseaAccountLogin"
const val BIND_EMAIL = "Login.BindEmail"

/** The game's side: its plugin UI takes the login interfaces and records what the SDK shows, updates and toasts. */
class GamePluginUI : IPluginUI {
    /**
     * Synchronized because the SDK may call `onShow`, `onToast` and the rest off the test thread.
     */
    val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val loginOutcomes: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun onShow(interfaceId: String, elements: List<ComboElement>) { seen += "show $interfaceId" }
    override fun onClose(interfaceId: String) { seen += "close $interfaceId" }
    /**
     * An update is recorded as comma-separated "id=text" pairs, for example "update
     * Login.BindEmail.X=…".
     */
    override fun onUpdate(interfaceId: String, elements: List<ComboElement>) { seen += "update " + elements.joinToString { "${it.id}=${it.getText()}" } }
    override fun onToast(msg: String, type: String) { seen += "toast $msg" }

    /** A game page and this plugin UI; passport off: the passport module's hot-fix hook answers isEnabled() (index 6) false. */
    fun takeOver(passport: Boolean) {
        passport(on = passport)
        Robolectric.buildActivity(Activity::class.java).setup()
        ReplaceableUIManager.registerPluginUI(listOf(ACCOUNT_LOGIN, GRANT_EMAIL, GRANT_PHONE, REACTIVATION, BIND_EMAIL), this)
    }

    /** The game's login of a new account (armed with [flags]) entered on the account login interface. */
    fun login(server: StandInServer, vararg flags: String, mobile: String? = null): StandInAccount {
        // Giving a mobile number leaves the email empty, so the account is phone-only and is later
        // asked to bind an email.
        val email = if (mobile == null) "t${System.nanoTime()}@example.com" else ""
        val account = server.state.addAccount(email, "Passw0rd1", "u${System.nanoTime()}")
        account.flags += flags
        mobile?.let { account.extra["mobile"] = it }
        startLogin()
        // Signs in by the account's name and the same password it was created with.
        act(ACCOUNT_LOGIN, "Login", JSONObject().put("username", account.name).put("password", "Passw0rd1"))
        return account
    }

    /** The game's login call; the outcome goes to [loginOutcomes]. */
    fun startLogin() = LoginManager.getInstance().login(object : LoginCallback {
        // Each outcome is kept as one line: "success <uid>", "failed <msg>" or "cancel".
        override fun onSuccess(params: LoginCallbackParams) { loginOutcomes += "success ${params.uid}" }
        override fun onFailed(msg: String) { loginOutcomes += "failed $msg" }
        override fun onCancel() { loginOutcomes += "cancel" }
    })

    /**
     * An action defaults to an empty JSON body and no callback.
     */
    fun act(id: String, action: String, json: JSONObject = JSONObject(), cb: INormalCallback? = null) =
        ReplaceableUIManager.dispatchAction(id, action, json, cb)

}

class PluginUITest : AppTest() {
    private val ui = GamePluginUI()
    /**
     * Collects the answers sent to `cb`, "ok" or "failed <code>", for the captcha requests.
     */
    private val answers = Collections.synchronizedList(mutableListOf<String>())
    private val cb = object : INormalCallback {
        override fun onSuccess(result: String) { answers += "ok" }
        override fun onFailed(code: Int, e: Exception) { answers += "failed $code" }
    }

    @Before
    fun setUp() = ui.takeOver(passport = false)

    @After
    fun tearDown() {
        // Restores the default captcha behaviour, which one reactivation test switches to CANCEL.
        StandInCaptcha.userAction = StandInCaptcha.UserAction.PASS
    }

    private fun toast(key: String) = "toast ${s(key)}"

    @Test
    fun emailDeviceGrantChecksTheCodeThenLogsIn() {
        val account = ui.login(server, "device_grant")
        waitFor { "show $GRANT_EMAIL" in ui.seen }
        // Confirming before any code was requested only toasts `no_captcha`.
        ui.act(GRANT_EMAIL, "Confirm", JSONObject().put("captcha", "123456"))
        ui.act(GRANT_EMAIL, "GetCaptcha", JSONObject().put("email", account.email), cb)
        waitFor { answers.isNotEmpty() }
        val requests = server.calls.size
        // An empty code and a 5-digit code are refused locally with toasts; the unchanged
        // `server.calls` count proves no request went out.
        ui.act(GRANT_EMAIL, "Confirm", JSONObject().put("captcha", ""))
        ui.act(GRANT_EMAIL, "Confirm", JSONObject().put("captcha", "12345"))
        assertEquals(requests, server.calls.size)
        ui.act(GRANT_EMAIL, "Confirm", JSONObject().put("captcha", server.state.sentCodes[account.email]))
        waitFor { ui.loginOutcomes.isNotEmpty() }
        assertEquals(listOf("ok"), answers)
        assertEquals(listOf("success ${account.aid}"), ui.loginOutcomes)
        assertEquals(
            listOf(toast("no_captcha"), toast("captcha_success"), "update $GRANT_EMAIL.GetCaptchaButton=${s("input_re_get_code")}",
                toast("captcha_mail_empty"), toast("invaild_mail_captcha"), "close $GRANT_EMAIL"),
            ui.seen.dropWhile { it != "show $GRANT_EMAIL" }.drop(1).distinct()
        )
    }

    @Test
    fun phoneDeviceGrantAsksTheCaptchaFirst() {
        // "+1555" followed by up to seven digits taken from nanoTime, so each run gets a fresh
        // number.
        val mobile = "+1555${System.nanoTime() % 10_000_000}"
        // `grant_captcha` makes the code request pass the `/combo/risky/check` call first.
        ui.login(server, "device_grant", "grant_captcha", mobile = mobile)
        waitFor { "show $GRANT_PHONE" in ui.seen }
        ui.act(GRANT_PHONE, "GetCaptcha", JSONObject().put("mobile", mobile), cb)
        waitFor { answers.isNotEmpty() }
        assertTrue(server.calls.any { it.path == "/combo/risky/check" })
        // A 7-digit code is refused with `invaild_captcha`.
        ui.act(GRANT_PHONE, "Confirm", JSONObject().put("captcha", "1234567"))
        ui.act(GRANT_PHONE, "Confirm", JSONObject().put("captcha", server.state.sentCodes[mobile]))
        waitFor { "show $BIND_EMAIL" in ui.seen }
        ui.act(BIND_EMAIL, "Close") // a phone-only account is asked to bind an email
        waitFor { ui.loginOutcomes.isNotEmpty() }
        assertTrue(ui.loginOutcomes[0].startsWith("success"))
        assertTrue(ui.seen.containsAll(listOf("update $GRANT_PHONE.GetCaptchaButton=${s("input_re_get_code")}", toast("invaild_captcha"))))
    }

    @Test
    fun backFromTheDeviceGrantReturnsToTheAccountLogin() {
        ui.login(server, "device_grant")
        waitFor { "show $GRANT_EMAIL" in ui.seen }
        // Requests a code with an empty body; only the callback's answer matters here.
        ui.act(GRANT_EMAIL, "GetCaptcha", JSONObject(), cb)
        waitFor { answers.isNotEmpty() }
        ui.act(GRANT_EMAIL, "Back")
        // Back closes the grant page and shows the account login again.
        assertEquals(listOf("close $GRANT_EMAIL", "show $ACCOUNT_LOGIN"), ui.seen.takeLast(2))
        ui.login(server, "device_grant") // the next grant asks for its own code first
        waitFor { ui.seen.count { it == "show $GRANT_EMAIL" } == 2 }
        // The earlier grant's code request does not carry over, so this Confirm only toasts
        // `no_captcha` and no login ends.
        ui.act(GRANT_EMAIL, "Confirm", JSONObject().put("captcha", "123456"))
        assertEquals(toast("no_captcha"), ui.seen.last())
        assertTrue(ui.loginOutcomes.isEmpty())
    }

    @Test
    fun reactivationWithThePassportOffLogsTheAccountIn() {
        val account = ui.login(server, "deactivated")
        waitFor { "show $REACTIVATION" in ui.seen }
        ui.act(REACTIVATION, "Reactivate")
        waitFor { ui.loginOutcomes.isNotEmpty() }
        assertEquals(listOf("success ${account.aid}"), ui.loginOutcomes)
        assertTrue("close $REACTIVATION" in ui.seen)
    }

    @Test
    fun reactivationWithThePassportOnLogsInOrReturnsFromThePage() {
        // Registers again with the passport on, so reactivation goes through the passport's API.
        ui.takeOver(passport = true)
        SdkConfig.getInstance().clearCurrentAccountEntity(true)
        ui.login(server, "deactivated")
        waitFor { "show $REACTIVATION" in ui.seen }
        ui.act(REACTIVATION, "Reactivate")
        waitFor { ui.loginOutcomes.isNotEmpty() }
        assertTrue(ui.loginOutcomes[0], ui.loginOutcomes[0].startsWith("success"))
        // Confirms the passport path was taken, not the plugin UI's own reactivation.
        assertTrue(server.calls.any { it.path == "/account/api/reactivate_account" })

        SdkConfig.getInstance().clearCurrentAccountEntity(true)
        ui.seen.clear()
        val account = ui.login(server, "deactivated")
        waitFor { "show $REACTIVATION" in ui.seen }
        // With captcha-guarded reactivation and the captcha canceled, the page closes and the
        // account login is shown again without a second outcome.
        account.flags += "risk_verify_captcha"
        StandInCaptcha.userAction = StandInCaptcha.UserAction.CANCEL
        ui.act(REACTIVATION, "Reactivate")
        waitFor { "close $REACTIVATION" in ui.seen }
        assertEquals("show $ACCOUNT_LOGIN", ui.seen.last())
        assertEquals(1, ui.loginOutcomes.size)
    }

    @Test
    fun trackerEventsCarryTheAccountTypeAndUidOnlyWhenSignedIn() {
        SdkConfig.getInstance().clearCurrentAccountEntity(true)
        // Recorded while signed out, so `account_type` and `uid` come out empty.
        MDKOSTracker.trackLogin(1, 1)
        val signedOut = JSONObject(ComboTracker.records().last())
        ui.login(server)
        waitFor { ui.loginOutcomes.isNotEmpty() }
        MDKOSTracker.trackLogin(1, 1)
        val types = listOf(signedOut, JSONObject(ComboTracker.records().last()))
        // After a password login the event carries type "2" and the current uid, and both events
        // keep `event_id` 102.
        assertEquals(listOf("", "2"), types.map { it.getString("account_type") })
        assertEquals(listOf("", SdkConfig.getInstance().currentAccountEntity.uid), types.map { it.getString("uid") })
        assertEquals(listOf(102, 102), types.map { it.getInt("event_id") })
    }
}
