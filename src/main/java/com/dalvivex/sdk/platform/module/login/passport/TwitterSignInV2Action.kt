/*
 * Two result cases, matched in full by TwitterLoginAgent's when. The companion factories return
 * the base type, so callers need not name the subclasses.
 */
package com.dalvivex.sdk.platform.module.login.passport

/** Result of the OAuth v2 sign-in page: the token from the deep link, or why there is none. */
sealed class TwitterSignInV2Action {
    class Success(val token: String) : TwitterSignInV2Action()

    class Failure(val exception: Exception) : TwitterSignInV2Action()

    companion object {
        fun success(token: String): TwitterSignInV2Action = Success(token)

        fun failure(e: Exception): TwitterSignInV2Action = Failure(e)
    }
}
