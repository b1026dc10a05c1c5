/*
 * Drives LoginManager through each login entry the way a game calls it. Each test creates the
 * SdkActivity the call started, acts on its page, and waits for the LoginCallback. Successes land
 * in params; failures and "cancel" land in failures. Accounts are made in server.state, and
 * saved() also writes one to the device as an earlier login would. Every test starts with no
 * current account, outside cloud-game mode, with a resumed GameActivity whose results list records
 * the toasts and UI requests the tests wait for.
 */
package com.dalvivex.sdk.platform.module.login

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.callback.LoginCallback
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.logout.LogoutManager
import com.dalvivex.sdk.platform.module.web.WebPage
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaren.combo.interf.IAccountModule
import com.torvinor.module.platform.TokenInvalidAction
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.launcher.GameActivity
import standin.server.StandInAccount
import testsupport.AppTest
import testsupport.passport
import testsupport.withoutInit
import testsupport.waitFor

/** The game SDK's MDK login (passport off) as a game calls it, against the stand-in game server. */
class LoginManagerTest : AppTest() {
    /**
     * A getter, so every use reads the current LoginManager instance.
     */
    private val manager get() = LoginManager.getInstance()
    /**
     * JUnit builds a new test object for every test, so these results start empty each time.
     */
    private val failures = mutableListOf<String>()
    private var params: LoginCallbackParams? = null
    private val callback = object : LoginCallback {
        override fun onSuccess(p: LoginCallbackParams) { params = p }
        override fun onFailed(msg: String) { failures += msg }
        override fun onCancel() { failures += "cancel" }
    }
    private lateinit var game: GameActivity

    @Before
    fun setUp() {
        passport(on = false)
        SdkConfig.getInstance().clearCurrentAccountEntity()
        // Reset so a device-remind state left by an earlier test does not carry over.
        SdkConfig.getInstance().deviceRemindShown = false
        manager.logoutWithCloudGame()
        // setup() takes the game activity to resumed before any login call.
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        manager.logoutWithCloudGame()
    }

    /** Creates the SDK page the app started last, as Android would; null when none was started. */
    private fun openPage(): SdkActivity? {
        // nextStartedActivity removes the intent it returns, so each call yields the next started
        // page.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        return Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()
    }

    /**
     * nanoTime keeps emails unique across tests; the name defaults to the email, which is what
     * logInOn types.
     */
    private fun serverAccount(email: String = "t${System.nanoTime()}@example.com", name: String = email) =
        server.state.addAccount(email, "Passw0rd1", name)

    /** The device saved [account] at an earlier login. */
    private fun saved(account: StandInAccount) = AccountEntity().apply {
        uid = account.aid.toString()
        name = account.name
        // A token the server has just issued, so the saved account passes verification until
        // another game_token is issued for it.
        token = server.state.issueToken(account, "game_token")
        type = 2
        email = account.email
    }.also { manager.accountEntityDao.saveOrUpdate(it) }

    /** Types the account into the login page and presses login. */
    private fun logInOn(page: SdkActivity, account: StandInAccount, password: String = "Passw0rd1"): SdkActivity = page.also {
        val login = it.page as AccountLoginActivity
        login.usernameView.setText(account.name)
        login.passwordView.setText(password)
        login.loginButton.performClick()
    }

    /** Waits for the dialog with [text] and presses its button. */
    private fun confirm(key: String, text: String = OSTools.getString(key)) {
        // Polls until the newest alert dialog is showing with exactly this text, then presses its
        // positive button; idling the main looper runs what the click posted.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message?.toString() == text } == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loginBeforeInitFailsWithTheInitText() {
        // Without init the call fails at once with the init text and starts no page.
        withoutInit { manager.login(callback) }
        assertEquals(listOf("Please initialize the SDK first."), failures)
        assertNull(openPage())
    }

    @Test
    fun withoutSavedAccountTheLoginPageLogsInAndSavesTheAccount() {
        // The server account's country comes back in the login result.
        val account = serverAccount().also { it.extra["country"] = "VN" }
        manager.login(callback)
        // A wrong password only shows a toast; the page stays open for the second try.
        val page = logInOn(openPage()!!, account, "wrong")
        waitFor { "toast: account or password error" in game.results }
        logInOn(page, account)
        waitFor { params != null }
        val p = params!!
        assertEquals(account.aid.toString(), p.uid)
        assertEquals(account.tokens["game_token"], p.token)
        assertFalse(p.isGuest)
        assertEquals("VN", p.country)
        // The account saved on the device holds the same token the game received.
        assertEquals(p.token, manager.accountEntityDao.getFirstAccountEntityByUid(p.uid)?.token)
        assertTrue(page.isFinishing)
    }

