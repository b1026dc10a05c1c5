/*
 * Converts a login type or a raw code into the third-party type code used in events, falling back
 * to 0.
 */
package com.landaren.platform.account.oversea.sdk.internal.report

import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType

/**
 * The login type reported in third-party login events: the ThirdPartyType.typeCode, or 0 when the
 * login is not a third-party one.
 */
object OtherLoginInEvent {
    /**
     * Scans ThirdPartyType in declaration order, and the first entry with a matching loginType
     * wins.
     */
    fun fromLoginType(loginType: LoginType): Int =
        ThirdPartyType.values().firstOrNull { it.loginType == loginType }?.typeCode ?: 0

    /**
     * Validates a raw code: a known code comes back unchanged and an unknown one becomes 0.
     */
    fun fromThirdPartyType(typeCode: Int): Int = ThirdPartyType.fromTypeCode(typeCode)?.typeCode ?: 0
}
