/*
 * Drives each passport web page the SDK's web helper opens and checks what the helper reports to
 * its caller. A test opens a page through the helper, then page() finds the dialog's web view,
 * checks its address and headers, and fetches the page from the test server. js() posts a message
 * through the bridge the SDK registered and reads back the event the SDK publishes into the page.
 * api() makes the page's form requests with the headers the bridge hands out. The @Before step
 * must run first so the helper has a current activity to show its dialog over.
 */
package com.torvinor.module.passport.platform.os

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import com.dalvivex.sdk.platform.PassportOSHelper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IEmailRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITwitterSignInWebCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.UserCenterWebViewAction
import com.landaren.platform.account.oversea.sdk.webview.PorteOSWebView
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.PorteOSWebviewThirdPartyType
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.launcher.GameActivity
import testsupport.AppTest
import testsupport.waitFor

/**
 * The passport web pages as the game SDK opens them (the passport module's web helper). The page's JavaScript does not
 * run under Robolectric: each test does what the page's script does — its form calls to the stand-in with the headers
 * it got from the bridge, then MiHoYoSDKInvoke.postMessage with its result.
 */
class PassportOSWebHelperTest : AppTest() {
    /**
     * Built anew before every test; the helper's dialogs show over it, and openWebPage's
     * new-window case starts its activity from it.
     */
    private lateinit var game: GameActivity
    /**
     * Looked up again on every use; the !! throws if the SDK has no web helper yet.
     */
    private val helper get() = PassportOSHelper.getPassportWebHelper()!!
    /**
     * Used synchronously, both to fetch pages and to make the pages' form requests.
     */
    private val http = OkHttpClient()
    private val gson = Gson()

    @Before
    fun startGame() {
        // setup() takes the activity through create, start and resume, so it is a resumed activity
        // when the helper shows a dialog.
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // The account SDK hooks the resumed activity on the first test's Application only (it starts once per JVM).
        PorteOSActivityManager.currentActivity = game
    }

    private fun fresh(tag: String) = "$tag${System.nanoTime()}@example.com"

    /** The page shown now: loaded from the stand-in's page [name] with the SDK's headers. */
    private fun page(name: String): PorteOSWebView {
        // Only the most recently shown dialog is read, so this must be called right after the
        // helper opens a page; once pages stack, it returns the newest one.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Expects the web view to be the first child of the dialog's content view; the cast throws
        // otherwise.
        val web = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as PorteOSWebView
        val url = shadowOf(web).lastLoadedUrl
        // substringBefore('?') drops the query, so only the server address and page name are
        // compared here; tests check the query themselves through loaded.
        assertEquals("${server.baseUrl}/single-page/$name", url.substringBefore('?'))
        val headers = shadowOf(web).lastAdditionalHttpHeaders
        assertEquals(PorteOSInfo.requestCommonHeader, headers)
        assertEquals("napvn", headers["x-rpc-app_id"])
        // The page is fetched with the same headers the web view was given, so the server checks
        // them as it would for the real load; use closes the response.
        val html = http.newCall(Request.Builder().url(url).headers(headers.toHeaders()).build()).execute().use { it.body!!.string() }
        // A page that calls the bridge from its script shows that the server served the real page
        // and not an error body.
        assertTrue(html.contains("MiHoYoSDKInvoke.postMessage"))
        return web
    }

    /**
     * Parses the last loaded address so tests can read the query parameters the SDK put on it.
     */
    private val PorteOSWebView.loaded get() = Uri.parse(shadowOf(this).lastLoadedUrl)

    /** What the page's script does: MiHoYoSDKInvoke.postMessage; gives the data the SDK publishes back to it. */
    private fun PorteOSWebView.js(method: String, params: Any = emptyMap<String, String>()): JsonElement? {
        // The object the SDK registered under that name in the web view; the cast fails if it is
        // not a JsBridge.
        val bridge = shadowOf(this).getJavascriptInterface("MiHoYoSDKInvoke") as JsBridge
        // The message has the shape the page's script sends. Every call uses the fixed id "cb1",
        // so the reply is matched only by checking that id.
        bridge.postMessage(gson.toJson(mapOf("method" to method, "params" to params, "callbackId" to "cb1")))
        // Running the main looper's queued work lets the bridge handle the message and evaluate
        // its reply script before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val published = shadowOf(this).lastEvaluatedJavascript
        // The reply script is expected to end in publish({...}). Text after the first "publish("
        // with its last character dropped leaves the JSON, so
        // "...publish({\"callbackId\":\"cb1\",\"data\":{}})" gives {"callbackId":"cb1","data":{}}.
        val event = JsonParser.parseString(published.substringAfter("publish(").dropLast(1)).asJsonObject
        // Passing the whole script as the message shows it if the id does not match.
        assertEquals(published, "cb1", event["callbackId"].asString)
        // Gson's get returns null when the event has no data, so methods that answer without data
        // give null.
        return event["data"]
    }

