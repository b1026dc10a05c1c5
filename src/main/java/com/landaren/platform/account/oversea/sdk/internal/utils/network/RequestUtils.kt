/*
 * Turns a request's parameters into what the account API expects: challenge headers, a signature
 * and a JSON body. Callers pass the same params map to createSign and createBody, as
 * GeeTestManager does. Both drop null values the same way, so the signed content matches the
 * fields sent. createCookieHeader adds the Cookie header for a token-authenticated call.
 */
package com.landaren.platform.account.oversea.sdk.internal.utils.network

import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.GsonUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Headers, signature and JSON body of the account API requests.
 */
object RequestUtils {
    /** Shared with the server: the key of the request signature. */
    const val SIGN_KEY = "porteos-request-sign-key-v1"

    /**
     * The content type of every body built here.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * The challenge answers go back in the headers the challenges came in (x-rpc-aigis,
     * x-rpc-verify, x-rpc-real_name); empty ones are left out. [headers] are added as they are.
     */
    fun createHeaders(
        aigisParam: String? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        headers: Map<String, String>? = null
    ): Map<String, String> {
        // A fresh mutable map per call, so callers never share headers.
        val result = HashMap<String, String>()
        if (!aigisParam.isNullOrEmpty()) result["x-rpc-aigis"] = aigisParam
        if (!verifyParam.isNullOrEmpty()) result["x-rpc-verify"] = verifyParam
        if (!realNameParam.isNullOrEmpty()) result["x-rpc-real_name"] = realNameParam
        // Caller headers go in last, so a key in headers replaces a challenge header of the same
        // name.
        headers?.let { result.putAll(it) }
        return result
    }

    /**
     * Hex HMAC-SHA256 (key [SIGN_KEY]) of the non-null params sorted by key and joined as
     * "k1=v1&k2=v2"; a value that is not a String is written as JSON.
     */
    fun createSign(params: Map<String, Any?>): String {
        // Example: {b=2, a="x", c=null} drops c and sorts the rest to a then b, giving "a=x&b=2".
        // A non-String value such as a list is written in its Gson JSON form.
        val content = params.filterValues { it != null }
            .toSortedMap()
            .entries
            .joinToString("&") { (k, v) -> "$k=${if (v is String) v else GsonUtils.toString(v)}" }
        // A new Mac on each call, since Mac instances are not thread-safe.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SIGN_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // Each byte becomes two lowercase hex digits, with -1 giving "ff". The 32-byte digest is
        // therefore always 64 characters.
        return mac.doFinal(content.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * The params as a JSON object; null values are left out.
     */
    fun createBody(params: Map<String, Any?>): RequestBody =
        GsonUtils.toString(params.filterValues { it != null }).toRequestBody(JSON)

    /**
     * The Cookie header that carries a token: "stoken=..;mid=.." for a v2 SToken,
     * "stoken=..;stuid=<aid>" for an older one, "cookie_token=..;account_id=<aid>" and
     * "ltoken=..;ltuid=<aid>" for the other tokens.
     */
    fun createCookieHeader(token: Token, mid: String?, aid: String?): Map<String, String> {
        // The when has no else, so adding a Token subtype fails to compile until it gets a cookie
        // form here. A null mid or aid leaves an empty value, e.g. "ltoken=abc;ltuid=".
        val cookie = when (token) {
            is Token.SToken -> if (token.isV2()) {
                "stoken=${token.tokenStr};mid=${mid.orEmpty()}"
            } else {
                "stoken=${token.tokenStr};stuid=${aid.orEmpty()}"
            }
            is Token.CToken -> "cookie_token=${token.tokenStr};account_id=${aid.orEmpty()}"
            is Token.LToken -> "ltoken=${token.tokenStr};ltuid=${aid.orEmpty()}"
        }
        return mapOf("Cookie" to cookie)
    }
}
