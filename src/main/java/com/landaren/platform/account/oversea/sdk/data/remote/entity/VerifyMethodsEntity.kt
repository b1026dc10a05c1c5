package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName

/** One combination of verify methods (e.g. email code) an action ticket needs. */
data class VerifyMethodsEntity(
    @SerializedName("verify_methods") val verifyMethods: List<Int>? = null,
)
