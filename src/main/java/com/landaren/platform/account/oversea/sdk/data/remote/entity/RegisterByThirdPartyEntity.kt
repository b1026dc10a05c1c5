package com.landaren.platform.account.oversea.sdk.data.remote.entity

/** The answer to creating a new account for a third-party sign-in: the new account, signed in, read as a link's answer is. */
typealias RegisterByThirdPartyEntity = BindThirdPartyBySTokenEntity
