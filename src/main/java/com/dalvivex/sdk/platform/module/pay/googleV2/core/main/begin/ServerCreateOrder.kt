/*
 * Turns the PayData into a string body with the current account's uid and token. It posts that
 * body to the "createOrder" URL id and relays the result to ICallback.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.begin

import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.module.pay.googleV2.core.ICreateOrderComponent
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.torvinor.forMDKOS.data.PayData

/** Creates the order on the game's pay server (URL id "createOrder") for the logged-in account. */
object ServerCreateOrder : ICreateOrderComponent {
    override fun onCreateOrder(data: PayData, callback: ICreateOrderComponent.ICallback) {
        val account = SdkConfig.getInstance().currentAccountEntity
        // Every value is a string: nulls become empty and amount is converted. With no account,
        // the request sends an empty uid and token instead of failing here.
        val body = mapOf(
            "uid" to account?.uid.orEmpty(),
            "token" to account?.token.orEmpty(),
            "amount" to data.amount.toString(),
            "product_id" to data.productId.orEmpty(),
            "product_name" to data.productName.orEmpty(),
            "currency" to data.currency.orEmpty(),
            "order_id" to data.orderId.orEmpty(),
            "price_tier" to data.priceTier.orEmpty(),
            "notify_url" to data.notifyUrl.orEmpty(),
            "goods_plat" to data.goodsPlat.orEmpty(),
            "biz_meta" to data.bizMeta.orEmpty(),
            "expend" to data.expend.orEmpty()
        )
        ComboNetClient.defaultInstance().requestWithUrlId("createOrder")
            .withRequestConfig { it.post(body) }
            .enqueue(object : ComboResponseCallback<CreateOrderEntity> {
                // The failure code is dropped; only the throwable reaches onError.
                override fun onFailure(code: Int, e: Throwable) = callback.onError(e)

                // A null entity becomes an empty CreateOrderEntity, so onSuccess never gets null.
                override fun onSuccess(entity: CreateOrderEntity?) = callback.onSuccess(entity ?: CreateOrderEntity())
            })
    }
}
