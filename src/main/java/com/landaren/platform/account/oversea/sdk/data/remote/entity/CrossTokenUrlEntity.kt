package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName

/** The destination URL carrying a cross-token for the signed-in account. */
data class CrossTokenUrlEntity(
    @SerializedName("url") val url: String? = null,
)
