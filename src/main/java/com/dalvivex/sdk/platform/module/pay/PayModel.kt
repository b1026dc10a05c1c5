/*
 * Builds the create-order map in a fixed key order, since linkedMapOf keeps insertion order.
 */
package com.dalvivex.sdk.platform.module.pay

/** The fields of a create-order request. */
class PayModel {
    /**
     * Null strings become empty strings, so every key is always present. country, payPlat, payType
     * and amount are passed as given, and amount stays an Int.
     */
    fun getCreateOrderParams(
        country: String,
        orderId: String?,
        payPlat: String,
        payType: String,
        currency: String?,
        amount: Int,
        productId: String?,
        productName: String?,
        notifyUrl: String?,
        goodsPlat: String?,
        bizMeta: String?,
        expend: String?
    ): Map<String, Any> = linkedMapOf(
        "country" to country,
        "order_id" to orderId.orEmpty(),
        "pay_plat" to payPlat,
        "pay_type" to payType,
        "currency" to currency.orEmpty(),
        "amount" to amount,
        "product_id" to productId.orEmpty(),
        "product_name" to productName.orEmpty(),
        "notify_url" to notifyUrl.orEmpty(),
        "goods_plat" to goodsPlat.orEmpty(),
        "biz_meta" to bizMeta.orEmpty(),
        "expend" to expend.orEmpty()
    )
}
