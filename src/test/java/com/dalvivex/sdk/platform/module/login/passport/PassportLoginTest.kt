/*
 * Drives the game's login through the SDK's passport pages end to end, as GameActivity calls it.
 * One GameActivity is built fresh per test, and its `results` list, which records toasts and login
 * outcomes, is what the assertions read. Since the SDK starts pages by intent, each page is
 * created from the next matching intent the app started. Dialogs and web views are found through
 * Robolectric's shadows, and the helpers poll all of this with `waitFor` because answers arrive
 * asynchronously. Accounts are added to `server.state` with flags that steer how the server
 * answers their login. `game.login()` must run before any page lookup, since the page's intent
 * only exists once login has started.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.dalvivex.sdk.platform.SchemeActivity
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.login.AccountLoginActivity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.ReactivateAccountActivity
import com.dalvivex.sdk.platform.module.login.SelectUiActivity
import com.dalvivex.sdk.platform.module.login.agent.TwitterLoginAgent
import com.dalvivex.sdk.platform.pluginui.selectaccount.SelectAccountComboUIEvent
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import com.landaren.platform.account.oversea.sdk.webview.PorteOSWebView
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge
import com.porteos.AccountManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.launcher.GameActivity
import standin.partner.StandInPartnerAppActivity
import standin.server.StandInAccount
import standin.thirdparty.StandInThirdPartySignIn
import testsupport.AppTest
import testsupport.waitFor

/** The game's login through the passport, against the stand-in servers, as GameActivity calls it. */
class PassportLoginTest : AppTest() {
    /**
     * Rebuilt in every `setUp`, so `results` and success counts start empty in each test.
     */
    private lateinit var game: GameActivity

    @Before
    fun setUp() {
        // `setup()` runs create, start and resume, so the activity is the resumed one when the SDK
        // starts its pages.
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // The account SDK is started once per JVM: its activity tracker follows the first test's Application only.
        PorteOSActivityManager.currentActivity = game
        // The SDK's account state outlives the activity, so each test starts with no current
        // account.
        AccountManager.clearCurrentAccount(false)
    }

    /**
     * A nanoTime-based email keeps addresses unique across tests in the same JVM. For example,
     * `account("ban")` yields an account whose password login the test below expects to end in the
     * ban dialog.
     */
    private fun account(vararg flags: String): StandInAccount =
        server.state.addAccount("t${System.nanoTime()}@example.com", "Passw0rd!").also { it.flags += flags }

    /**
     * The count is cumulative over the whole test, so `waitSuccess(n)` takes a running total. For
     * example, the fourth login in a test waits for 4.
     */
    private fun successes() = game.results.filter { it.startsWith("login: success") }

    /**
     * When `waitFor` gives up with IllegalStateException, it is rethrown as an AssertionError that
     * carries everything the game recorded, so a timeout shows what happened instead.
     */
    private fun waitSuccess(n: Int) = try {
        waitFor { successes().size >= n }
    } catch (e: IllegalStateException) {
        throw AssertionError("game saw ${game.results}", e)
    }

    /**
     * This is the exact line `game.results` holds for a toast of the SDK's localized string `key`.
     */
    private fun toast(key: String) = "toast: " + OSTools.getString(key)

