/*
 * Immutable history list; each item stamps its sign-in time with the clock at creation unless
 * given one.
 */
package com.landaren.platform.account.oversea.sdk.domain.model

/**
 * Accounts signed in on this device, newest first.
 */
data class SignInHistory(val data: List<SignInHistoryItem> = emptyList())

data class SignInHistoryItem(val account: Account, val signInTime: Long = System.currentTimeMillis())
