/*
 * Sign-in kinds that can need verification: password account, three third-party providers and auth
 * ticket.
 */
package com.landaren.platform.account.oversea.sdk

/**
 * What a risk verification is about. [rawType] is the value reported in tracking events.
 */
enum class RiskVerifyActionType(val rawType: Int) {
    TYPE_PWD_ACCOUNT(1),
    TYPE_GOOGLE(2),
    TYPE_FACEBOOK(3),
    TYPE_TWITTER(4),
    TYPE_AUTH_TICKET(5)
}
