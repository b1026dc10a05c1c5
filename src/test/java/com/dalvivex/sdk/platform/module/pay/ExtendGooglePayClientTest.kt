/*
 * Tests ExtendGooglePayClient's purchase flow with the game's plugin UI handling login (passport
 * off) and StandInBilling answering the billing calls. `pay()` builds a client, records its
 * callback as "success/cancel/failed …" strings in `outcomes`, and starts the purchase.
 * `openPayPage()` then creates the PayActivity page the client asked for, which is what drives
 * billing. `login()` returns the server account so a test can change its flags between purchases.
 * `tearDown` resets the billing switch and the product config, both of which outlive a test.
 */
package com.dalvivex.sdk.platform.module.pay

import android.app.*
import android.content.DialogInterface
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.utils.OSTools.getString as s
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.ExtendGooglePayClient
import com.dalvivex.sdk.platform.pluginui.ACCOUNT_LOGIN
import com.dalvivex.sdk.platform.pluginui.GamePluginUI
import com.landaRen.support.http.APIException
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.dialog.OneButtonDialog
import com.landaren.combo.net.rxadapter.HttpException
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.billing.StandInBilling
import standin.server.StandInAccount
import testsupport.AppTest
import testsupport.withoutInit
import testsupport.waitFor
import java.net.SocketTimeoutException
import java.util.Collections

class ExtendGooglePayClientTest : AppTest() {
    private val ui = GamePluginUI()
    /**
     * Synchronized because the pay callbacks may arrive off the test thread.
     */
    private val outcomes = Collections.synchronizedList(mutableListOf<String>())
    /**
     * The description the client reports when billing ends without payment; it shows up in both
     * the cancel and the failure outcome.
     */
    private val canceled = "Launching billing failed | user canceled"

    @Before
    fun setUp() = ui.takeOver(passport = false)

    @After
    fun tearDown() {
        StandInBilling.completePurchases = false
        ConfigCenter.prodConfig().update(emptyMap())
    }

    /**
     * Every purchase is 100 in USD. Only the product id varies, and it is also used as the name.
     */
    private fun pay(productId: String = "coins_100") = ExtendGooglePayClient().apply {
        this.productId = productId
        productName = productId
        amount = 100
        currency = "USD"
        setCallback(object : PayCallback {
            override fun onSuccess(platformOrderId: String?) { outcomes += "success $platformOrderId" }
            override fun onCancel(cancelDesc: String?) { outcomes += "cancel $cancelDesc" }
            override fun onFailed(code: Int, errMsg: String?, failedDesc: String?) { outcomes += "failed $code $errMsg ($failedDesc)" }
        })
        pay()
    }

    /**
     * Waits for any login outcome, so the account is signed in before a purchase is made.
     */
    private fun login(vararg flags: String): StandInAccount =
        ui.login(server, *flags).also { waitFor { ui.loginOutcomes.isNotEmpty() } }

