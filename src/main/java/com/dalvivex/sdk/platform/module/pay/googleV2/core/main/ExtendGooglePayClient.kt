/*
 * Chains order creation into a billing purchase as one Rx stream and keeps the subscription in
 * flow, so PayActivity can unsubscribe it. The created order supplies the product and order number
 * to the purchase. The purchase callback then either emits the order number once and completes, or
 * errors. ExtendGooglePayClientAdapter's subscriber receives either outcome. flow is @Transient,
 * so it is not serialized with the client.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main

import android.app.Activity
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.begin.OrderCreate
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.begin.ServerCreateOrder
import com.dalvivex.sdk.platform.trace.MDKOSTracker.PayEvent
import rx.Observable
import rx.Subscription
import standin.billing.StandInBilling

/** The Google Play client: creates the order, then buys it through billing; the adapter's subscriber ends the flow. */
class ExtendGooglePayClient : AbstractPayClient() {
    var priceTier: String? = ""

    /** The running pay flow; the pay page ends it when it closes first. */
    @Transient
    internal var flow: Subscription? = null

    override fun getTrackPayType(): Int = PayEvent.TYPE_GOOGLE

    override fun startPayFlow(activity: Activity, payModel: PayModel) {
        flow = OrderCreate(ServerCreateOrder, this, getDataReportClient()).execute(activity, payModel)
            .flatMap { order ->
                Observable.create<String> { subscriber ->
                    StandInBilling.launchPurchase(activity, order.productId, order.orderNo) { token ->
                        if (token == null) {
                            // A null token is the only failure signal, so a launch failure and a
                            // user cancel both arrive as code 1 with the same message.
                            subscriber.onError(OSException(1, "Launching billing failed | user canceled"))
                        } else {
                            // Emits the order number, not the token, so the result subscriber
                            // works with the order.
                            subscriber.onNext(order.orderNo)
                            subscriber.onCompleted()
                        }
                    }
                }
            }
            .subscribe(ExtendGooglePayClientAdapter(this).getPayResultSubscriber(activity))
    }
}
