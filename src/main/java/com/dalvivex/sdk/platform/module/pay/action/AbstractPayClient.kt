/*
 * Holds one purchase's product and order fields and runs its life cycle. pay() records tracking
 * and report data, and check() rejects the request unless the SDK is initialised, an account is
 * logged in, the account is not of type 3 and productId is set; only then is SdkActivity opened
 * with this client as a serialized extra. The outcome comes back through onSuccess, onCancel or
 * onFailure, each of which reports it, forwards it to the PayCallback and clears payFlag, which
 * terminate() reads to report an unfinished payment as failed. Because the callback is transient
 * and lost in the serialized copy, the companion keeps the launching instance so live() can return
 * it in place of the copy. Most accessors and methods first offer their call to the companion's
 * RuntimeDirector under a fixed index.
 */
package com.dalvivex.sdk.platform.module.pay.action

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.http.APIException
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.support.ToastUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.PayScene
import com.dalvivex.sdk.platform.module.init.InitManager
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.PayEvent
import java.io.Serializable
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Serializable so an instance can travel as an Intent extra; subclasses supply the tracking pay
 * type and the pay flow itself.
 */
abstract class AbstractPayClient : Serializable {
    /** 消耗金额 用于归因上报 */
    var amount: Int = 0
        get() {
            // When m__m is set and isRedirect reports true for this accessor's index, the read is
            // served by invocationDispatch and the backing field is skipped. Properties use an
            // even index for the getter and the next odd one for the setter, from 0 for amount to
            // 21 for expend.
            val director = m__m
            if (director != null && director.isRedirect(0)) {
                return director.invocationDispatch(0, this, *ArrayHelper.EMPTY) as Int
            }
            return field
        }
        set(value) {
            // A redirected write returns early, so the backing field keeps its old value.
            val director = m__m
            if (director != null && director.isRedirect(1)) {
                director.invocationDispatch(1, this, value)
                return
            }
            field = value
        }

    /** 商品名称 */
    var productName: String? = ""
        get() {
            val director = m__m
            if (director != null && director.isRedirect(2)) {
                return director.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(3)) {
                director.invocationDispatch(3, this, value)
                return
            }
            field = value
        }

