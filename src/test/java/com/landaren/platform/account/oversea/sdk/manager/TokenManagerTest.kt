/*
 * Checks the SDK's token calls against the test server: exchanging and verifying tokens, sign-in
 * verification, action and auth tickets, cross-token URLs and third-party binding. Answers
 * collects whatever an SDK call reports, with failure codes and results kept apart in arrival
 * order, and answer returns once the first arrives; await does the same for lambda-style calls.
 * signIn creates a server account and signs it in by password, so a test starts with a current
 * account whose tokens match the server's. Tests that replace server routes reinstall them in
 * finally.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.net.Uri
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.manager.callback.*
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.landaren.platform.utilities.AESUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.Reply
import standin.server.StandInAccount
import standin.server.installAccountRoutes
import standin.thirdparty.StandInThirdPartySignIn
import testsupport.AppTest
import testsupport.waitFor

class TokenManagerTest : AppTest() {

    /** What the SDK answered to one call: failure codes and successful results, in order. */
    private class Answers : ITokenSignInCallback, ExchangeTokenCallback, VerifyTokenListCallback,
        GetActionTicketBySTokenCallback, IThirdPartyBindBySTokenCallback, IGetActionTicketInfoCallback,
        IGetCrossTokenUrlCallback, IThirdPartySignInCallback {
        val codes = mutableListOf<Int>()
        val results = mutableListOf<Any>()
        /**
         * answer waits until this is above zero, so it returns after the first answer; later ones
         * can still be appended.
         */
        val count get() = codes.size + results.size
        override fun onSuccess(account: Account) { results += account }
        override fun onFailure(exception: AccountException) { codes += exception.code }
        override fun onSuccess(validTokens: List<Token>, invalidTokens: List<Token>) { results += validTokens to invalidTokens }
        override fun onSuccess(actionTicket: String, userInfo: Map<String, Any?>) { results += actionTicket to userInfo }
        override fun onSuccess(thirdPartyBounded: Boolean, thirdPartyEmail: String) { results += thirdPartyBounded to thirdPartyEmail }
        override fun onSuccess(url: String) { results += url }
        override fun onFailure(errCode: Int, errMsg: String?) { codes += errCode }
        override fun onSuccess(account: Account, isNewRegister: Boolean) { results += account }
        override fun onNeedBindEmail(account: Account, bindEmailTicket: String, isNewRegister: Boolean) { results += account }
    }

    private fun answer(call: (Answers) -> Unit): Answers = Answers().also { call(it); waitFor { it.count > 0 } }

    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T { var r: T? = null; call { r = it }; waitFor { r != null }; return r!! }

    private val fail: (AccountException) -> Unit = { throw it }

    /**
     * Every callback but success is a no-op, so a sign-in that meets any challenge never gives
     * await a value.
     */
    private fun signIn(): Pair<StandInAccount, Account> {
        val email = "t${System.nanoTime()}@example.com"
        val user = server.state.addAccount(email, "Passw0rd!")
        return user to await { done ->
            PorteOSNonUI.appLoginByPassword(email, "Passw0rd!", LoginType.PASSWORD.EMAIL, onSuccess = done, onFailure = fail,
                onNeedRiskVerify = { _, _, _, _ -> }, onNeedProtectiveBan = {}, onNeedVietnamRealName = { _, _, _ -> },
                onNeedReactive = {}, onNeedBindEmail = { _, _ -> }, onNeedSetPassword = {}, onWrongAccountPassword = {}, onNeedAccountBan = {})
        }
    }

    @Test
    fun everyCallNeedingAnAccountAnswers20008WithoutOne() {
        PorteOSNonUI.signOut(SignOutStrategy.MEMORY_AND_LOCAL)
        // Signing out leaves no account. The two lambda-style calls route their failure into the
        // same Answers, and flatMap joins each call's codes, so a missing or extra answer changes
        // the list as well.
        val codes = listOf<(Answers) -> Unit>(
            { PorteOSNonUI.exchangeTokens(listOf(2, 4), it) },
            { PorteOSNonUI.autoSignInVerify(it) },
            { PorteOSNonUI.accountListSignInVerify("0", it) },
            { PorteOSNonUI.verifyTokens(listOf(Token.SToken("v2_x")), it) },
            { PorteOSNonUI.getActionTicket("bind_email", it) },
            { PorteOSNonUI.getCrossTokenUrlBySToken("https://dest.example/", it) },
            { PorteOSNonUI.bindThirdPartyBySToken(ThirdPartyType.GOOGLE, "google-1-x", it) },
            { a -> PorteOSNonUI.bindThirdPartyBySToken(LoginType.THIRDPARTY.GOOGLE, "t", "google-1-x", 0, {}, a::onFailure) },
            { a -> PorteOSNonUI.createAuthTicketBySToken("p", "k", { _, _, _, _ -> }, a::onFailure, {}) },
        ).flatMap { answer(it).codes }
        assertEquals(List(9) { -20008 }, codes)
    }

    @Test
    fun exchangeTokensAndTheReturnToTheForegroundRenewTheCookieAndLTokens() {
        val (user, _) = signIn()
        val account = answer { PorteOSNonUI.exchangeTokens(listOf(2, 4), it) }.results.single() as Account
        // The exchanged account carries the server's cookie_token and ltoken as its cToken and
        // lToken, and becomes the current account.
        assertEquals(user.tokens["cookie_token"] to user.tokens["ltoken"], account.cToken!!.tokenStr to account.lToken!!.tokenStr)
        assertEquals(account, PorteOSNonUI.getCurrentAccount())
        // The SDK's lifecycle callbacks sit on the first test's Application: the two calls they make are made here.
        TokenRefreshManager.onAppBackground()
        TokenRefreshManager.onAppForeground()
        // After the two calls the cookie token is renewed: the wait ends once the current cToken
        // differs, and the lToken still matches the server's ltoken.
        waitFor { PorteOSNonUI.getCurrentAccount()?.cToken != account.cToken }
        assertEquals(user.tokens["ltoken"], PorteOSNonUI.getCurrentAccount()!!.lToken!!.tokenStr)
    }

    @Test
    fun signInVerifyChecksTheSTokenOfTheCurrentAndTheListedAccount() {
        val (user, _) = signIn()
        assertEquals("${user.aid}", (answer { PorteOSNonUI.autoSignInVerify(it) }.results.single() as Account).aid)
        assertEquals("${user.aid}", (answer { PorteOSNonUI.accountListSignInVerify("${user.aid}", it) }.results.single() as Account).aid)
        // With the server's stoken gone, verification of the current account answers -20352.
        user.tokens.remove("stoken")
        assertEquals(listOf(-20352), answer { PorteOSNonUI.autoSignInVerify(it) }.codes)
    }

    @Test
    fun gameTokenSignInVerifyRetriesAfterTheRealNamePage() {
        val (user, _) = signIn()
        PorteOSActivityManager.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The account keeps only a server-issued game token; with the real-name flag, verification
        // opens the real-name page in a dialog before answering.
        PorteOSNonUI.updateGameTokenAndDeleteSToken(server.state.issueToken(user, "game_token"))
        user.flags += "vn_realname"
        // Kept in a variable, since the answer arrives only after the page work below.
        val answers = Answers().also { PorteOSNonUI.autoSignInVerify(it) }
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val page = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The page's own work: the server marks its ticket verified, and the page hands its result over the bridge.
        // One answer is expected: the success of the retried exchange.
        server.state.tickets[Uri.parse(shadowOf(page).lastLoadedUrl).getQueryParameter("action_ticket")]!!.verified = true
        (shadowOf(page).getJavascriptInterface("MiHoYoSDKInvoke") as JsBridge).postMessage("""{"method":"resultCallback"}""")
        waitFor { answers.results.isNotEmpty() }
        val account = answers.results.single() as Account
        assertEquals(emptyList<Int>(), answers.codes)
        // The retried exchange gives back an account with the server's stoken again, and that
        // account is current.
        assertEquals(user.tokens["stoken"] to account, account.sToken!!.tokenStr to PorteOSNonUI.getCurrentAccount())
    }

    @Test
    fun verifyTokensSortsValidFromInvalid() {
        val (_, other) = signIn()
        val (_, account) = signIn()
        // The second sign-in is current; its three tokens must come back valid, while malformed
        // ones and the first account's cookie and l tokens come back invalid.
        val valid = listOf(account.sToken!!, account.cToken!!, account.lToken!!)
        val invalid = listOf(Token.SToken("v2_bad"), Token.CToken("bad"), other.cToken!!, Token.LToken("bad"), other.lToken!!)
        // The invalid tokens go in first, and each output list keeps the input order.
        assertEquals(valid to invalid, answer { PorteOSNonUI.verifyTokens(invalid + valid, it) }.results.single())
    }

    @Test
    fun ticketsAndUrlsAreMadeFromTheSToken() {
        val (user, _) = signIn()
        val (ticket, info) = answer { PorteOSNonUI.getActionTicket("bind_email", it) }.results.single() as Pair<*, *>
        // The server holds a bind_email ticket for the user's aid under the returned id, and the
        // user info carries the email.
        assertEquals(user.aid to user.email, server.state.ticket("bind_email", ticket as String)!!.aid to (info as Map<*, *>)["email"])
        val url = answer { PorteOSNonUI.getCrossTokenUrlBySToken("https://dest.example/p", it) }.results.single()
        assertEquals("https://dest.example/p?cross_token=${user.tokens["cross_token"]}", url)
        assertEquals(listOf(-20003), answer { PorteOSNonUI.getCrossTokenUrlBySToken("", it) }.codes)
        val (authTicket, email) = await<Pair<String, String?>> { PorteOSNonUI.createAuthTicketBySToken("app", "key", { t, e, _, _ -> it(t to e) }, fail, {}) }
        // Decrypting the auth ticket with AESUtils.decrypt gives the server's ticket id; the
        // second value is the user's email.
        assertEquals(user.aid to user.email, server.state.ticket("auth_ticket", AESUtils.decrypt(authTicket))!!.aid to email)
        user.tokens.remove("stoken")
        // Without a server stoken, the last callback is called.
        await<Unit> { PorteOSNonUI.createAuthTicketBySToken("app", "key", { _, _, _, _ -> }, fail, { it(Unit) }) }
    }

    @Test
    fun thirdPartyTicketLinksTheExistingAccount() {
        val (user, _) = signIn()
        PorteOSActivityManager.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val id = "${System.nanoTime()}"
        val token = StandInThirdPartySignIn.signIn(server, ThirdPartyType.GOOGLE, id, user.email)
        // The identity carries the user's email, so third-party sign-in answers -20105 and the
        // ticket info reports true with that email.
        assertEquals(listOf(-20105), answer { PorteOSNonUI.signInByThirdParty(ThirdPartyType.GOOGLE, token, it) }.codes)
        assertEquals(true to user.email, answer { PorteOSNonUI.getActionTicketInfo(it) }.results.single())
        // Binding by the current sToken records the identity under the third-party type code and
        // puts the token on the account.
        val bound = answer { PorteOSNonUI.bindThirdPartyBySToken(ThirdPartyType.GOOGLE, token, it) }.results.single() as Account
        assertEquals(token to id, bound.thirdPartyToken to user.thirdParties[ThirdPartyType.GOOGLE.typeCode])
        try { // an HTTP error status still answers each caller
            // Both routes now answer 503, which reaches onFailure as the code itself.
            listOf("/verifier/api/get_action_ticket_info", "/account/api/bind_thirdparty_by_stoken").forEach { server.route(it) { Reply(503) } }
            assertEquals(listOf(503), answer { PorteOSNonUI.getActionTicketInfo(it) }.codes)
            assertEquals(listOf(503), answer { PorteOSNonUI.bindThirdPartyBySToken(ThirdPartyType.GOOGLE, token, it) }.codes)
        } finally {
            // Restores the normal routes whether or not the assertions pass.
            server.installAccountRoutes()
        }
        // A ticket made straight on the server with aid 0, carrying the identity and the user's
        // email; the info call picks the link callback.
        val ticket = server.state.newTicket("bind_thirdparty", 0, mapOf("type" to "facebook", "user_id" to id, "email" to user.email))
        assertEquals(user.email, await<String> { PorteOSNonUI.getActionTicketInfoOnThirdPartyOptimization(ticket, it, { throw AssertionError() }, fail) })
        // Binding with the ticket records the identity for the user and leaves the account
        // current.
        val account = await<Account> { PorteOSNonUI.bindThirdPartyBySToken(LoginType.THIRDPARTY.FACEBOOK, ticket, "fb-token", 5, it, fail) }
        assertEquals(id to account, user.thirdParties[ThirdPartyType.FACEBOOK.typeCode] to PorteOSNonUI.getCurrentAccount())
    }

    @Test
    fun thirdPartyTicketCreatesANewAccountWithAStrongPassword() {
        val email = "n${System.nanoTime()}@example.com"
        val ticket = server.state.newTicket("bind_thirdparty", 0, mapOf("type" to "google", "user_id" to email, "email" to email))
        // An email without an account picks the second callback, the one for creating an account.
        assertEquals(email, await<String> { PorteOSNonUI.getActionTicketInfoOnThirdPartyOptimization(ticket, { throw AssertionError() }, it, fail) })
        // The password "123" is refused through the last callback, which receives a String.
        await<String> { PorteOSNonUI.registerByThirdParty(LoginType.THIRDPARTY.GOOGLE, ticket, "g", 5, "123", { throw AssertionError() }, fail, it) }
        // A stronger password creates the account, signs it in and stores that password on the
        // server.
        val account = await<Account> { PorteOSNonUI.registerByThirdParty(LoginType.THIRDPARTY.GOOGLE, ticket, "g", 5, "Passw0rd!", it, fail, {}) }
        assertEquals(email to account, account.email to PorteOSNonUI.getCurrentAccount())
        assertEquals("Passw0rd!", server.state.byName(email)!!.password)
    }
}
