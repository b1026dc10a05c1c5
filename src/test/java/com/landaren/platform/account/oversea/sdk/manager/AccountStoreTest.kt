/*
 * Checks how PorteOSNonUI keeps the current account in memory and on the device, signs out under
 * each SignOutStrategy, and maintains the sign-in history. The @Before step signs out locally and
 * deletes every stored account, so each test starts with no current account and an empty history.
 * The signOut helper turns the callback into a string, "success" or "failure" plus the exception
 * code, and waits until one arrives. Accounts and tokens come from the test server's state, which
 * the tests also change to shape the server's answers.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.domain.model.*
import com.landaren.platform.account.oversea.sdk.manager.callback.SignOutCallback
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import testsupport.AppTest
import testsupport.waitFor

class AccountStoreTest : AppTest() {
    /**
     * A getter, so it reads server.state on each use.
     */
    private val st get() = server.state

    @Before
    fun clear() {
        PorteOSNonUI.signOut(SignOutStrategy.MEMORY_AND_LOCAL)
        PorteOSNonUI.deleteAllAccounts()
    }

    private fun signOut(strategy: SignOutStrategy): String {
        var outcome: String? = null
        PorteOSNonUI.signOut(strategy, object : SignOutCallback {
            override fun onSuccess() { outcome = "success" }
            override fun onFailure(exception: AccountException) { outcome = "failure ${exception.code}" }
        })
        waitFor { outcome != null }
        return outcome!!
    }

    @Test
    fun signOutWithEachStrategy() {
        val a = st.addAccount("t${System.nanoTime()}@example.com", "Passw0rd!")
        // Signs in without a login request by migrating an account that holds a fresh stoken
        // issued by the server.
        val signIn = {
            val sToken = Token.SToken(st.issueToken(a, "stoken"))
            PorteOSNonUI.migrateMDKAccountToCurrentAccount(Account(aid = "${a.aid}", mid = a.mid, sToken = sToken), System.currentTimeMillis())
        }
        signIn()
        // MEMORY_ONLY clears only the in-memory account; the stored one survives.
        assertEquals("success", signOut(SignOutStrategy.MEMORY_ONLY))
        assertNull(PorteOSNonUI.getCurrentAccountInMemory())
        assertEquals("${a.aid}", PorteOSNonUI.getCurrentAccount()?.aid) // still stored on the device
        assertEquals("success", signOut(SignOutStrategy.MEMORY_AND_LOCAL))
        assertNull(PorteOSNonUI.getCurrentAccount())
        signIn()
        // LOCAL_AND_REMOTE ends the session on the server, which drops the stoken there, and then
        // clears the device.
        assertEquals("success", signOut(SignOutStrategy.LOCAL_AND_REMOTE))
        assertNull(a.tokens["stoken"]) // the server ended the session
        assertNull(PorteOSNonUI.getCurrentAccount())
        assertEquals("failure -20003", signOut(SignOutStrategy.LOCAL_AND_REMOTE)) // nobody signed in
        signIn()
        a.tokens.remove("stoken") // session already gone on the server: the account stays signed in here
        assertEquals("failure -100", signOut(SignOutStrategy.LOCAL_AND_REMOTE))
        assertNotNull(PorteOSNonUI.getCurrentAccount())
    }

    @Test
    fun accountStoreKeepsCurrentAccountAndHistory() {
        // Both arguments must be non-empty; a rejected update leaves no current account.
        assertFalse(PorteOSNonUI.updateCurrentAccountWithV1Account("", "11"))
        assertFalse(PorteOSNonUI.updateCurrentAccountWithV1Account("v2_s", ""))
        assertNull(PorteOSNonUI.getCurrentAccount())
        // An empty cTokenStr leaves the account with no cToken.
        assertTrue(PorteOSNonUI.updateCurrentAccountWithV1Account("v2_s", "11", accountName = "eleven", cTokenStr = ""))
        PorteOSNonUI.getCurrentAccountInMemory()!!.let {
            assertEquals("v2_s", it.sToken?.tokenStr)
            assertNull(it.cToken)
        }
        // Swaps the stoken for a game token in the stored current account, and the history entry
        // shows the same game token.
        PorteOSNonUI.updateGameTokenAndDeleteSToken("game1")
        PorteOSNonUI.getCurrentAccount()!!.let {
            assertEquals("game1", it.gameToken)
            assertNull(it.sToken)
        }
        assertEquals("game1", PorteOSNonUI.getSignInHistory().data.single().account.gameToken)

        PorteOSNonUI.migrateMDKAccountToCurrentAccount(Account(aid = "12", sToken = Token.SToken("v2_t")), 1_000)
        assertEquals("12", PorteOSNonUI.getCurrentAccount()?.aid)
        // Thirteen imported entries, aids 13 to 25 at times 2013 to 2025, plus aid 11 at 3000
        // under the name mdk.
        val mdk = (13..25).map { SignInHistoryItem(Account(aid = "$it"), 2_000L + it) } +
            SignInHistoryItem(Account(aid = "11", userName = "mdk"), 3_000)
        PorteOSNonUI.migrateMDKAccountsToSignInHistory(SignInHistory(mdk))
        val history = PorteOSNonUI.getSignInHistory().data
        // newest first, at most maxHistoryCount, an aid already there keeps its entry
        assertEquals(PorteOSInfo.maxHistoryCount, history.size)
        // Aid 11 leads and keeps its own entry, so its name stays "eleven" rather than "mdk". Aids
        // 25 down to 17 fill the remaining slots, while 12, at time 1000, and 13 to 16 are
        // dropped.
        assertEquals(listOf("11") + (25 downTo 17).map { "$it" }, history.map { it.account.aid })
        assertEquals("eleven", history.first().account.userName)

        // Deleting an aid that is already gone returns false.
        assertTrue(PorteOSNonUI.deleteAccountByAid("25"))
        assertFalse(PorteOSNonUI.deleteAccountByAid("25"))
        // Removes aid 11 by account, leaving 24 down to 17.
        assertTrue(PorteOSNonUI.deleteAccount(history.first().account))
        assertEquals((24 downTo 17).map { "$it" }, PorteOSNonUI.getSignInHistory().data.map { it.account.aid })
        assertTrue(PorteOSNonUI.deleteAllAccounts())
        assertTrue(PorteOSNonUI.getSignInHistory(false).data.isEmpty())
    }
}