    /** The next activity the app started that matches (those before it are dropped). */
    private fun started(match: (Intent) -> Boolean): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var found: Intent? = null
        // Drains `nextStartedActivity` until it returns null, stopping at the first intent that
        // matches. Intents before the match are consumed and lost, while those after it stay
        // queued for the next call. It is retried because the start can happen later, on another
        // thread.
        waitFor { found = generateSequence { app.nextStartedActivity }.firstOrNull(match); found != null }
        return found!!
    }

    /** The SDK page [T] the app opened, created as the system would. */
    private inline fun <reified T> sdk(): SdkActivity =
        Robolectric.buildActivity(SdkActivity::class.java, started { it.getStringExtra("model") == T::class.java.name }).setup().get()

    /**
     * SdkActivity hosts the page class named in its "model" extra, so this cast holds only because
     * `sdk<T>()` matched that extra against the same T.
     */
    private inline fun <reified T> page(): T = sdk<T>().page as T

    /**
     * Empty strings are passed on as they are, so the page's own field checks can be exercised.
     */
    private fun AccountLoginActivity.login(name: String, password: String) {
        usernameView.setText(name)
        passwordView.setText(password)
        loginButton.performClick()
    }

    /**
     * Delivers `intent` to SchemeActivity as if the system had opened a link.
     */
    private fun deepLink(intent: Intent) = Robolectric.buildActivity(SchemeActivity::class.java, intent).setup()

    /** The alert dialog shown last (not the loading one). */
    private fun alert(): AlertDialog {
        // ProgressDialog is itself an AlertDialog, so this waits until the newest dialog is a
        // showing one that is not the loading spinner.
        waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is ProgressDialog && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The web page shown in the latest dialog, and its JS bridge (the page's own calls). */
    private fun webPage(): PorteOSWebView {
        // Depth-first search of the view tree that returns the first PorteOSWebView it meets, or
        // null.
        fun find(v: View): PorteOSWebView? =
            v as? PorteOSWebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The latest dialog may have no window or web view yet right after the action, so the
        // search is retried until it finds one.
        waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.let(::find) != null }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    }

    /**
     * Posts the same JSON the page's script would send through its registered JS interface, asking
     * it to close with `code`.
     */
    private fun PorteOSWebView.closeWeb(code: Int) =
        (shadowOf(this).getJavascriptInterface("MiHoYoSDKInvoke") as JsBridge)
            .postMessage("""{"method":"closeWeb","params":{"code":$code}}""")

    @Test
    fun accountLoginPageChecksItsFieldsThenLogsInByPassword() {
        val a = account()
        game.login()
        val page = page<AccountLoginActivity>()
        // An empty username, then an empty password; each should only toast. The assertion also
        // fixes their order.
        page.login("", "x")
        page.login(a.email, "")
        assertEquals(listOf(toast("username_empty"), toast("password_empty")), game.results.filter { it.startsWith("toast") })
        page.login(a.email, a.password)
        waitSuccess(1)
        // `single()` also proves that no earlier attempt logged in, and `guest=false` marks this
        // as a password login.
        assertTrue(successes().single().contains("uid=${a.aid} guest=false"))
    }

    @Test
    fun banProtectiveBanAndReactivationReachTheirDialogOrPage() {
        game.login()
        val page = page<AccountLoginActivity>()
        page.login(account("ban").email, "Passw0rd!")
        // The server's ban message is shown verbatim as the dialog text.
        assertEquals("this account is banned", shadowOf(alert()).message)
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val locked = account("protective_ban")
        page.login(locked.email, locked.password)
        // The ban dialog may still be the latest one, so the test waits until the shown alert
        // carries the reset-password text.
        waitFor { shadowOf(alert()).message.contains("reset the password") }
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val forgot = shadowOf(webPage()).lastLoadedUrl
        // The forgot-password page must carry the locked account's email, URI-encoded because of
        // the '@'.
        assertTrue(forgot, forgot.contains("forgot-password.html") && forgot.contains(Uri.encode(locked.email)))

        page.login(account("deactivated").email, "Passw0rd!")
        waitFor { game.shownInterface == MDKOSRouter.REACTIVATION }
        // A deactivated account is routed to the reactivation interface without ever reporting
        // success.
        assertTrue(successes().isEmpty())
    }

    @Test
    fun thirdPartyLoginsOfNewAndBindEmailUsersEndInOnSuccess() {
        // Each provider is tried with a brand-new user. The index `i` keeps the cumulative success
        // count in step, so the third provider waits for 3.
        for ((i, type) in listOf(ThirdPartyType.GOOGLE, ThirdPartyType.FACEBOOK, ThirdPartyType.TWITTER).withIndex()) {
            // A new user without an email: the game's bind-email notice comes before the login ends.
            game.login()
            val token = StandInThirdPartySignIn.signIn(server, type, "u${System.nanoTime()}")
            // Sends the "Third" action with the provider code and token, exactly as a plugin UI
            // would.
            ReplaceableUIManager.dispatchAction("Login.OverseaAccountLogin", "Third", JSONObject().put("type", type.typeCode).put("token", token), null)
            // Confirms the bind-email notice, which has to be answered before the login ends.
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitSuccess(i + 1)
            // Whichever server account got this provider linked must be the uid reported in the
            // i-th success.
            assertTrue(server.state.accounts.any { it.thirdParties[type.typeCode] != null && successes()[i].contains("uid=${it.aid} ") })
            // Removes the saved account and clears the current one, so the next provider starts
            // from a fresh login rather than the saved-account list.
            LoginManager.getInstance().accountEntityDao.deleteByUid(successes()[i].substringAfter("uid=").substringBefore(" "))
            AccountManager.clearCurrentAccount(false)
        }
        // A linked user the server asks to bind an email: the login ends when the bind-email page closes.
        val linked = account("bind_email").also { it.thirdParties[ThirdPartyType.GOOGLE.typeCode] = "linked${it.aid}" }
        game.login()
        ReplaceableUIManager.dispatchAction("Login.OverseaAccountLogin", "Third",
            JSONObject().put("type", ThirdPartyType.GOOGLE.typeCode).put("token", StandInThirdPartySignIn.signIn(server, ThirdPartyType.GOOGLE, "linked${linked.aid}")), null)
        webPage().closeWeb(-20452)
        // Three successes came from the loop, so this login is the fourth and sits at index 3.
        waitSuccess(4)
        assertTrue(successes()[3].contains("uid=${linked.aid} "))
    }

    private fun otherAccount() {
        val others = ArrayList<View>()
        // Finds the button on the saved-accounts list by its localized text. `single()` fails if
        // there is none or more than one.
        sdk<SelectUiActivity>().window.decorView.findViewsWithText(others, OSTools.getString("other_account_button"), View.FIND_VIEWS_WITH_TEXT)
        others.single().performClick()
    }

    @Test
    fun pickingSavedAccountsInTheListLogsThemIn() {
        val (a, b) = account() to account()
        game.login()
        // A guest login first, so a guest entry is saved alongside the two password accounts.
        page<AccountLoginActivity>().guestButton.performClick()
        waitSuccess(1)
        // Takes the text between "uid=" and the next space; "login: success uid=42 guest=true"
        // gives "42".
        val guestUid = successes()[0].substringAfter("uid=").substringBefore(" ")
        for ((n, user) in listOf(a, b).withIndex()) { // two passport accounts signed in one after the other
            game.logout()
            game.login()
            // Once accounts are saved, login opens the list, so the path to the password page goes
            // through "other account".
            otherAccount()
            page<AccountLoginActivity>().login(user.email, user.password)
            waitSuccess(2 + n)
        }
        for ((n, uid) in listOf(a.aid.toString(), b.aid.toString(), guestUid).withIndex()) {
            game.logout()
            game.login()
            // Each saved entry's button is tagged with its uid. Successes 4 to 6 sit at indices 3
            // to 5, and only the third pick, the guest, reports `guest=true`.
            sdk<SelectUiActivity>().window.decorView.findViewWithTag<Button>(uid).performClick()
            waitSuccess(4 + n)
            assertTrue(successes()[3 + n].contains("uid=$uid guest=${n == 2}"))
            // For the passport accounts, the current entity must hold the game token the server
            // issued to that account.
            if (n < 2) assertEquals(listOf(a, b)[n].tokens["game_token"], SdkConfig.getInstance().currentAccountEntity.token)
        }
    }

    @Test
    fun backingOutOfTheLoginPageOrTheListEndsTheLoginInOnCancel() {
        val canceled = { game.results.count { it == "login: canceled" } }
        game.login()
        // Backing out of the login page is the first cancel.
        sdk<AccountLoginActivity>().onBackPressed()
        assertEquals(1, canceled())
        game.login()
        // A guest login saves an account, so the next login opens the list instead of the login
        // page.
        page<AccountLoginActivity>().guestButton.performClick()
        waitSuccess(1)
        game.logout()
        game.login()
        val list = sdk<SelectUiActivity>()
        list.onBackPressed()
        assertTrue(list.isFinishing)
        assertEquals(2, canceled())
        // The plugin UI's Close on either interface.
        for (id in listOf(SelectAccountComboUIEvent.INTERFACE_ID, "Login.OverseaAccountLogin")) {
            game.login()
            ReplaceableUIManager.dispatchAction(id, "Close", null, null)
        }
        assertEquals(4, canceled())
    }

    @Test
    fun crossAppSignInLogsIn_andAWrongLifecycleIdIsRefused() {
        // The partner activity signs in as this account against the same server.
        StandInPartnerAppActivity.server = server
        StandInPartnerAppActivity.signedInAccount = account()
        game.login()
        AuthLoginManager.openHoYoLab("Login.OverseaAccountLogin")
        // Creates the partner app's activity from the intent the SDK started for it. That activity
        // then answers with the callback intent picked up next.
        Robolectric.buildActivity(StandInPartnerAppActivity::class.java, started { it.data?.scheme == "hoyolabauth" }).setup()
        val back = started { it.data?.host == "auth" }
        // The same callback with its actionTicket kept but a different lifecycleId must be refused
        // with the `game_auth_failed` toast.
        val wrong = back.data!!.buildUpon().clearQuery()
            .appendQueryParameter("actionTicket", back.data!!.getQueryParameter("actionTicket"))
            .appendQueryParameter("lifecycleId", "another").build()
        deepLink(Intent(back).setData(wrong))
        assertTrue(game.results.contains(toast("game_auth_failed")))
        // The untouched callback then completes the login for the partner's account.
        deepLink(back)
        waitSuccess(1)
        assertTrue(successes().single().contains("uid=${StandInPartnerAppActivity.signedInAccount!!.aid} "))
    }

    @Test
    fun twitterPageDeepLinkGivesTheTokenOnlyForItsMessageId() {
        val got = mutableListOf<String>()
        fun open(): Uri {
            // `got` records each callback of the agent, in order.
            TwitterLoginAgent.login(game, { got += "token $it" }, { got += "failure" })
            return started { it.data?.path?.endsWith("third-party-oauth.html") == true }.data!!
        }
        // The token in the reply is fixed; only `message_id` varies between replies.
        fun reply(messageId: String?) = deepLink(Intent(Intent.ACTION_VIEW,
            Uri.parse("torvinorcomLandaDorNapVn://twitter?message_id=$messageId&token=twitter-u1-abc")))
        open()
        // A reply whose `message_id` is not the page's own.
        reply("another")
        val page = open()
        assertTrue(page.getQueryParameter("scheme")!!.startsWith("torvinor"))
        reply(page.getQueryParameter("message_id"))
        // The first attempt ends in a single failure, and only the reply carrying the current
        // page's `message_id` delivers the token.
        assertEquals(listOf("failure", "token twitter-u1-abc"), got)
    }

    @Test
    fun reactivationLogsBackIn_andAClosedVerifyPageReturnsToTheAccountLogin() {
        val a = account("deactivated")
        game.login()
        page<AccountLoginActivity>().login(a.email, a.password)
        waitFor { game.shownInterface == MDKOSRouter.REACTIVATION }
        // The SDK's own reactivation page, as a game without a plugin UI shows it.
        val reactivate = { Robolectric.buildActivity(SdkActivity::class.java, Intent(game, SdkActivity::class.java)
            .putExtra("model", ReactivateAccountActivity::class.java.name)).setup().get().page as ReactivateAccountActivity }
        // With `risk_verify`, reactivating requires a verification page instead of logging in.
        a.flags += "risk_verify"
        reactivate().reactivateButton.performClick()
        webPage().closeWeb(-20451)
        // Closing the verification page with -20451 returns to the account login page with the
        // email prefilled in its bundle.
        val back = started { it.getStringExtra("model") == AccountLoginActivity::class.java.name }
        assertEquals(a.email, back.getBundleExtra("activity_bundle")!!.getString("account_name"))
        a.flags -= "risk_verify"
        reactivate().reactivateButton.performClick()
        waitSuccess(1)
        // Without the flag, reactivation logs in and the server drops `deactivated` from the
        // account.
        assertTrue(successes().single().contains("uid=${a.aid} ") && "deactivated" !in a.flags)
    }
}