    /** 商品ID */
    var productId: String? = ""
        get() {
            val director = m__m
            if (director != null && director.isRedirect(4)) {
                return director.invocationDispatch(4, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(5)) {
                director.invocationDispatch(5, this, value)
                return
            }
            field = value
        }

    /** 币种 */
    var currency: String? = ""
        get() {
            val director = m__m
            if (director != null && director.isRedirect(6)) {
                return director.invocationDispatch(6, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(7)) {
                director.invocationDispatch(7, this, value)
                return
            }
            field = value
        }

    /** 商品描述 */
    var productDesc: String? = ""
        get() {
            val director = m__m
            if (director != null && director.isRedirect(8)) {
                return director.invocationDispatch(8, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(9)) {
                director.invocationDispatch(9, this, value)
                return
            }
            field = value
        }

    /** 商品类型 */
    var productType: String = ""
        get() {
            val director = m__m
            if (director != null && director.isRedirect(10)) {
                return director.invocationDispatch(10, this, *ArrayHelper.EMPTY) as String
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(11)) {
                director.invocationDispatch(11, this, value)
                return
            }
            field = value
        }

    /** 订单号 */
    var orderId: String? = ""
        get() {
            val director = m__m
            if (director != null && director.isRedirect(12)) {
                return director.invocationDispatch(12, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(13)) {
                director.invocationDispatch(13, this, value)
                return
            }
            field = value
        }

    /** 支付结果通知URL */
    var notifyUrl: String? = ""
        get() {
            val director = m__m
            if (director != null && director.isRedirect(14)) {
                return director.invocationDispatch(14, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(15)) {
                director.invocationDispatch(15, this, value)
                return
            }
            field = value
        }

    /**
     * addBaseReportData includes neither this field nor bizMeta, so neither reaches the payment
     * reports.
     */
    var goodsPlat: String? = ""
        get() {
            val director = m__m
            if (director != null && director.isRedirect(16)) {
                return director.invocationDispatch(16, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(17)) {
                director.invocationDispatch(17, this, value)
                return
            }
            field = value
        }

    var bizMeta: String? = ""
        get() {
            val director = m__m
            if (director != null && director.isRedirect(18)) {
                return director.invocationDispatch(18, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(19)) {
                director.invocationDispatch(19, this, value)
                return
            }
            field = value
        }

    /**
     * Unlike goodsPlat and bizMeta, this field is reported by addBaseReportData, under the key
     * "expend".
     */
    var expend: String? = ""
        get() {
            val director = m__m
            if (director != null && director.isRedirect(20)) {
                return director.invocationDispatch(20, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val director = m__m
            if (director != null && director.isRedirect(21)) {
                director.invocationDispatch(21, this, value)
                return
            }
            field = value
        }

    /** 购买成功 */
    fun onSuccess(platformOrderId: String?) {
        val director = m__m
        if (director != null && director.isRedirect(28)) {
            director.invocationDispatch(28, this, platformOrderId)
            return
        }
        // A null platform order id is reported and sent to attribution as an empty string, while
        // the callback still receives the null.
        dataReportClient.reportSuccess(PayScene.PayEnd.name, "pay success", platformOrderId ?: "")
        callback?.onSuccess(platformOrderId)
        // Clearing payFlag here means a later terminate() finds nothing pending and reports no
        // second outcome.
        payFlag = false
        val payType = getTrackPayType()
        // attributionInternal() may return null, in which case nothing is sent to attribution but
        // tracking still runs. Example: amount 499 with a TYPE_GOOGLE pay type gives
        // currencyAmount "499" and paymentType "Googlepay"; any other pay type gives "unknown".
        ComboInternal.attributionInternal()?.reportPay(
            mapOf(
                "currencyAmount" to amount.toString(),
                "currencyType" to (currency ?: ""),
                "paymentType" to if (payType == PayEvent.TYPE_GOOGLE) "Googlepay" else "unknown",
                "transactionId" to (platformOrderId ?: ""),
                "productID" to (productId ?: "")
            )
        )
        MDKOSTracker.trackPay(payType, PayEvent.STAGE_PAY_SUCCESS)
    }

    /** 购买取消 */
    fun onCancel(cancelDesc: String? = "") {
        val director = m__m
        if (director != null && director.isRedirect(29)) {
            director.invocationDispatch(29, this, cancelDesc)
            return
        }
        // A null cancelDesc is interpolated as the text "null", giving "pay cancel | null". A
        // cancel is tracked under STAGE_PAY_FAILURE, the same as a failure.
        dataReportClient.reportFailure(PayScene.PayEnd.name, null, "pay cancel | $cancelDesc")
        callback?.onCancel(cancelDesc)
        payFlag = false
        MDKOSTracker.trackPay(getTrackPayType(), PayEvent.STAGE_PAY_FAILURE)
    }

    /** 购买失败 */
    fun onFailure(errMsg: String?, failedDesc: String? = "", code: Int = -999) {
        val director = m__m
        if (director != null && director.isRedirect(30)) {
            director.invocationDispatch(30, this, errMsg, failedDesc, code)
            return
        }
        // Only failedDesc goes into the report text; errMsg and code reach only the callback, with
        // code -999 when the caller gives none.
        dataReportClient.reportFailure(PayScene.PayEnd.name, null, "pay failure | $failedDesc")
        callback?.onFailed(code, errMsg, failedDesc)
        payFlag = false
        MDKOSTracker.trackPay(getTrackPayType(), PayEvent.STAGE_PAY_FAILURE)
    }

    /**
     * Transient, so a deserialized copy of this client, such as the one read back from the pay
     * page's Intent extra, has a null callback. live() is how code reaches the instance that still
     * holds it.
     */
    @Transient
    private var callback: PayCallback? = null

    /** 支付flag */
    private var payFlag = false

    /**
     * Subclasses return the PayEvent type used for every MDKOSTracker call and for choosing
     * paymentType in onSuccess.
     */
    abstract fun getTrackPayType(): Int

    fun getErrMsg(throwable: Throwable?): String {
        val director = m__m
        if (director != null && director.isRedirect(31)) {
            return director.invocationDispatch(31, this, throwable) as String
        }
        // Maps a throwable to a localized string. API errors show their own description when it is
        // non-empty, some billing launch failures show user_payment_failed, and the four network
        // error types show check_network. Everything else, including a null throwable, falls back
        // to network_json_error.
        return when (throwable) {
            is APIException -> {
                throwable.describe.ifEmpty { OSTools.getString("network_json_error") }
            }
            is OSException -> {
                // Example: "Launching billing failed | item unavailable" gives
                // user_payment_failed, while the exact text "Launching billing failed | user
                // canceled" or a null message gives network_json_error.
                if (throwable.message?.startsWith("Launching billing failed") == true && !TextUtils.equals(throwable.message, "Launching billing failed | user canceled")) {
                    OSTools.getString("user_payment_failed")
                } else {
                    OSTools.getString("network_json_error")
                }
            }
            is HttpException -> {
                OSTools.getString("check_network")
            }
            is UnknownHostException -> {
                OSTools.getString("check_network")
            }
            is SocketTimeoutException -> {
                OSTools.getString("check_network")
            }
            is ConnectException -> {
                OSTools.getString("check_network")
            }
            else -> {
                OSTools.getString("network_json_error")
            }
        }
    }

    fun getCallback(): PayCallback? {
        val director = m__m
        if (director != null && director.isRedirect(22)) {
            return director.invocationDispatch(22, this, *ArrayHelper.EMPTY) as PayCallback?
        }
        return callback
    }

    /**
     * Set this on the instance before pay(), because the copy carried in the Intent has no
     * callback.
     */
    fun setCallback(value: PayCallback?) {
        val director = m__m
        if (director != null && director.isRedirect(23)) {
            director.invocationDispatch(23, this, value)
            return
        }
        callback = value
    }

    /**
     * One reporter per client, shared by pay(), addBaseReportData and the three outcome methods.
     */
    private val dataReportClient = BusinessDataReportClient()

    /**
     * Returns the same reporter instance that pay() and the outcome methods use.
     */
    fun getDataReportClient(): BusinessDataReportClient {
        val director = m__m
        if (director != null && director.isRedirect(24)) {
            return director.invocationDispatch(24, this, *ArrayHelper.EMPTY) as BusinessDataReportClient
        }
        return dataReportClient
    }

    fun pay() {
        val director = m__m
        if (director != null && director.isRedirect(25)) {
            director.invocationDispatch(25, this, *ArrayHelper.EMPTY)
            return
        }

        // Tracking and reportStarting happen before the checks, so a request rejected by check()
        // still records a start, followed by a failure through onFailure.
        MDKOSTracker.trackPay(getTrackPayType(), PayEvent.STAGE_PAY)
        // Set before check() runs. A rejection clears it again via onFailure, so terminate() acts
        // only on a request that passed the checks and still awaits an outcome.
        payFlag = true
        // Called before reportStarting, so the product, order and game fields are already set on
        // the reporter when the start is reported.
        addBaseReportData()
        dataReportClient.reportStarting(PayScene.PayStart.name)
        check(PayAction(this))
    }

    /** 校验通过后拉起支付页面 */
    private class PayAction(private val client: AbstractPayClient) : () -> Unit {
        /**
         * PayAction consults its own companion director under index 0, separate from the outer
         * class's indices.
         */
        override fun invoke() {
            val director = PayAction.m__m
            if (director != null && director.isRedirect(0)) {
                director.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                return
            }

            // Runs only when check() reaches its last step.
            client.startPayActivity()
        }

        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }
    }

    /**
     * Subclasses supply the flow that runs for a given activity and PayModel.
     */
    abstract fun startPayFlow(activity: Activity, payModel: PayModel)

    private fun startPayActivity() {
        val director = m__m
        if (director != null && director.isRedirect(26)) {
            director.invocationDispatch(26, this, *ArrayHelper.EMPTY)
            return
        }
        // The page is started from whichever activity ComboApplication reports as current, not
        // from one passed in by the caller.
        val currentActivity = ComboApplication.getCurrentActivity()
        val intent = Intent(currentActivity, SdkActivity::class.java)
        intent.putExtra("model", "com.dalvivex.sdk.platform.module.pay.PayActivity")
        // The extra is this client in serialized form. On the receiving side it is a copy with no
        // callback, which is why open is set just below.
        intent.putExtra("pay", this)
        // Recorded before startActivity, so live() returns this instance by the time the page
        // reads its extra.
        open = this
        // Assigning flags replaces any earlier flags with SINGLE_TOP alone.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        currentActivity.startActivity(intent)
    }

    private fun check(function: () -> Unit) {
        val director = m__m
        if (director != null && director.isRedirect(27)) {
            director.invocationDispatch(27, this, function)
            return
        }

        // Checks run in a fixed order and stop at the first failure: init, login, guest account,
        // then product id. Each failure goes through onFailure, so the callback hears of it and
        // payFlag is cleared.
        if (!InitManager.isInit()) {
            onFailure(OSTools.getString("network_json_error"), OSTools.getString("init_first"))
            return
        }

        val account = SdkConfig.getInstance().currentAccountEntity
        // With no current account, login_first is used as both the message and the description.
        if (null == account) {
            onFailure(OSTools.getString("login_first"), OSTools.getString("login_first"))
            return
        }

        // 游客账号不能支付
        if (account.type == 3) {
            val netMsg = OSTools.getString("guest_pay_error")
            // The toast appears only when no replaceable plugin UI is registered; onFailure runs
            // either way.
            if (!ReplaceableUIManager.hasRegisterPluginUi) {
                ToastUtils.show(netMsg)
            }
            onFailure(netMsg, netMsg)
            return
        }

        // TextUtils.isEmpty treats both null and "" as empty, so a productId left at its default
        // "" fails here.
        if (TextUtils.isEmpty(productId)) {
            onFailure(OSTools.getString("network_json_error"), "empty productId")
            return
        }

        // Reached only after every check passes. From pay(), this is PayAction, which opens the
        // pay page.
        function()
    }

    fun terminate() {
        val director = m__m
        if (director != null && director.isRedirect(33)) {
            director.invocationDispatch(33, this, *ArrayHelper.EMPTY)
            return
        }
        // Reports an interrupted payment as a failure only while payFlag is still set. Once any
        // outcome has cleared the flag, calling terminate() does nothing.
        if (payFlag) {
            onFailure(OSTools.getString("network_json_error"), "支付异常终止")
        }
    }

    fun addBaseReportData() {
        val director = m__m
        if (director != null && director.isRedirect(32)) {
            director.invocationDispatch(32, this, *ArrayHelper.EMPTY)
            return
        }
        // Null strings are sent as empty strings, and amount is sent as an Int. The "uid" key
        // takes its value from gameConfig.roleId.
        dataReportClient.setData(
            "productId" to (productId ?: ""),
            "productDesc" to (productDesc ?: ""),
            "productType" to productType,
            "orderId" to (orderId ?: ""),
            "notifyUrl" to (notifyUrl ?: ""),
            "expend" to (expend ?: ""),
            "amount" to amount,
            "productName" to (productName ?: ""),
            "currency" to (currency ?: ""),
            "region" to SdkConfig.getInstance().gameConfig.region,
            "uid" to SdkConfig.getInstance().gameConfig.roleId,
            "game" to SdkConfig.getInstance().gameConfig.gameKey
        )
    }

    companion object {
        /**
         * When null, each accessor and method runs its own body; when set, it decides per index
         * whether to take the call.
         */
        @JvmField
        var m__m: RuntimeDirector? = null

        /** The client whose pay page is open: the page's extra is a copy once the intent is parcelled. */
        private var open: AbstractPayClient? = null

        /**
         * Returns the launching instance when one is recorded, otherwise the given copy. open is
         * replaced each time a pay page is started, so it refers to the most recent launch.
         */
        fun live(copy: AbstractPayClient): AbstractPayClient = open ?: copy
    }
}
