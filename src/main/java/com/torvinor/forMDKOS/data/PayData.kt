package com.torvinor.forMDKOS.data

/** What a purchase asks the order creation for. */
data class PayData(
    val amount: Int,
    val productId: String?,
    val productName: String?,
    val productDesc: String?,
    val expend: String?,
    val orderId: String?,
    val currency: String?,
    val priceTier: String?,
    val notifyUrl: String?,
    val goodsPlat: String?,
    val bizMeta: String?
)
