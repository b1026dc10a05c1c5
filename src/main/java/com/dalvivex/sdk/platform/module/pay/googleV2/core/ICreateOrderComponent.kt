/*
 * One create-order step. ServerCreateOrder implements it by mapping a network failure to onError
 * and any success to onSuccess.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core

import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.torvinor.forMDKOS.data.PayData

/** Creates the order for a purchase and answers through the callback. */
interface ICreateOrderComponent {
    fun onCreateOrder(data: PayData, callback: ICallback)

    interface ICallback {
        fun onSuccess(entity: CreateOrderEntity)

        fun onError(t: Throwable)
    }
}
