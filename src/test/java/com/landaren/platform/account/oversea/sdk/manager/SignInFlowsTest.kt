/*
 * Drives the SDK's sign-in calls (password, third-party, auth ticket, reactivation and the
 * deprecated callback forms) against the test server, where flags on a server account choose which
 * challenge its sign-in meets. Every callback appends a name to ev, and await runs one action and
 * returns the newest entry once ev has grown, so each step is asserted by the event it produced.
 * Callbacks that hand out a ticket or a retry keep them in ticket and next; the test answers the
 * challenge through the server's form routes with post and resumes with next. page acts as the web
 * page's script by posting its message to the dialog's JS bridge.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import android.view.ViewGroup
import com.google.gson.Gson
import com.landaren.platform.account.oversea.sdk.*
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.manager.callback.*
import com.landaren.platform.account.oversea.sdk.webview.PorteOSWebView
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.captcha.StandInCaptcha
import standin.thirdparty.StandInThirdPartySignIn
import testsupport.AppTest
import testsupport.waitFor

private const val PW = "Passw0rd!"

class SignInFlowsTest : AppTest() {
    /**
     * Event log shared by all callbacks; await compares its size, so it only grows, apart from the
     * clear done before a wait in the deprecated test.
     */
    private val ev = mutableListOf<String>()
    /**
     * Retry handed over by the last risk or real-name callback; invoking it repeats the sign-in
     * once the challenge is answered.
     */
    private var next: () -> Unit = {}
    private var ticket = ""
    private var account: Account? = null
    private lateinit var act: Activity
    private val st get() = server.state

    @Before
    fun setUp() {
        // A previous test may have left the captcha set to cancel or fail.
        StandInCaptcha.userAction = StandInCaptcha.UserAction.PASS
        // Clears the current account and the stored history, so nothing signed in by an earlier
        // test carries over.
        PorteOSNonUI.signOut(SignOutStrategy.MEMORY_AND_LOCAL)
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        // PorteOSNonUI's lifecycle hook sits on the first test's Application only (init runs once per JVM).
        PorteOSActivityManager.currentActivity = act
    }

    @After
    fun passCaptchas() {
        StandInCaptcha.userAction = StandInCaptcha.UserAction.PASS
    }

    private fun await(action: () -> Unit): String {
        // The size is taken before action runs, so an event raised synchronously inside it still
        // ends the wait; if several arrive, the newest is returned.
        val n = ev.size
        action()
        waitFor { ev.size > n }
        return ev.last()
    }

    /**
     * Adds a server account with a unique email and PW and sets the given flags; empty strings are
     * dropped, so user("") has no flag.
     */
    private fun user(vararg flags: String) =
        st.addAccount("t${System.nanoTime()}@example.com", PW).also { it.flags += flags.filter(String::isNotEmpty) }

    /** A stand-in page's form post, as the user submitting it. */
    private fun post(path: String, body: Map<String, Any?>) {
        // Sends body as JSON with a blocking OkHttp call, as a form on the page would.
        val request = Request.Builder().url(server.baseUrl + path)
            .post(Gson().toJson(body).toRequestBody("application/json".toMediaType())).build()
        val reply = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        // The server's reply must carry retcode 0; the whole reply is the assertion message when
        // it doesn't.
        assertTrue(reply, reply.contains("\"retcode\":0"))
    }

    /** The page shown in the web dialog hands [method] to the SDK through its JS bridge (its script doesn't run here). */
    private fun page(name: String, method: String, params: String = "{}") {
        // The dialog's content view must hold the SDK's web view as its first child, and the URL
        // it last loaded must name the expected page.
        val web = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as PorteOSWebView
        assertTrue(shadowOf(web).lastLoadedUrl.contains(name))
        (shadowOf(web).getJavascriptInterface("MiHoYoSDKInvoke") as JsBridge)
            .postMessage("""{"method":"$method","params":$params}""")
    }

    /** The user fills in the risk-verify or real-name page of ticket [t] (the page's form route). */
    private fun answer(kind: String, t: String, email: String) = if (kind == "risk_verify") {
        // Risk verify: asks the server to mail a code for ticket t, then submits the code it
        // recorded for email; any other kind submits the real-name form.
        post("/web/api/send_code", mapOf("action_ticket" to t))
        post("/web/api/risk_verify", mapOf("action_ticket" to t, "code" to st.sentCodes[email]))
    } else post("/web/api/vn_realname", mapOf("action_ticket" to t, "name" to "Nguyen An", "id_number" to "123456789"))

    /**
     * A callback that ignores its arguments and logs only name.
     */
    private fun e(name: String): (Any?) -> Unit = { ev += name }
    private val fail: (AccountException) -> Unit = { ev += "failure ${it.code}" }

    /**
     * Password sign-in with one callback per outcome in the SDK's parameter order: risk and
     * real-name keep the ticket and the retry, reactivate and bind_email keep the ticket, the rest
     * only log.
     */
    private fun login(name: String, password: String = PW) = await {
        PorteOSNonUI.appLoginByPassword(name, password, LoginType.PASSWORD.EMAIL, null, null, null,
            { account = it; ev += "success" }, fail, { t, _, ok, _ -> ticket = t; next = ok; ev += "risk" },
            e("protective_ban"), { t, ok, _ -> ticket = t; next = ok; ev += "realname" }, { ticket = it; ev += "reactivate" },
            { _, t -> ticket = t; ev += "bind_email" }, e("set_password"), e("wrong_password"), e("account_ban"))
    }

    /**
     * Third-party sign-in: success logs whether the account is new, and the bind callback keeps
     * its ticket for the linking steps.
     */
    private fun thirdParty(token: String) = await {
        PorteOSNonUI.appLoginByThirdParty(token, 1L, LoginType.THIRDPARTY.GOOGLE, null, null,
            { a, isNew -> account = a; ev += "success $isNew" }, fail, { _, _, _, _ -> ev += "risk" }, e("protective_ban"),
            { _, _, _ -> ev += "realname" }, e("reactivate"), { _, _, _ -> ev += "bind_email" },
            { ticket = it; ev += "bind_third_party" }, e("account_ban"))
    }

    /**
     * Listener for risk verification; failure and close log their codes.
     */
    private val verifyCb = object : IRiskVerifyCallback {
        override fun onSuccess() { ev += "verified" }
        override fun onFailure(exception: AccountException) { ev += "verify_failure ${exception.code}" }
        override fun onClose(code: Int) { ev += "verify_close $code" }
    }
    /**
     * One object serves all four deprecated interfaces; both bind-email callbacks log the same
     * name, and only the one-argument success stores the account.
     */
    private val signInCb = object : ISignInCallback, IThirdPartySignInCallback, IReactivateCallback, IThirdPartyRegisterCallback {
        override fun onSuccess(account: Account) { this@SignInFlowsTest.account = account; ev += "success" }
        override fun onSuccess(account: Account, isNewRegister: Boolean) { ev += "success $isNewRegister" }
        override fun onFailure(exception: AccountException) { ev += "failure ${exception.code}" }
        override fun onCancel(code: Int) { ev += "cancel $code" }
        override fun onBindEmail(account: Account, bindEmailTicket: String?) { ev += "bind_email" }
        override fun onNeedBindEmail(account: Account, bindEmailTicket: String, isNewRegister: Boolean) { ev += "bind_email" }
    }

    @Test
    fun passwordSignInStoresTheAccountOrSaysWrongPassword() {
        val a = user()
        // A wrong password and an unknown name both reach the same wrong_password callback.
        assertEquals("wrong_password", login(a.email, "wrong-password"))
        assertEquals("wrong_password", login("nobody${System.nanoTime()}@example.com"))
        assertEquals("success", login(a.email))
        // The SDK's account carries the aid as a string and the server's stoken as its sToken.
        assertEquals("${a.aid}", account?.aid)
        assertEquals(a.tokens["stoken"], account?.sToken?.tokenStr)
        assertEquals(account, PorteOSNonUI.getCurrentAccount())
        assertEquals("${a.aid}", PorteOSNonUI.getSignInHistory().data.first().account.aid)
        assertEquals(a.email, PorteOSNonUI.getLastSignedInAccountName())
    }

    @Test
    fun passwordSignInReachesEachChallengeAndTheAnsweredRetrySucceeds() {
        // Counts the password-login requests the server has seen, so each case can check how many
        // attempts the SDK made.
        val logins = { server.calls.count { it.path == "/account/api/login_by_password" } }
        // The SDK plays these captchas over the current activity; they pass, so one challenged
        // request and one retry make two.
        for (flag in listOf("captcha", "risk_verify_captcha")) { // played in the SDK over the activity
            val a = user(flag)
            val before = logins()
            assertEquals(flag, "success", login(a.email))
            assertEquals(flag, before + 2, logins())
        }
        // After the passed captcha the SDK hands the challenge to the test; the answered retry
        // makes the third request.
        for ((flag, event) in listOf("risk_verify" to "risk", "vn_realname" to "realname")) { // after a captcha: each answered once
            val a = user("captcha", flag)
            val before = logins()
            assertEquals(flag, event, login(a.email))
            answer(flag, ticket, a.email)
            assertEquals(flag, "success", await(next))
            assertEquals(flag, before + 3, logins())
        }
        // startWebVerify shows the page in riskWebviewContainer; once the form is answered the
        // page reports its result, verifyCb logs verified, and next retries.
        user("risk_verify").let { a -> // type 2: the page in the host's container, as the host would open it
            assertEquals("risk", login(a.email))
            PorteOSNonUI.startWebVerify(act, ticket, RiskVerifyActionType.TYPE_PWD_ACCOUNT, PorteOSInfo.riskWebviewContainer!!, verifyCb)
            answer("risk_verify", ticket, a.email)
            await { page("risk-verify.html", "resultCallback") }
            assertTrue(ev.contains("verified"))
            assertEquals("success", await(next))
        }
        user("vn_realname").let { a ->
            assertEquals("realname", login(a.email))
            // The real-name container shows its page in the same way, and its onSuccess logs
            // realname_done once the page reports.
            PorteOSInfo.vnRealnameWebViewContainer!!.showVNRealnameWeb(ticket, object : IVNRealnameCallback {
                override fun onSuccess() { ev += "realname_done" }
            })
            answer("vn_realname", ticket, a.email)
            assertEquals("realname_done", await { page("vn-realname.html", "resultCallback") })
            assertEquals("success", await(next))
        }
        // Each ban outcome lasts only while its flag is set on the server account.
        for ((flag, outcome) in listOf("protective_ban" to "protective_ban", "ban" to "account_ban")) {
            val a = user(flag)
            assertEquals(outcome, login(a.email))
            a.flags -= flag // lifted on the server (password reset, ban over)
            assertEquals("success", login(a.email))
        }
        user("deactivated").let { a ->
            assertEquals("reactivate", login(a.email))
            // reactiveAccount with the kept ticket signs the account in, and afterwards plain
            // password sign-in works again.
            assertEquals("reactivated", await {
                PorteOSNonUI.reactiveAccount(ticket, LoginType.PASSWORD.EMAIL, null, null, null, null, e("reactivated"),
                    fail, { _, _, _, _ -> ev += "risk" }, e("protective_ban"), { _, _, _ -> ev += "realname" })
            })
            assertEquals("${a.aid}", PorteOSNonUI.getCurrentAccount()?.aid)
            assertEquals("success", login(a.email))
            a.flags += "risk_verify" // a third-party account keeps its token and sign-in time over the verified retry
            assertEquals("risk", await {
                // A fresh reactivate ticket, as the first one was used; the risk flag sends this
                // one through verification first.
                PorteOSNonUI.reactiveAccount(st.newTicket("reactivate", a.aid), LoginType.THIRDPARTY.GOOGLE, "g-token", 7L, null, null,
                    { account = it; ev += "reactivated" }, fail, { t, _, ok, _ -> ticket = t; next = ok; ev += "risk" },
                    e("protective_ban"), { _, _, _ -> ev += "realname" })
            })
            answer("risk_verify", ticket, a.email)
            assertEquals("reactivated", await(next))
            assertEquals("g-token" to 7L, account?.thirdPartyToken to account?.thirdPartySignInTime)
        }
        user("bind_email").let { a ->
            assertEquals("bind_email", login(a.email))
            assertEquals("${a.aid}", PorteOSNonUI.getCurrentAccount()?.aid) // signed in before the email is bound
            val email = "b${System.nanoTime()}@example.com"
            // A code is sent to the new address and then bound to the account with the bind_email
            // ticket; the new address can then sign in.
            post("/web/api/send_code", mapOf("email" to email))
            post("/web/api/bind_email", mapOf("action_ticket" to ticket, "email" to email, "code" to st.sentCodes[email]))
            assertEquals("success", login(email))
        }
        st.addAccount("t${System.nanoTime()}@example.com", "").let { a -> // no password yet
            assertEquals("set_password", login(a.email))
            // The missing password is set through the reset route with a sent code, after which
            // the same sign-in succeeds.
            post("/web/api/send_code", mapOf("email" to a.email))
            post("/web/api/reset_password", mapOf("email" to a.email, "code" to st.sentCodes[a.email], "password" to PW))
            assertEquals("success", login(a.email))
        }
    }

    @Test
    fun thirdPartySignInRegistersSignsInOrAsksToBind() {
        // The first sign-in with a new third-party identity registers it (isNew true); the second
        // with the same token signs into that account.
        val token = StandInThirdPartySignIn.signIn(server, ThirdPartyType.GOOGLE, "u${System.nanoTime()}")
        assertEquals("success true", thirdParty(token))
        val aid = account?.aid
        assertEquals("success false", thirdParty(token))
        assertEquals(aid, PorteOSNonUI.getCurrentAccount()?.aid)
        assertEquals(token, PorteOSNonUI.getCurrentAccount()?.thirdPartyToken)
        assertTrue(PorteOSNonUI.getSignInHistory().data.none { it.account.aid == aid }) // third-party entries left out
        // Passing false includes the third-party entries.
        assertTrue(PorteOSNonUI.getSignInHistory(false).data.any { it.account.aid == aid })
        // A user whose email has an account gets the bind ticket, and links it to that account once signed in there.
        val registered = user()
        val token2 = StandInThirdPartySignIn.signIn(server, ThirdPartyType.GOOGLE, "v${System.nanoTime()}", registered.email)
        assertEquals("bind_third_party", thirdParty(token2))
        val bind = ticket
        // The ticket's info goes to the first callback, with the existing account's email; the
        // second callback would mean creating a new account.
        assertEquals("link ${registered.email}", await {
            PorteOSNonUI.getActionTicketInfoOnThirdPartyOptimization(bind, { ev += "link $it" }, { ev += "create $it" }, fail)
        })
        // bindThirdPartyBySToken works on the current account, so the registered one is signed in
        // first; afterwards it carries token2.
        login(registered.email)
        assertEquals("linked", await { PorteOSNonUI.bindThirdPartyBySToken(LoginType.THIRDPARTY.GOOGLE, bind, token2, 1L, e("linked"), fail) })
        assertEquals("${registered.aid}" to token2, PorteOSNonUI.getCurrentAccount()?.let { it.aid to it.thirdPartyToken })
    }

    @Test
    fun authTicketSignInSignsInTheTicketsAccount() {
        // Also a captcha-flagged account: the SDK passes the captcha over the activity and still
        // signs in the ticket's account.
        for (a in listOf(user(), user("captcha"))) {
            val t = st.newTicket("auth_ticket", a.aid)
            assertEquals("success", await {
                PorteOSNonUI.appLoginByAuthTicket(t, LoginType.AUTHTICKET.HOYOLAB, null, null, null, e("success"), fail,
                    { _, _, _, _ -> ev += "risk" }, e("protective_ban"), { _, _, _ -> ev += "realname" }, e("reactivate"),
                    e("bind_email"), e("account_ban"))
            })
            assertEquals("${a.aid}", PorteOSNonUI.getCurrentAccount()?.aid)
        }
    }

    @Test
    fun deprecatedCallbackCallsReachTheSameResults() {
        assertEquals("failure -3208", await { PorteOSNonUI.signIn(user().email, "wrong-password", signInCb) })
        // The empty flag means a plain account; in this form a deactivated one ends in failure
        // -20104, and bind_email still signs in.
        val outcomes = listOf("" to "success", "captcha" to "success", "risk_verify_captcha" to "success",
            "protective_ban" to "failure -20110", "ban" to "failure -20112", "bind_email" to "success",
            "deactivated" to "failure -20104")
        for ((flag, outcome) in outcomes) assertEquals(flag, outcome, await { PorteOSNonUI.signIn(user(flag).email, PW, signInCb) })
        assertEquals(1, ev.count { it == "bind_email" }) // offered over the bind_email account's sign-in
        // the reactivate ticket of the last sign-in was kept for this call
        assertEquals("success", await { PorteOSNonUI.reactivateAccount(0, RiskVerifyActionType.TYPE_PWD_ACCOUNT, signInCb) })
        // The same kept ticket does not work twice; the second call answers -20401.
        assertEquals("failure -20401", await { PorteOSNonUI.reactivateAccount(0, RiskVerifyActionType.TYPE_PWD_ACCOUNT, signInCb) })
        for (flag in listOf("risk_verify", "vn_realname")) { // the SDK opens the page itself
            val a = user(flag)
            // Cleared so the success of earlier sign-ins cannot satisfy the wait below.
            ev.clear()
            PorteOSNonUI.signIn(a.email, PW, signInCb)
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            // The ticket is found among the server's tickets by account and kind; the page name
            // comes from the flag, e.g. "vn_realname" becomes "vn-realname.html".
            answer(flag, st.tickets.entries.first { it.value.aid == a.aid && it.value.kind == flag }.key, a.email)
            page(flag.replace('_', '-') + ".html", "resultCallback")
            waitFor { "success" in ev } // the retried sign-in
        }
        StandInCaptcha.userAction = StandInCaptcha.UserAction.CANCEL
        // A cancelled captcha reaches onCancel with -1 rather than onFailure.
        assertEquals("cancel -1", await { PorteOSNonUI.signIn(user("captcha").email, PW, signInCb) })
        StandInCaptcha.userAction = StandInCaptcha.UserAction.PASS
        assertEquals("success true", await { PorteOSNonUI.signInByThirdParty(ThirdPartyType.FACEBOOK, StandInThirdPartySignIn.signIn(server, ThirdPartyType.FACEBOOK, "u${System.nanoTime()}"), signInCb) })
        // With this server flag, a third-party sign-in whose email has no account answers -20105,
        // and registerByThirdParty then creates it with that email and PW.
        st.flags += "third_party_optimization"
        try {
            val email = "f${System.nanoTime()}@example.com"
            val token = StandInThirdPartySignIn.signIn(server, ThirdPartyType.FACEBOOK, "w${System.nanoTime()}", email)
            assertEquals("failure -20105", await { PorteOSNonUI.signInByThirdParty(ThirdPartyType.FACEBOOK, token, signInCb) })
            assertEquals("success", await { PorteOSNonUI.registerByThirdParty(ThirdPartyType.FACEBOOK, token, PW, signInCb) })
            assertEquals(email, account?.email)
        } finally {
            st.flags -= "third_party_optimization"
        }
    }

    @Test
    fun callsThatNeedAnActivityAnswerMinus20009WithoutOne() {
        // With no current activity, the deprecated calls and any password sign-in that meets a
        // captcha answer -20009.
        PorteOSActivityManager.currentActivity = null
        assertEquals("failure -20009", await { PorteOSNonUI.signIn(user().email, PW, signInCb) })
        assertEquals("failure -20009", await { PorteOSNonUI.signInByThirdParty(ThirdPartyType.GOOGLE, "google-x-1", signInCb) })
        assertEquals("failure -20009", await { PorteOSNonUI.reactivateAccount(0, RiskVerifyActionType.TYPE_PWD_ACCOUNT, signInCb) })
        assertEquals("failure -20009", login(user("captcha").email))
        assertEquals("failure -20009", login(user("risk_verify_captcha").email))
    }

    @Test
    fun geeTestVerifyPassesTheTicketAndWebVerifyReportsTheClose() {
        val aid = user().aid
        val t1 = st.newTicket("risk_verify", aid)
        // Both overloads of startGeeTestVerify, ticket first or activity first, pass the ticket
        // on, and the server marks it verified.
        assertEquals("verified", await { PorteOSNonUI.startGeeTestVerify(t1, act, verifyCb) })
        val t2 = st.newTicket("risk_verify", aid)
        assertEquals("verified", await { PorteOSNonUI.startGeeTestVerify(act, t2, RiskVerifyActionType.TYPE_GOOGLE, verifyCb) })
        assertTrue(st.tickets[t1]!!.verified && st.tickets[t2]!!.verified)
        // A cancelled captcha answers -20451 and a failed one -20201, both through onFailure.
        for ((action, outcome) in listOf(StandInCaptcha.UserAction.CANCEL to "verify_failure -20451",
                StandInCaptcha.UserAction.FAIL to "verify_failure -20201")) {
            StandInCaptcha.userAction = action
            assertEquals(outcome, await { PorteOSNonUI.startGeeTestVerify(st.newTicket("risk_verify", aid), act, verifyCb) })
        }
        val t3 = st.newTicket("risk_verify", aid)
        PorteOSNonUI.startWebVerify(act, t3, RiskVerifyActionType.TYPE_PWD_ACCOUNT, PorteOSInfo.riskWebviewContainer!!, verifyCb)
        // A closeWeb message with a code reaches onClose with that same code, and the ticket stays
        // unverified.
        assertEquals("verify_close -20451", await { page("risk-verify.html", "closeWeb", """{"code":-20451}""") })
        assertFalse(st.tickets[t3]!!.verified)
    }
}