    @Test
    fun theGuestButtonLogsInAGuest() {
        manager.login(callback)
        (openPage()!!.page as AccountLoginActivity).guestButton.performClick()
        waitFor { params != null }
        assertTrue(params!!.isGuest)
        // A guest is saved with type 3.
        assertEquals(3, manager.accountEntityDao.getFirstAccountEntityByUid(params!!.uid)?.type)
    }

    @Test
    fun aSavedLoggedInAccountIsVerifiedAndLoggedInSilently() {
        val account = serverAccount()
        val saved = saved(account)
        manager.login(callback)
        val loading = openPage()!!
        // A saved account first shows the auto-login notice page while it is checked.
        assertTrue(loading.page is AutoLoginNoticeActivity)
        waitFor { params != null }
        assertEquals(saved.uid, params!!.uid)
        assertEquals(saved.token, params!!.token)
        assertTrue(loading.isFinishing)

        // A token the server no longer takes: back to the login page.
        params = null
        server.state.issueToken(account, "game_token")
        manager.login(callback)
        assertTrue(openPage()!!.page is AutoLoginNoticeActivity)
        var next: SdkActivity? = null
        // The saved entity still holds the earlier token. The login page is started only after
        // verification fails, so openPage is polled until it appears, and no success is reported.
        waitFor { next = openPage(); next != null }
        assertTrue(next!!.page is AccountLoginActivity)
        assertNull(params)
    }

    @Test
    fun afterLogoutTheAccountListLogsInThePickedAccount() {
        val picked = saved(serverAccount())
        saved(serverAccount())
        // Logging out keeps both saved accounts, so the next login lists them instead of logging
        // in silently; each list button is tagged with its uid.
        LogoutManager.getInstance().logout(null)
        manager.login(callback)
        val list = openPage()!!
        assertTrue(list.page is SelectUiActivity)
        list.window.decorView.findViewWithTag<Button>(picked.uid).performClick()
        waitFor { params != null }
        assertEquals(picked.uid, params!!.uid)
        assertTrue(list.isFinishing)
    }

    @Test
    fun cloudGameLoginReportsTheCurrentAccountWithoutUiOrFailsWithoutOne() {
        // In cloud-game mode, login answers from the current account alone and opens no page. With
        // none, it fails with a JSON whose ret is "-100". With one, it reports its uid, token and
        // country, and type 3 reports as a guest.
        manager.loginWithCloudGame()
        manager.login(callback)
        assertEquals("-100", JSONObject(failures.single()).getString("ret"))
        SdkConfig.getInstance().currentAccountEntity = AccountEntity().apply { uid = "42"; token = "tk"; type = 3; country = "JP" }
        manager.login(callback)
        assertEquals(listOf("42", "tk", "JP"), params!!.run { listOf(uid, token, country) })
        assertTrue(params!!.isGuest)
        assertNull(openPage())
    }

    @Test
    fun afterLoginGoesOnToReactivationDeviceGrantRealNameDeviceRemindOrBindEmail() {
        // accountLogin opens the login page directly, and both of the following attempts run on
        // that one page.
        manager.accountLogin(callback)
        val page = openPage()!!
        logInOn(page, serverAccount().also { it.flags += "deactivated" })
        // A deactivated server account asks the game to show the reactivation page and leaves no
        // current account.
        waitFor { "ui: show ${MDKOSRouter.REACTIVATION}" in game.results }
        assertNull(SdkConfig.getInstance().currentAccountEntity)

        logInOn(page, serverAccount().also { it.flags += "device_grant" })
        waitFor { "ui: show ${MDKOSRouter.GRANT_EMAIL}" in game.results }
        // Device grant asks for the grant page and saves no account on the device.
        assertNull(manager.accountEntityDao.firstAccountEntity)

        val real = AccountEntity().apply { uid = "77"; token = "tk"; type = 2; email = "r@example.com" }
        // afterLogin is called directly for the real-name path. It returns false while its notice
        // is up, and pressing the notice completes the login with uid 77.
        assertFalse(manager.afterLogin(false, false, true, false, real, "Login.OverseaAccountLogin", null))
        confirm("realname_notice")
        assertEquals("77", params?.uid)

        manager.accountLogin(callback)
        // An empty email leads to the bind-email notice; the name gets its own nanoTime because it
        // cannot default to the email.
        val noEmail = serverAccount(email = "", name = "n${System.nanoTime()}")
        logInOn(openPage()!!, noEmail)
        confirm("bind_email_notice")
        assertEquals(noEmail.aid.toString(), params?.uid)

        manager.accountLogin(callback)
        val remind = serverAccount().also { it.flags += "device_remind" }
        val last = logInOn(openPage()!!, remind)
        confirm("device_remind_notice")
        assertEquals(remind.aid.toString(), params?.uid)
        // After the device-remind notice is confirmed, the login page finishes.
        assertTrue(last.isFinishing)
    }

