/*
 * Wraps each raw token string in a typed class whose type code matches TokenEntity's, so equality,
 * hashing and printing depend on both the class and the string.
 */
package com.landaren.platform.account.oversea.sdk.domain.model

import com.landaren.platform.account.oversea.sdk.data.remote.entity.TokenEntity

/**
 * The tokens of a signed-in account. [type] is the code used in dst_token_types.
 */
sealed class Token(val tokenStr: String) {
    abstract val type: Int

    /**
     * A string of only spaces, for example, is invalid; no other check is made.
     */
    open fun isValid(): Boolean = tokenStr.isNotBlank()

    class SToken(tokenStr: String) : Token(tokenStr) {
        override val type: Int get() = TokenEntity.TYPE_STOKEN

        /**
         * Version 2 STokens are sent with the mid, older ones with the aid.
         */
        fun isV2(): Boolean = tokenStr.startsWith("v2_")

        fun asTokenEntity(): Map<String, Any> = mapOf("token_type" to type, "token" to tokenStr)
    }

    class CToken(tokenStr: String) : Token(tokenStr) {
        override val type: Int get() = TokenEntity.TYPE_COOKIE_TOKEN
    }

    class LToken(tokenStr: String) : Token(tokenStr) {
        override val type: Int get() = TokenEntity.TYPE_LTOKEN
    }

    /**
     * An SToken and a CToken with the same string are not equal.
     */
    override fun equals(other: Any?): Boolean =
        other is Token && other.javaClass == javaClass && other.tokenStr == tokenStr

    override fun hashCode(): Int = javaClass.hashCode() * 31 + tokenStr.hashCode()

    /**
     * Shows at most the first six characters, e.g. SToken(abcdef...).
     */
    override fun toString(): String = "${javaClass.simpleName}(${tokenStr.take(6)}...)"
}
