/*
 * Parses the x-rpc-verify header into RiskVerifyStrEntity through the shared Gson.
 */
package com.landaren.platform.account.oversea.sdk.internal.utils

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.GsonUtils

/**
 * The x-rpc-verify response header: {"ticket": "...", "verify_type": 1|2}. Type 1 is a captcha the
 * SDK runs itself, type 2 another verification done by the host.
 */
data class RiskVerifyStrEntity(
    @SerializedName("ticket") val ticket: String? = null,
    @SerializedName("verify_type") val verifyType: Int? = null
)

object RiskVerifyUtils {
    /**
     * Null, empty or malformed header text gives null. A JSON object missing a field gives an
     * entity with that field null.
     */
    fun getRiskVerifyStrEntity(header: String?): RiskVerifyStrEntity? =
        GsonUtils.fromJson(header, RiskVerifyStrEntity::class.java)
}