    /** A form call of the page to the stand-in, with the headers the page got from getHTTPRequestHeaders. */
    private fun PorteOSWebView.api(path: String, body: Map<String, String?>): JsonObject {
        // The headers are asked from the bridge on every call, so each request carries exactly
        // what the page would send; every value is read as a string.
        val headers = js("getHTTPRequestHeaders")!!.asJsonObject.entrySet().associate { it.key to it.value.asString }
        val request = Request.Builder().url(server.baseUrl + path).headers(headers.toHeaders())
            .post(gson.toJson(body).toRequestBody("application/json".toMediaType())).build()
        val reply = JsonParser.parseString(http.newCall(request).execute().use { it.body!!.string() }).asJsonObject
        // Every form call must succeed with retcode 0; the whole reply is the failure message.
        assertEquals(reply.toString(), 0, reply["retcode"].asInt)
        // A reply with no data, a JSON null or a non-object gives an empty object instead of null.
        return reply["data"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    }

    /**
     * Records what a sign-in ends with; error holds either the exception or the cancel code. Tests
     * poll until one of the fields is set.
     */
    private class SignIn : ISignInCallback {
        var account: Account? = null
        var bindTicket: String? = null
        var error: Any? = null
        override fun onSuccess(account: Account) { this.account = account }
        override fun onFailure(exception: AccountException) { error = exception }
        override fun onCancel(code: Int) { error = code }
        /**
         * Only the ticket is kept, and the bind-email test hands it to showBindEmailWeb.
         */
        override fun onBindEmail(account: Account, bindEmailTicket: String?) { bindTicket = bindEmailTicket }
    }

    @Test
    fun openWebPageShowsTheUrlInAppOrInTheBrowser() {
        val url = "${server.baseUrl}/single-page/user-center.html"
        helper.openWebPage(url)
        // closeWeb with code 0 must dismiss the in-app dialog.
        page("user-center.html").js("closeWeb", mapOf("code" to 0))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // With a new window no dialog is shown; the address goes to an ACTION_VIEW activity
        // started from the game instead.
        helper.openWebPage(url, isOpenNewWindow = true)
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
    }

    @Test
    fun emailRegisterSignsTheNewAccountIn() {
        var registered: Account? = null
        var closed: Int? = null
        helper.showEmailRegisterWeb(object : IEmailRegisterCallback {
            override fun onSuccess(account: Account) { registered = account }
            override fun onClose(code: Int) { closed = code }
        })
        val web = page("email-register.html")
        assertEquals(PorteOSInfo.languageCode, web.loaded.getQueryParameter("lang"))
        val email = fresh("r")
        // send_code has to come first: the code is read from the server's sentCodes, and before
        // the send that entry would be null.
        web.api("/web/api/send_code", mapOf("email" to email))
        val data = web.api("/web/api/email_register", mapOf("email" to email, "code" to server.state.sentCodes[email], "password" to "Passw0rd1"))
        web.js("resultCallback", mapOf("email" to email, "data" to data))
        assertEquals(email, registered?.email)
        assertEquals(registered?.aid, PorteOSNonUI.getCurrentAccount()?.aid)
        assertEquals(0, closed)
    }

    @Test
    fun forgotPasswordReportsTheReset() {
        val email = fresh("f")
        server.state.addAccount(email, "Passw0rd1")
        var reset = false
        helper.showForgotPasswordWeb(email, object : IForgotPasswordCallback {
            override fun onSuccess() { reset = true }
        })
        val web = page("forgot-password.html")
        // The address passed to showForgotPasswordWeb reaches the page as its "account" query
        // parameter.
        assertEquals(email, web.loaded.getQueryParameter("account"))
        web.api("/web/api/send_code", mapOf("email" to email))
        web.api("/web/api/reset_password", mapOf("email" to email, "code" to server.state.sentCodes[email], "password" to "N3wPassword"))
        // The success flag is checked only after the page reports through resultCallback,
        // following the reset request.
        web.js("resultCallback", mapOf("email" to email))
        assertTrue(reset)
    }

    @Test
    fun userCenterPassesActionsOnAndClosesOnBackThePageLeaves() {
        val actions = mutableListOf<UserCenterWebViewAction>()
        helper.showUserCenterWeb { actions += it }
        val web = page("user-center.html")
        web.js("resultCallback", mapOf("action" to "password_changed"))
        web.js("resultCallback", mapOf("action" to "need_third_token", "third_party" to "twitter"))
        val need = actions.last() as UserCenterWebViewAction.NeedGetThirdToken
        assertEquals(PorteOSWebviewThirdPartyType.TWITTER, need.thirdTokenType)
        need.onGetThirdTokenSuccess("tw-token-1")
        // Both the thirdToken key and the token value must be in the last script evaluated in the
        // page.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"thirdToken\""))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"tw-token-1\""))

        // Back goes to the page: the page that handles it stays open; left unhandled, it closes with -20452.
        val dialog = ShadowDialog.getLatestDialog()
        // Back on the dialog makes the SDK evaluate accountActionBack in the page, and the value
        // the script returns decides what happens next.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("accountActionBack"))
        // The script result comes back JSON-encoded, so a returned string is wrapped in quotes;
        // "\"ok\"" counts as handled, while "null" on the next back closes the dialog.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"ok\"")
        assertTrue(dialog.isShowing)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertFalse(dialog.isShowing)
        // Actions are compared with equals, so the list also checks the order: PasswordChanged,
        // the same NeedGetThirdToken object, then Close(-20452) from the unhandled back.
        assertEquals(listOf(UserCenterWebViewAction.PasswordChanged, need, UserCenterWebViewAction.Close(-20452)), actions)
    }

    @Test
    fun pagesOpenOverEachOtherEachAnswerTheirOwnCaller() {
        // The user centre opens the Twitter page over itself: the token goes back to it, and its own Close still ends it.
        val actions = mutableListOf<UserCenterWebViewAction>()
        // The user centre's callback opens the Twitter page itself when asked for a token, so that
        // page stacks over the user centre's dialog.
        helper.showUserCenterWeb { action ->
            actions += action
            (action as? UserCenterWebViewAction.NeedGetThirdToken)?.let { need ->
                helper.showTwitterSignInWeb(object : ITwitterSignInWebCallback {
                    override fun onSuccess(token: String) = need.onGetThirdTokenSuccess(token)
                })
            }
        }
        // The user centre view must be captured before the Twitter page opens, since page() sees
        // only the newest dialog.
        val center = page("user-center.html")
        center.js("resultCallback", mapOf("action" to "need_third_token", "third_party" to "twitter"))
        // The Twitter page's token reaches the user centre page only through
        // need.onGetThirdTokenSuccess in the callback above.
        page("third-party-oauth.html").js("resultCallback", mapOf("token" to "tw-token-2"))
        assertTrue(shadowOf(center).lastEvaluatedJavascript.contains("\"tw-token-2\""))
        // The user centre's own closeWeb still reaches its own caller after the page opened over
        // it has finished.
        center.js("closeWeb", mapOf("code" to 0))
        assertEquals(UserCenterWebViewAction.Close(0), actions.last())

        // A register page under a Twitter page answers its own caller.
        var closed: Int? = null
        helper.showEmailRegisterWeb(object : IEmailRegisterCallback {
            override fun onClose(code: Int) { closed = code }
        })
        val register = page("email-register.html")
        val tokens = mutableListOf<String>()
        helper.showTwitterSignInWeb(object : ITwitterSignInWebCallback {
            override fun onSuccess(token: String) { tokens += token }
        })
        val twitter = page("third-party-oauth.html")
        // Closing the lower register page while the Twitter page sits above it must reach only the
        // register caller's onClose. The Twitter caller must still receive its token afterwards.
        register.js("closeWeb", mapOf("code" to -20452))
        assertEquals(-20452, closed)
        twitter.js("resultCallback", mapOf("token" to "tw-token-3"))
        assertEquals(listOf("tw-token-3"), tokens)
    }

    @Test
    fun aPageThatFailsToLoadEndsWithItsCallersClose() {
        var closed: Int? = null
        helper.showForgotPasswordWeb("x@example.com", object : IForgotPasswordCallback {
            override fun onClose(code: Int) { closed = code }
        })
        val web = page("forgot-password.html")
        // The request carries the page's own address and is marked as the main frame, so the error
        // is reported as the page's own load failing.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(shadowOf(web).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The error is sent straight to the client the SDK set on the web view, since no page
        // actually loads here.
        web.webViewClient.onReceivedError(web, request, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "connection refused"
        })
        assertEquals(-20001, closed)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun bindEmailGivesTheAccountWithItsNewEmail() {
        val email = fresh("b")
        server.state.addAccount(email, "Passw0rd1").flags += "bind_email"
        val signIn = SignIn()
        PorteOSNonUI.signIn(email, "Passw0rd1", signIn)
        waitFor { signIn.bindTicket != null || signIn.error != null }
        assertNull(signIn.error)

        var bound: Account? = null
        // The ticket from sign-in opens the bind page. onFailure writes into signIn.error, so the
        // later wait also ends if binding fails.
        helper.showBindEmailWeb(signIn.bindTicket!!, true, object : IBindEmailCallback {
            override fun onSuccess(account: Account) { bound = account }
            override fun onFailure(exception: AccountException) { signIn.error = exception }
        })
        val web = page("bind-email.html")
        // The page gets the action_ticket it sends to bind_email through getActionTicketInfo, not
        // from its address.
        val ticket = web.js("getActionTicketInfo")!!.asJsonObject["action_ticket"].asString
        val newEmail = fresh("n")
        web.api("/web/api/send_code", mapOf("email" to newEmail))
        web.api("/web/api/bind_email", mapOf("action_ticket" to ticket, "email" to newEmail, "code" to server.state.sentCodes[newEmail]))
        web.js("resultCallback", mapOf("email" to newEmail))
        // The bound account arrives later, so the test polls until it or an error is set.
        waitFor { bound != null || signIn.error != null }
        assertEquals(newEmail, bound?.email)
    }

    @Test
    fun twitterSignInGivesTheToken() {
        val tokens = mutableListOf<String>()
        helper.showTwitterSignInWeb(object : ITwitterSignInWebCallback {
            override fun onSuccess(token: String) { tokens += token }
        })
        val web = page("third-party-oauth.html")
        assertEquals("napvn-twitter-client", web.loaded.getQueryParameter("client_id"))
        val data = web.api("/web/api/oauth_authorize", mapOf("route" to "twitter", "client_id" to "napvn-twitter-client", "user" to "tw${System.nanoTime()}"))
        web.js("resultCallback", mapOf("message_id" to web.loaded.getQueryParameter("message_id"), "token" to data["token"].asString))
        assertEquals(listOf(data["token"].asString), tokens)
    }

    @Test
    fun vnRealnameReportsTheVerification() {
        val account = server.state.addAccount(fresh("v"), "Passw0rd1")
        // A vn_realname ticket is minted on the server for the new account and handed to the
        // helper.
        val ticket = server.state.newTicket("vn_realname", account.aid)
        var verified = false
        helper.showVNRealnameWeb(ticket, object : IVNRealnameCallback {
            override fun onSuccess() { verified = true }
        })
        val web = page("vn-realname.html")
        val info = web.js("getActionTicketInfo")!!.asJsonObject
        // The page reads its ticket through getActionTicketInfo and sends it with the form.
        web.api("/web/api/vn_realname", mapOf("action_ticket" to info["action_ticket"].asString, "name" to "Nguyen Van A", "id_number" to "123456789"))
        // resultCallback with no parameters is enough for the caller's onSuccess.
        web.js("resultCallback")
        assertTrue(verified)
    }

    @Test
    fun riskVerifyPageLetsTheSignInRetrySucceed() {
        val email = fresh("k")
        server.state.addAccount(email, "Passw0rd1").flags += "risk_verify"
        val signIn = SignIn()
        PorteOSNonUI.signIn(email, "Passw0rd1", signIn)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true || signIn.error != null }
        assertNull(signIn.error)
        val web = page("risk-verify.html")
        val ticket = web.js("getActionTicketInfo")!!.asJsonObject["action_ticket"].asString
        // The ticket given by the bridge must equal the one in the page's address.
        assertEquals(ticket, web.loaded.getQueryParameter("action_ticket"))
        web.api("/web/api/send_code", mapOf("action_ticket" to ticket))
        // The code is sent with only the ticket, but the server records it under the account's
        // email.
        web.api("/web/api/risk_verify", mapOf("action_ticket" to ticket, "code" to server.state.sentCodes[email]))
        web.js("resultCallback")
        waitFor { signIn.account != null || signIn.error != null }
        assertEquals(email, signIn.account?.email)
    }
}
