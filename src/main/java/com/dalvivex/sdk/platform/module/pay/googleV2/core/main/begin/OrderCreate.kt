/*
 * Creates the server order before Google Play billing. execute returns an Observable whose
 * subscription stores the subscriber, reports and tracks the start, builds order params, wraps the
 * client's fields in PayData, shows loading and hands the work to the external
 * ICreateOrderComponent with this object as callback. onSuccess or onError then dismisses loading,
 * reports the result and ends the stream through the stored subscriber. A GoogleOrder is emitted
 * only when the order number is non-empty. subscriber and orderParams are lateinit fields set only
 * inside the subscribe block, so a callback arriving before subscription throws
 * UninitializedPropertyAccessException, and a second subscription overwrites both fields.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.begin

import android.app.Activity
import android.text.TextUtils

import com.torvinor.forMDKOS.data.PayData
import com.landaRen.support.http.APIException
import com.landaRen.support.http.CloudGameException
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.CountryUtils
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.constants.PayScene
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.googleV2.core.ICreateOrderComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.ExtendGooglePayClient
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base.AbstractLoadingAndErrorTips
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.PayEvent

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers

// internal是与模块内文件同可见
internal class OrderCreate(
    private val externalCreateOrder: ICreateOrderComponent,
    private val payClient: AbstractPayClient,
    private val dataReportClient: BusinessDataReportClient
) : AbstractLoadingAndErrorTips(),
    ICreateOrderComponent.ICallback {

    /**外部流程所需要 */
    lateinit var subscriber: Subscriber<in GoogleOrder>

    /**
     * Used only as text in the success and failure reports.
     */
    lateinit var orderParams: Map<String, Any>

    override fun onSuccess(entity: CreateOrderEntity) {
        dismissLoading()
        // Tracking and attribution run before the order number is checked, so they also fire for
        // an empty order.
        MDKOSTracker.trackPay(PayEvent.TYPE_GOOGLE, PayEvent.STAGE_CREATE_ORDER_SUCCESS)
        // 埋点上报
        ComboInternal.attributionInternal()?.reportOrder(
            mapOf(
                "currencyAmount" to entity.amount,
                "currencyType" to entity.currency,
                "productID" to
                    if (TextUtils.isEmpty(entity.orderNo))
                        entity.productId.orEmpty()
                    else
                        payClient.productId.orEmpty(),
                "transactionId" to entity.orderNo.orEmpty()
            )
        )
        // The entity's product id and type are replaced with the client's before conversion, so
        // the emitted GoogleOrder carries the client's product.
        if (!TextUtils.isEmpty(entity.orderNo)) {
            // CP下单
            entity.productId = payClient.productId
            entity.productType = payClient.productType
            dataReportClient.reportSuccess(
                PayScene.CreateOrder.name,
                "Creating order succeed",
                entity.toString(),
                orderParams.toString()
            )
            // Stores the order number in the report client's data under this key.
            dataReportClient.setData(
                "luckyCatId" to entity.orderNo.orEmpty()
            )
            // Emits exactly one GoogleOrder for downstream steps.
            subscriber.onNext(GoogleOrderUtils.input(entity))
        } else {
            // 服务没有发订单
            val e = OSException("empty orderId!")
            dataReportClient.reportFailure(
                PayScene.CreateOrder.name,
                e,
                "Creating order failed | ",
                orderParams.toString()
            )
            // An empty order number reaches downstream as an error, not as an emission.
            subscriber.onError(e)
        }
    }

    override fun onError(t: Throwable) {
        dismissLoading()
        // The default error tip is skipped for special-cased API errors, for cloud-game token
        // errors, and whenever a plugin UI is registered. Tracking, reporting and onError still
        // run in every case.
        if (!(t is APIException && createOrderFailedUniquely(t)) &&
            !(t is CloudGameException && isCloudGamePenetrate(t))
        ) {
            // 如果已经进行 UI 层面的提示，则不弹出默认的错误提示
            if (!ReplaceableUIManager.hasRegisterPluginUi) {
                showErrorTips(t)
            }
        }

        MDKOSTracker.trackPay(PayEvent.TYPE_GOOGLE, PayEvent.STAGE_CREATE_ORDER_FAILURE)

        // 数据采集接入
        dataReportClient.reportFailure(
            PayScene.CreateOrder.name,
            t,
            "Creating order failed | ",
            orderParams.toString()
        )
        subscriber.onError(t)
    }

    fun execute(
        activity: Activity,
        payModel: PayModel
    ): Observable<GoogleOrder> {
        // The country is read when execute is called, not on subscription.
        val country = CountryUtils.country
        // Nothing happens until subscription. Each subscription repeats the whole flow on the main
        // thread because of subscribeOn.
        return Observable.create(
            Observable.OnSubscribe<GoogleOrder> { sub ->
                subscriber = sub
                dataReportClient.reportStarting(PayScene.CreateOrder.name)
                MDKOSTracker.trackPay(PayEvent.TYPE_GOOGLE, PayEvent.STAGE_CREATE_ORDER)
                // 预下单获取参数
                orderParams =
                    payModel.getCreateOrderParams(
                        country,
                        payClient.orderId,
                        PayPlat.GooglePlay.displayName,
                        "",
                        payClient.currency,
                        payClient.amount,
                        payClient.productId,
                        payClient.productName,
                        payClient.notifyUrl,
                        payClient.goodsPlat,
                        payClient.bizMeta,
                        payClient.expend
                    )

                val data =
                    PayData(
                        payClient.amount,
                        payClient.productId,
                        payClient.productName,
                        payClient.productDesc,
                        payClient.expend,
                        payClient.orderId,
                        payClient.currency,
                        (payClient as ExtendGooglePayClient).priceTier,
                        payClient.notifyUrl,
                        payClient.goodsPlat,
                        payClient.bizMeta
                    )

                // 下单前请求外部取数据
                showLoading() // 开始请求页开启loading
                // The result comes back asynchronously through onSuccess or onError, with this
                // object as the callback.
                externalCreateOrder.onCreateOrder(data, this)
            }
        )
            .subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * 下单过程中的一些特例化错误处理
     *
     * @return true:如果已走特殊的处理
     */
    private fun createOrderFailedUniquely(apiException: APIException): Boolean {
        // With account type 3, this branch falls through to the checks below, and those can still
        // return true.
        if (apiException.isPayLimit4Janpan) {
            //日本实名限额
            //游客不显示实名认证的弹窗界面
            if (SdkConfig.getInstance().currentAccountEntity.type != 3) {
                return true
            }
        }
        // Any of these flags counts as already handled by other code, so onError shows no generic
        // tip for it.
        if (apiException.isAi ||
            apiException.isPayRisk ||
            apiException.isSpecificRisk ||
            apiException.isTokenInvalidWhenPay
        ) {
            return true
        }
        return false
    }

    private fun isCloudGamePenetrate(cloudException: CloudGameException): Boolean {
        // Only a token-invalid cloud-game error suppresses the generic tip.
        return cloudException.isTokenInvalidWhenPay
    }
}
