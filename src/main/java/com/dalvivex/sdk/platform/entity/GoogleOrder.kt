package com.dalvivex.sdk.platform.entity

/** An order handed to the store's billing: what to buy and the order it pays. */
data class GoogleOrder(
    val orderNo: String,
    val productId: String,
    val productType: String
)
