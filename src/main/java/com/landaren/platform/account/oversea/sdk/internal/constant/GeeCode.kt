/*
 * Defines the captcha result codes and maps any captcha failure onto an AccountException. The
 * first matching branch of the when decides the result.
 */
package com.landaren.platform.account.oversea.sdk.internal.constant

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.domain.model.SignInCancelException

/** Captcha closed by the user. */
const val GEE_CODE_CANCEL = -1

/** Captcha could not be loaded (network). */
const val GEE_CODE_NETWORK = -2

/**
 * Turns a captcha failure code into the SDK's exception: a closed captcha is a cancel, a network
 * failure -20001, an SDK code (-20000 and below) stays as it is, anything else is -20201.
 */
fun geeCode2Exception(code: Int, msg: String): AccountException = when {
    // A closed captcha becomes a cancel, not an error, so it carries no code or message.
    code == GEE_CODE_CANCEL -> SignInCancelException()
    code == GEE_CODE_NETWORK -> AccountSystemException(-20001, "captcha network error: code=$code, msg=$msg")
    // An SDK code passes through with its raw message, for example -20003 stays -20003. A code
    // such as -5 or 7 falls to the else branch and becomes -20201.
    code <= -20000 -> AccountSystemException(code, msg)
    else -> AccountSystemException(-20201, "captcha failed: code=$code, msg=$msg")
}
