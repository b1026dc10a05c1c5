/*
 * Calls the passport module, looked up by name from the combo framework, against the test server
 * and checks what comes back. Every callback appends to the one outcomes list, and outcome(n)
 * waits for the n-th entry, so each test counts its asynchronous results in order. The @Before
 * step gives the SDK a current activity and signs out from memory and local storage, so each test
 * starts with no account.
 */
package com.torvinor.module.passport.platform.os

import com.landaren.combo.framework.ComboInternal
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistory
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistoryItem
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import com.landaren.platform.account.oversea.sdk.manager.callback.IReactivateCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartySignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITokenSignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.SignOutCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import standin.launcher.GameActivity
import standin.thirdparty.StandInThirdPartySignIn
import testsupport.AppTest
import testsupport.waitFor

/** The passport module as the game SDK calls it, against the stand-in account server. */
class PassportPlatformOSModuleTest : AppTest() {
    /**
     * Looked up on every use; the cast fails if the module registered as "passport-os" is not the
     * internal interface.
     */
    private val passport get() = ComboInternal.module("passport-os") as IPassportPlatformOSModuleInternal
    /**
     * Holds accounts, error codes and strings in arrival order; an unexpected extra entry shifts
     * every later outcome(n).
     */
    private val outcomes = mutableListOf<Any>()

    /**
     * Records an Account on success, the error code on failure, "cancel N" on cancel, or "bind".
     */
    private val signIn = object : ISignInCallback {
        override fun onSuccess(account: Account) { outcomes += account }
        override fun onFailure(exception: AccountException) { outcomes += exception.code }
        override fun onCancel(code: Int) { outcomes += "cancel $code" }
        override fun onBindEmail(account: Account, bindEmailTicket: String?) { outcomes += "bind" }
    }
    private val verify = object : ITokenSignInCallback {
        override fun onSuccess(account: Account) { outcomes += account }
        override fun onFailure(exception: AccountException) { outcomes += exception.code }
    }

    private fun email() = "t${System.nanoTime()}@example.com"

    /** The last outcome, once [count] outcomes have come back. */
    private fun outcome(count: Int): Any {
        waitFor { outcomes.size >= count }
        return outcomes[count - 1]
    }

    @Before
    fun gameUp() {
        // The account SDK follows the activities of the JVM's first Application only.
        PorteOSActivityManager.currentActivity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // Clears any account left by an earlier test.
        passport.signOut(SignOutStrategy.MEMORY_AND_LOCAL)
    }

    @Test
    fun theAppsPassportSettingsAreKept() {
        assertEquals("napvn", passport.passportAppId())
        assertEquals("napvn-authorize-key", passport.hoyolabAuthorizeKey())
        assertNotNull(passport.getWebHelper())
    }

    @Test
    fun passwordSignInVerifiesGivesACrossTokenUrlAndSignsOut() {
        val name = email()
        val aid = server.state.addAccount(name, "Secret123").aid.toString()
        passport.signIn(name, "wrong-one", signIn)
        assertEquals(-3208, outcome(1))
        passport.signIn(name, "Secret123", signIn)
        assertEquals(aid, (outcome(2) as Account).aid)
        assertEquals(aid, passport.getCurrentAccount()?.aid)
        passport.autoSignInVerify(verify)
        assertEquals(aid, (outcome(3) as Account).aid)
        passport.accountListSignInVerify(aid, verify)
        assertEquals(aid, (outcome(4) as Account).aid)
        // The failure lambda appends only the code, so a failure shows up in place of the address
        // at outcome(5).
        passport.getCrossTokenUrlBySToken("https://news.example/p?id=1", { outcomes += it }, { c, _ -> outcomes += c })
        assertTrue((outcome(5) as String).startsWith("https://news.example/p?id=1&cross_token="))
        passport.signOut(callback = object : SignOutCallback {
            override fun onSuccess() { outcomes += "signed out" }
            override fun onFailure(exception: AccountException) { outcomes += exception.code }
        })
        assertEquals("signed out", outcome(6))
        assertNull(passport.getCurrentAccount())
        assertNull(server.state.byName(name)!!.tokens["stoken"])
    }