    @Test
    fun checkUserStateAnswersTheAccountAndRefreshesItFromTheServer() {
        val account = serverAccount()
        saved(account)
        manager.login(callback)
        waitFor { params != null }
        account.extra["mobile"] = "+15550100"
        // The first answer comes from the saved entity before any refresh; the refresh then saves
        // the new mobile, and each later call answers what the previous refresh saved.
        val first = JSONObject(manager.checkUserState())
        assertEquals(account.email, first.getString("email"))
        assertEquals("", first.getString("mobile"))
        waitFor { manager.accountEntityDao.getFirstAccountEntityByUid(params!!.uid)?.mobile == "+15550100" }
        account.extra["mobile"] = "+15550199"
        assertEquals("+15550100", JSONObject(manager.checkUserState()).getString("mobile"))
        waitFor { manager.accountEntityDao.getFirstAccountEntityByUid(params!!.uid)?.mobile == "+15550199" }
    }

    @Test
    fun aRejectedTokenEndsTheSessionAndNotifiesAListenerRegisteredTwiceOnce() {
        val notes = mutableListOf<Int>()
        val listener = object : IAccountModule.IMiHoYoSDKNotifyCallback {
            override fun onNotify(type: Int, data: String) { notes += type }
        }
        // The listener is registered twice but must be notified only once.
        manager.registerMiHoYoSDKNotifyCallback(listener)
        manager.registerMiHoYoSDKNotifyCallback(listener)
        try {
            val account = serverAccount()
            saved(account)
            manager.login(callback)
            waitFor { params != null }
            // Issuing a new token makes the session's token stale. checkUserState then shows the
            // token-invalid notice, matched by its full text with no key.
            server.state.issueToken(account, "game_token")
            manager.checkUserState()
            confirm("", "token invalid, please login again")
            assertEquals(listOf(TokenInvalidAction.NOTIFY_TOKEN_INVALID), notes)
            assertNull(SdkConfig.getInstance().currentAccountEntity)
        } finally {
            // Unregistered in finally, so this listener gets no notes from later tests.
            manager.unregisterMiHoYoSDKNotifyCallback(listener)
        }
    }

    @Test
    fun selectUiAccountLoginAutoLoginAndShowWebOpenTheirPages() {
        manager.selectUi()
        assertTrue(openPage()!!.page is SelectUiActivity)
        manager.accountLogin(callback)
        assertTrue(openPage()!!.page is AccountLoginActivity)
        // The account_name extra fills in the user name field.
        manager.accountLogin(callback, Bundle().apply { putString("account_name", "ann") })
        assertEquals("ann", (openPage()!!.page as AccountLoginActivity).usernameView.text.toString())
        manager.autoLogin()
        assertTrue(openPage()!!.page is AutoLoginNoticeActivity)
        // showWeb joins the URL and the query with "?" and opens a WebPage, whose target extra
        // names AccountLoginActivity.
        manager.showWeb("http://127.0.0.1:8477/notice", "a=1")
        val web = openPage()!!
        assertTrue(web.page is WebPage)
        assertEquals("http://127.0.0.1:8477/notice?a=1", web.intent.getStringExtra(WebPage.EXTRA_URL))
        assertEquals(AccountLoginActivity::class.java.name, web.intent.getStringExtra(WebPage.EXTRA_TARGET))
    }
}
