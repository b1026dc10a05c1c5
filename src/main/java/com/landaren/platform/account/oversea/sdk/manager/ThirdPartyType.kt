/*
 * Maps each supported third party to the game SDK's numeric account type and to its LoginType.
 */
package com.landaren.platform.account.oversea.sdk.manager

enum class ThirdPartyType(val typeCode: Int, val loginType: LoginType) {
    GOOGLE(4, LoginType.THIRDPARTY.GOOGLE),
    FACEBOOK(5, LoginType.THIRDPARTY.FACEBOOK),
    TWITTER(6, LoginType.THIRDPARTY.TWITTER);

    companion object {
        /**
         * A code that matches no entry gives null.
         */
        fun fromTypeCode(typeCode: Int): ThirdPartyType? = values().firstOrNull { it.typeCode == typeCode }
    }
}