    @Test
    fun aDeactivatedAccountIsReactivated() {
        val account = server.state.addAccount(email(), "Secret123").apply { flags += "deactivated" }
        passport.signIn(account.email, "Secret123", signIn)
        assertEquals(-20104, outcome(1))
        passport.reactivateAccount(0, RiskVerifyActionType.TYPE_PWD_ACCOUNT, object : IReactivateCallback {
            override fun onSuccess(account: Account) { outcomes += account }
            override fun onFailure(exception: AccountException) { outcomes += exception.code }
        })
        assertEquals(account.aid.toString(), (outcome(2) as Account).aid)
        assertFalse("deactivated" in account.flags)
    }

    @Test
    fun authTicketLoginReachesTheRightHandler() {
        // Each call adds a new account, with the given server flag if any, and signs in with a
        // fresh auth ticket for it. Exactly one handler is expected to fire. Removing that entry
        // keeps the list empty, so the next call's isNotEmpty wait starts clean.
        fun login(flag: String?): Any {
            val account = server.state.addAccount(email(), "Secret123").apply { flag?.let { flags += it } }
            passport.loginByAuthTicket(
                server.state.newTicket("auth_ticket", account.aid), LoginType.AUTHTICKET.HOYOLAB,
                onSuccess = { outcomes += it.aid!! }, onFailure = { outcomes += it.code },
                onNeedRiskVerify = { _, _, _, _ -> outcomes += "risk" }, onNeedProtectiveBan = { outcomes += "protective ban" },
                onNeedAccountBan = { outcomes += "account ban" }, onNeedVietnamRealName = { _, _, _ -> outcomes += "real name" },
                onNeedReactivate = { outcomes += "reactivate" }, onNeedBindEmail = { outcomes += "bind email" },
            )
            waitFor { outcomes.isNotEmpty() }
            return outcomes.removeAt(0).also { if (flag == null) assertEquals(account.aid.toString(), it) }
        }
        login(null)
        // map keeps order, so "ban", "protective_ban" and "deactivated" must reach the account
        // ban, protective ban and reactivate handlers.
        assertEquals(listOf("account ban", "protective ban", "reactivate"), listOf("ban", "protective_ban", "deactivated").map { login(it) })
    }

    @Test
    fun thirdPartySignInRegistersANewAccount() {
        // The third-party credentials are built against the server for a new user id, so the
        // sign-in must register a new account with the GOOGLE login type.
        passport.signInByThirdParty(ThirdPartyType.GOOGLE, StandInThirdPartySignIn.signIn(server, ThirdPartyType.GOOGLE, "u${System.nanoTime()}"), object : IThirdPartySignInCallback {
            override fun onSuccess(account: Account, isNewRegister: Boolean) { outcomes += isNewRegister to account.loginType }
            override fun onFailure(exception: AccountException) { outcomes += exception.code }
            override fun onNeedBindEmail(account: Account, bindEmailTicket: String, isNewRegister: Boolean) { outcomes += "bind" }
        })
        assertEquals(true to LoginType.THIRDPARTY.GOOGLE, outcome(1))
    }

    @Test
    fun historyAndMigrationCallsKeepTheAccounts() {
        // The aid is "9" followed by nanoTime % 100000, for example 1234567890 giving "967890";
        // other appends "1", giving "9678901".
        val mdk = Account(aid = "9${System.nanoTime() % 100000}", mid = "m1", sToken = Token.SToken("v2_x"))
        val other = mdk.copy(aid = mdk.aid + "1")
        passport.migrateMDKAccountsToSignHistory(SignInHistory(listOf(SignInHistoryItem(mdk))))
        // The single-account migration must also make that account the current one in memory, as
        // checked below.
        passport.migrateMDKAccountToCurrentAccount(other, System.currentTimeMillis())
        val aids = passport.getSignInHistory(true)!!.data.map { it.account.aid }
        assertTrue(aids.containsAll(listOf(mdk.aid, other.aid)))
        assertEquals(other.aid, passport.getCurrentAccountInMemory()?.aid)
        // Deleting by aid must report true and remove only that account from the history.
        assertTrue(passport.deleteAccountByAid(mdk.aid!!))
        assertFalse(passport.getSignInHistory(false)!!.data.any { it.account.aid == mdk.aid })
        passport.setAccountListMigrationStatus(true)
        assertTrue(passport.getAccountListMigrationStatus())
        // deleteAllAccounts must report true and leave the history empty.
        assertTrue(passport.deleteAllAccounts())
        assertTrue(passport.getSignInHistory(false)!!.data.isEmpty())
    }
}
