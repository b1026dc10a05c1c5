package com.landaren.platform.account.oversea.sdk

import java.io.Serializable

/**
 * What a game hands to the partner app when it asks it to sign in (cross-app login).
 */
data class AuthData(
    val gameCode: String,
    val lifecycleId: String,
    val entrancePackageName: String,
    val authorizedKey: String,
    val createTime: String
) : Serializable
