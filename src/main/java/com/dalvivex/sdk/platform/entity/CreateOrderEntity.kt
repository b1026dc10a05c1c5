package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/** The order the server created for a purchase. */
data class CreateOrderEntity(
    @SerializedName("order_no") val orderNo: String? = null,
    val amount: String? = null,
    val currency: String? = null,
    @SerializedName("product_id") var productId: String? = null,
    var productType: String = ""
)
