/*
 * Maps a created order to the billing input, turning a null order number or product id into an
 * empty string.
 */
package com.dalvivex.sdk.platform.common.utils

import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder

object GoogleOrderUtils {
    /** The created order as the billing step takes it. */
    fun input(entity: CreateOrderEntity): GoogleOrder =
        GoogleOrder(entity.orderNo.orEmpty(), entity.productId.orEmpty(), entity.productType)
}
