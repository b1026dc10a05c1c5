/*
 * Closed set of sign-in kinds, each a singleton carrying the name string that is sent and stored.
 * Nested sealed classes group the kinds by password, third party and auth ticket.
 */
package com.landaren.platform.account.oversea.sdk.manager

/**
 * How an account signed in. [name] is sent to the server as thirdparty_type and is what a stored
 * account keeps; [fromName] turns it back into the object.
 */
sealed class LoginType(val name: String) {
    object UNKNOWN : LoginType("UNKNOWN")

    sealed class PASSWORD(name: String) : LoginType(name) {
        object EMAIL : PASSWORD("EMAIL")
    }

    sealed class THIRDPARTY(name: String) : LoginType(name) {
        object GOOGLE : THIRDPARTY("GOOGLE")
        object FACEBOOK : THIRDPARTY("FACEBOOK")
        object TWITTER : THIRDPARTY("TWITTER")
    }

    sealed class AUTHTICKET(name: String) : LoginType(name) {
        object HOYOLAB : AUTHTICKET("HOYOLAB")
    }

    // Equal by name, so an instance rebuilt from storage still matches the object.
    override fun equals(other: Any?): Boolean = other is LoginType && other.name == name

    /**
     * Hashes only the name, so it stays consistent with equals.
     */
    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

    companion object {
        /**
         * The match on the stored name is exact and case-sensitive. Null or any other string, such
         * as "google", gives UNKNOWN, and "UNKNOWN" itself also reaches UNKNOWN through else.
         */
        fun fromName(name: String?): LoginType = when (name) {
            PASSWORD.EMAIL.name -> PASSWORD.EMAIL
            THIRDPARTY.GOOGLE.name -> THIRDPARTY.GOOGLE
            THIRDPARTY.FACEBOOK.name -> THIRDPARTY.FACEBOOK
            THIRDPARTY.TWITTER.name -> THIRDPARTY.TWITTER
            AUTHTICKET.HOYOLAB.name -> AUTHTICKET.HOYOLAB
            else -> UNKNOWN
        }
    }
}
