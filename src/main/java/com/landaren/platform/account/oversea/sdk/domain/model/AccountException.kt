/*
 * Defines the SDK's exception family, all built on AccountException so callers read one code
 * field, and a conversion that folds any Throwable into it. The Exception message is always
 * debugMsg, never displayMsg.
 */
package com.landaren.platform.account.oversea.sdk.domain.model

import java.io.IOException

/**
 * Base failure of the account SDK. [code] is what callers branch on, [debugMsg] is the message for
 * logs and [displayMsg] the text that may be shown to the user.
 */
open class AccountException(
    val code: Int,
    val debugMsg: String = "",
    val displayMsg: String = "",
    cause: Throwable? = null
) : Exception(debugMsg, cause) {
    /**
     * Uses the runtime subclass name, e.g. AccountApiException(code=-3208, debugMsg=...,
     * displayMsg=...), and leaves out the cause.
     */
    override fun toString(): String = "${javaClass.simpleName}(code=$code, debugMsg=$debugMsg, displayMsg=$displayMsg)"
}

/**
 * The server answered with a retcode that the flow does not handle.
 */
class AccountApiException(
    apiErrorCode: Int,
    action: String,
    apiMessage: String?
) : AccountException(apiErrorCode, "$action: code=$apiErrorCode, message=$apiMessage", apiMessage ?: "")

/**
 * The answer could not be used (no body, missing data, network failure).
 */
class AccountNetUnExpectedException(
    code: Int = -20003,
    msg: String
) : AccountException(code, msg)

/**
 * A failure inside the SDK (no activity, no service, no signed-in account ...).
 */
class AccountSystemException(
    code: Int,
    msg: String = ""
) : AccountException(code, msg)

/**
 * Cancellation has its own fixed code, -20451, and an empty displayMsg.
 */
class SignInCancelException : AccountException(-20451, "sign in canceled")

/**
 * An [AccountException] stays as it is; a network error becomes -20001, anything else -20003.
 */
fun Throwable.toAccountNetException(): AccountException = when (this) {
    is AccountException -> this
    is IOException -> AccountNetUnExpectedException(-20001, "network error: ${this.message ?: javaClass.simpleName}")
    else -> AccountNetUnExpectedException(-20003, "unexpected error: ${this.message ?: javaClass.simpleName}")
}