    /** Creates the pay page the SDK started, as Android would. */
    private fun openPayPage(): ActivityController<SdkActivity>? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains started activities up to the first PayActivity intent. A null result means no pay
        // page was ever started.
        val intent = generateSequence { app.nextStartedActivity }.firstOrNull { it.getStringExtra("model") == PayActivity::class.java.name }
        return intent?.let { Robolectric.buildActivity(SdkActivity::class.java, it).setup() }
    }

    /**
     * Only a dialog that is showing and is not the loading spinner counts.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !is ProgressDialog }

    @Test
    fun purchasesBeforeInitLoginByGuestOrWithoutProductFail() {
        // The four failures checked below come in this order: before init, empty product id, no
        // current account, and a guest account.
        withoutInit { pay() }
        login()
        pay("")
        SdkConfig.getInstance().clearCurrentAccountEntity(true)
        pay()
        ui.startLogin()
        ui.act(ACCOUNT_LOGIN, "Guest")
        // Waits for the current account to have type 3, which the guest action leaves.
        waitFor { SdkConfig.getInstance().currentAccountEntity?.type == 3 }
        pay()
        assertEquals(
            listOf("failed -999 ${s("network_json_error")} (${s("init_first")})", "failed -999 ${s("network_json_error")} (empty productId)",
                "failed -999 ${s("login_first")} (${s("login_first")})", "failed -999 ${s("guest_pay_error")} (${s("guest_pay_error")})"),
            outcomes
        )
        // None of the four purchases got as far as opening a pay page.
        assertNull(openPayPage())
        // The SDK does not toast the guest error itself.
        assertTrue(ShadowToast.getTextOfLatestToast() != s("guest_pay_error")) // the plugin UI tells the player
    }

    @Test
    fun unpaidPurchaseEndsInCancelOrFailureAsTheSettingSays() {
        login()
        pay() // the config the app ships reports the cancel
        openPayPage()
        waitFor { outcomes.size == 1 }
        // An empty product config turns the same unpaid purchase into a failure, with the cancel
        // text as its description.
        ConfigCenter.prodConfig().update(emptyMap())
        pay()
        openPayPage()
        waitFor { outcomes.size == 2 }
        assertEquals(listOf("cancel $canceled", "failed -999 ${s("network_json_error")} ($canceled)"), outcomes)
    }

    @Test
    fun completedPurchaseGivesTheOrderIdAndTerminateThenNothing() {
        login()
        // With this switch, the billing flow completes instead of being canceled.
        StandInBilling.completePurchases = true
        pay("gems_5")
        val page = openPayPage()!!
        waitFor { outcomes.isNotEmpty() }
        // Destroying the page after success must add no further outcome, which the size check
        // below confirms.
        page.pause().stop().destroy()
        val orderId = outcomes[0].removePrefix("success ")
        // The order id is "O" followed by digits.
        assertTrue(outcomes[0], Regex("O\\d+").matches(orderId))
        assertEquals("gems_5", StandInBilling.purchases.last().first)
        // The billing purchase's second field starts with the order id and a dot.
        assertTrue(StandInBilling.purchases.last().second.startsWith("$orderId."))
        assertEquals(1, outcomes.size)
    }

    @Test
    fun terminateOfAnOpenPaymentReportsOneFailure() {
        login("pay_risk")
        pay()
        val page = openPayPage()!!
        // `pay_risk` holds the order behind a one-button dialog.
        waitFor { latestDialog() is OneButtonDialog }
        val payPage = page.get().page!!
        page.pause().stop().destroy()
        // The page is destroyed while the risk dialog is open, and this must report exactly one
        // failure.
        payPage.onDestroy()
        assertEquals(listOf("failed -999 ${s("network_json_error")} (支付异常终止)"), outcomes)
    }

    @Test
    fun orderAnswersWithoutNumberOrWithRiskOrInvalidToken() {
        val account = login("pay_no_order")
        // `pay_no_order` leads to a failure with "empty orderId!".
        pay()
        openPayPage()
        waitFor { outcomes.size == 1 }
        account.flags.remove("pay_no_order")
        account.flags += "pay_risk"
        pay()
        openPayPage()
        waitFor { latestDialog() is OneButtonDialog }
        (latestDialog() as OneButtonDialog).view.button.performClick()
        account.flags.remove("pay_risk")
        // Without a game token, the order is refused as "token invalid" behind an alert.
        account.tokens.remove("game_token")
        pay()
        openPayPage()
        waitFor { latestDialog() is AlertDialog }
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { outcomes.size == 3 }
        assertEquals(
            listOf("failed -999 ${s("network_json_error")} (empty orderId!)", "cancel order refused: pay_risk", "cancel token invalid"),
            outcomes
        )
        // The invalid-token answer also clears the current account.
        assertNull(SdkConfig.getInstance().currentAccountEntity)
    }

    @Test
    fun getErrMsgMapsEachExceptionKind() {
        val client = ExtendGooglePayClient()
        // An APIException gives its message, or `network_json_error` when it has none. An
        // OSException with "no product" maps to `user_payment_failed`, while the cancel text maps
        // to `network_json_error`. HTTP errors and timeouts ask to check the network, and anything
        // else, null included, maps to `network_json_error`.
        assertEquals(
            listOf("order refused", s("network_json_error"), s("user_payment_failed"), s("network_json_error"), s("check_network"),
                s("check_network"), s("network_json_error"), s("network_json_error")),
            listOf(APIException(-1, "order refused"), APIException(-1, null), OSException(1, "Launching billing failed | no product"),
                OSException(1, canceled), HttpException(500, "down"), SocketTimeoutException(), IllegalStateException(), null)
                .map { client.getErrMsg(it) }
        )
    }
}
