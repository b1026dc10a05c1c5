package com.landaren.platform.account.oversea.sdk.featureswitch.data.entity

import com.google.gson.annotations.SerializedName

/**
 * One feature switch of the static config: whether it is on, and the list the server attaches to it.
 */
data class SwitchInfo(
    @SerializedName("list") val list: List<String>?,
    @SerializedName("enable") val enable: Boolean?,
)
