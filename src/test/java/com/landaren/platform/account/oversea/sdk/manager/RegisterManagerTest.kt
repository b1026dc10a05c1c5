/*
 * Drives the SDK's email sign-up against the test server and reads the feature switches that gate
 * it. step and await turn one callback-style call into a blocking step by polling with waitFor
 * until a callback leaves a value, so the steps run in order. Codes are read back from
 * server.state.sentCodes, keyed by email. The switch tests undo their preference and
 * SignInDebugHelper changes in finally.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import android.preference.PreferenceManager
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.account.oversea.sdk.debug.SignInDebugHelper
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.SwitchInfo
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.SwitchStatusMap
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.manager.callback.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import testsupport.AppTest
import testsupport.waitFor

/** Email sign-up (ticket steps and the deprecated flow), and the feature switches that gate it. */
class RegisterManagerTest : AppTest() {

    /** The answer of a deprecated sign-up step: "ok", the masked email, the account, or the failure's code. */
    private class Step : StartEmailSignUpCallback, SendEmailCaptchaCallback, VerifyEmailCaptchaCallback, FinishEmailSignUpCallback {
        /**
         * Null until a callback fires; step waits for it to be non-null, hence "ok" for the
         * no-argument success.
         */
        var answer: Any? = null
        override fun onSuccess(maskedEmail: String) { answer = maskedEmail }
        override fun onSuccess() { answer = "ok" }
        override fun onSuccess(account: Account) { answer = account }
        override fun onFailure(exception: AccountException) { answer = exception.code }
    }

    /**
     * A failure comes back as its Int code, not as an exception, so tests compare it like any
     * other answer.
     */
    private fun step(call: (Step) -> Unit): Any = Step().also { call(it); waitFor { it.answer != null } }.answer!!

    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T { var r: T? = null; call { r = it }; waitFor { r != null }; return r!! }

    private val fail: (AccountException) -> Unit = { throw it }
    /**
     * For outcomes that must not occur: it throws an AssertionError carrying its argument.
     */
    private val no: (Any?) -> Unit = { throw AssertionError(it) }

    @Test
    fun ticketSignUpRegistersWithTheSentCode() {
        // nanoTime gives each run an address the server has not registered yet.
        val email = "s${System.nanoTime()}@example.com"
        // Success yields the ticket, an ignored value and the verification methods; every later
        // step passes the ticket and methods on.
        val (ticket, methods) = await<Pair<String, List<Int>?>> { PorteOSNonUI.createActionTicketOnSignUp(email, null, { t, _, m -> it(t to m) }, fail, no) }
        await<Unit> { PorteOSNonUI.createEmailCaptchaByActonTicket(ticket, null, { it(Unit) }, fail, { no(null) }) }
        // The wrong code "0" must reach the last callback, here the receiver; every other outcome
        // fails through no.
        await<String> { PorteOSNonUI.verifyActionTicketOnSignUp("0", ticket, methods, { no(null) }, fail, { no(null) }, it) }
        val code = server.state.sentCodes[email]!!
        await<Unit> { PorteOSNonUI.verifyActionTicketOnSignUp(code, ticket, methods, { it(Unit) }, fail, { no(null) }, no) }
        val account = await<Account> { PorteOSNonUI.registerByEmail(ticket, email, "Passw0rd!", it, fail, { no(null) }) }
        assertEquals(email to account, account.email to PorteOSNonUI.getCurrentAccount())
        assertEquals("Passw0rd!", server.state.byName(email)!!.password)

        // Replaying the used ticket and the registered email must take each call's last callback;
        // the set ignores the order in which they arrive.
        val used = mutableSetOf<String>()
        PorteOSNonUI.registerByEmail(ticket, email, "Passw0rd!", no, fail) { used += "register" }
        PorteOSNonUI.createEmailCaptchaByActonTicket(ticket, null, { no(null) }, fail) { used += "code" }
        PorteOSNonUI.createActionTicketOnSignUp(email, null, { _, _, _ -> no(null) }, fail) { used += "registered" }
        waitFor { used == setOf("register", "code", "registered") }
    }

    @Test
    fun deprecatedEmailSignUpKeepsItsTicketUntilFinishedOrAborted() {
        PorteOSActivityManager.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val email = "d${System.nanoTime()}@example.com"
        assertEquals(email.take(1) + "***@example.com", step { PorteOSNonUI.startEmailSignUp(email, it) })
        assertEquals("ok", step { PorteOSNonUI.resendEmailCaptcha(it) })
        // A wrong code, and then finishing while unverified, both answer -20003 but keep the
        // ticket: the right code still verifies below.
        assertEquals(-20003, step { PorteOSNonUI.verifyEmailCaptcha("0", it) })
        assertEquals(-20003, step { PorteOSNonUI.finishEmailSignUp("Passw0rd!", arrayListOf(), it) })
        assertEquals("ok", step { PorteOSNonUI.verifyEmailCaptcha(server.state.sentCodes[email]!!, it) })
        val account = step { PorteOSNonUI.finishEmailSignUp("Passw0rd!", arrayListOf("privacy"), it) } as Account
        assertEquals(email to account, server.state.byName(email)!!.email to PorteOSNonUI.getCurrentAccount())

        val other = "a${System.nanoTime()}@example.com"
        step { PorteOSNonUI.startEmailSignUp(other, it) }
        // abortSignUp drops the ticket, so even the code sent for other answers -20003.
        PorteOSNonUI.abortSignUp()
        assertEquals(-20003, step { PorteOSNonUI.verifyEmailCaptcha(server.state.sentCodes[other]!!, it) })
    }

    @Test
    fun featureSwitchesAreTheServersTableUnlessTheLocalSwitchIsOff() {
        // Waits for the fetched table; uiV2 turns non-null once it has arrived.
        waitFor { PorteOSNonUI.getFeatureSwitch().uiV2 != null }
        val s = SwitchInfo(listOf("napvn"), true)
        assertEquals(SwitchStatusMap(s, s, s, s, s, s, s, s, s), PorteOSNonUI.getFeatureSwitch())
        // The SDK reads the app's default preferences through the context it was initialised with.
        val prefs = PreferenceManager.getDefaultSharedPreferences(PorteOSInfo.applicationContext)
        // commit writes synchronously, so the next read already sees the switch off.
        prefs.edit().putBoolean("open_feature_switch", false).commit()
        try {
            val on = SwitchInfo(listOf(), true)
            // With it off, all nine entries read as an empty list with true, whatever the server
            // sent.
            assertEquals(SwitchStatusMap(on, on, on, on, on, on, on, on, on), PorteOSNonUI.getFeatureSwitch())
        } finally {
            prefs.edit().remove("open_feature_switch").commit()
        }
    }

    @Test
    fun uiV2FollowsTheFeatureSwitchUnlessTheDebugSwitchDecides() {
        waitFor { PorteOSNonUI.getFeatureSwitch().uiV2 != null }
        assertEquals(true, PorteOSNonUI.isUiV2Enable())
        // With enableUiSwitch on, enableUiV2 decides over the feature switch's true.
        SignInDebugHelper.enableUiSwitch = true
        SignInDebugHelper.enableUiV2 = false
        try {
            assertEquals(false, PorteOSNonUI.isUiV2Enable())
        } finally {
            SignInDebugHelper.enableUiSwitch = false
        }
    }
}
