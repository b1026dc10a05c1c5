/*
 * Gson models of the A/B test answer; any config the server omits stays null, including uiV2.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName

/** One experiment of the A/B test answer and the configs it gives this device. */
data class ABTestEntity(
    @SerializedName("configs") val configs: ABTestConfigsEntity? = null,
)

data class ABTestConfigsEntity(
    @SerializedName("ui_v2") val uiV2: Boolean? = null,
)
