/*
 * How much of the signed-in account a sign-out clears, from memory only to the server as well.
 */
package com.landaren.platform.account.oversea.sdk

enum class SignOutStrategy {
    /** Forget the account in memory only. */
    MEMORY_ONLY,

    /** Forget it in memory and in local storage. */
    MEMORY_AND_LOCAL,

    /** Sign out on the server, then locally. */
    LOCAL_AND_REMOTE
}
