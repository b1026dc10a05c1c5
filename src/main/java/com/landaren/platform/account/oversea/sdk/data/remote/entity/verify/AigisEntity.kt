package com.landaren.platform.account.oversea.sdk.data.remote.entity.verify

import com.google.gson.annotations.SerializedName

/** The captcha challenge of the x-rpc-aigis response header. */
data class AigisEntity(
    @SerializedName("session_id") val sessionId: String? = null,
    @SerializedName("challenge") val challenge: String? = null,
    @SerializedName("version") val version: String? = null,
)
