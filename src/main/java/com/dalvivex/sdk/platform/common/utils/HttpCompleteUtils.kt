/*
 * completeSign flattens the request to strings, lays the verify fields over it and adds sign
 * computed by sign.
 */
package com.dalvivex.sdk.platform.common.utils

import com.dalvivex.sdk.platform.config.SdkConfig
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Signs the game SDK's requests with the game key: HMAC-SHA256 over the sorted "key=value" pairs. */
object HttpCompleteUtils {

    /** The request fields plus the fields to verify, and their "sign". */
    fun completeSign(data: MutableMap<String, *>, needVerifyFieldMap: MutableMap<String, String>): Map<String, String> {
        val fields = HashMap<String, String>()
        data.forEach { (k, v) -> fields[k] = v?.toString() ?: "" }
        // A verify field with the same key as a data field replaces it; null data values become
        // empty strings.
        fields.putAll(needVerifyFieldMap)
        fields["sign"] = sign(fields, SdkConfig.getInstance().gameConfig.gameKey ?: "")
        return fields
    }

    @JvmStatic
    fun sign(fields: Map<String, String>, key: String): String {
        // Any existing sign field is left out. For {b=2, a=1} the content is a=1&b=2, and the
        // 32-byte digest becomes 64 lowercase hex characters.
        val content = fields.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal(content.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
