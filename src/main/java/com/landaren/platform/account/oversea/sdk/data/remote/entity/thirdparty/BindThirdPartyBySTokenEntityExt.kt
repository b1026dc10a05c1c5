package com.landaren.platform.account.oversea.sdk.data.remote.entity.thirdparty

import com.landaren.platform.account.oversea.sdk.data.remote.entity.BindThirdPartyBySTokenEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType

/**
 * The linked account for a third party given by its type code (ThirdPartyType.typeCode); the
 * third-party sign-in time is now.
 */
fun BindThirdPartyBySTokenEntity.toAccount(loginType: Int, token: String): Account? =
    toAccount(
        loginType = ThirdPartyType.fromTypeCode(loginType)?.loginType ?: LoginType.UNKNOWN,
        thirdPartyToken = token,
        signInTime = System.currentTimeMillis()
    )
