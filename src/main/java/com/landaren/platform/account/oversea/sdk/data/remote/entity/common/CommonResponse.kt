/*
 * Models the JSON envelope the account server wraps around every answer and names its retcodes.
 * Each predicate compares retCode with exactly one constant, and the constants are distinct. So at
 * most one predicate is true for a given answer, and a retcode without a predicate, such as -1,
 * leaves them all false. The data field is nullable even when the answer succeeds.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity.common

import com.google.gson.annotations.SerializedName

/**
 * The envelope of every account server answer: {"retcode", "message", "data"}. The predicates name
 * the server outcomes ResponseManager routes; each is one retcode below, and the stand-in server
 * answers with the same constants.
 */
data class CommonResponse<T>(
    @SerializedName("retcode") val retCode: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: T?,
) {
    /**
     * Only retcode 0 counts as success; data may still be null, so callers that need it must
     * check.
     */
    fun isSuccess(): Boolean = retCode == RETCODE_SUCCESS

    /** Captcha needed; the challenge is in the x-rpc-aigis response header. */
    fun needCaptcha(): Boolean = retCode == RETCODE_NEED_CAPTCHA

    /** Risk verification needed (x-rpc-verify response header) because the device is new. */
    fun needRiskVerifyNewDevice(): Boolean = retCode == RETCODE_RISK_VERIFY_NEW_DEVICE

    /** Risk verification needed (x-rpc-verify response header) for another reason. */
    fun needRiskVerifyOtherReason(): Boolean = retCode == RETCODE_RISK_VERIFY_OTHER_REASON

    /**
     * A protective ban (-3233) and an account ban (-3234) are separate outcomes; neither predicate
     * matches the other's code.
     */
    fun needProtectiveBan(): Boolean = retCode == RETCODE_PROTECTIVE_BAN

    fun needAccountBan(): Boolean = retCode == RETCODE_ACCOUNT_BAN

    /** Vietnam real-name check needed; the ticket is in the x-rpc-real_name response header. */
    fun needVNRealname(): Boolean = retCode == RETCODE_NEED_VN_REALNAME

    fun signInRiskRejected(): Boolean = retCode == RETCODE_SIGN_IN_RISK_REJECTED

    /**
     * Matches only -100; other failures such as -3230 for an invalid action ticket have their own
     * predicates.
     */
    fun isTokenInvalid(): Boolean = retCode == RETCODE_TOKEN_INVALID

    fun needSetPassword(): Boolean = retCode == RETCODE_NEED_SET_PASSWORD

    fun wrongAccountPassword(): Boolean = retCode == RETCODE_WRONG_ACCOUNT_PASSWORD

    fun needStrongPassword(): Boolean = retCode == RETCODE_NEED_STRONG_PASSWORD

    fun isActionTicketInvalid(): Boolean = retCode == RETCODE_ACTION_TICKET_INVALID

    fun isEmailRegistered(): Boolean = retCode == RETCODE_EMAIL_REGISTERED

    fun isVerificationCodeInvalid(): Boolean = retCode == RETCODE_VERIFICATION_CODE_INVALID

    /**
     * Every constant here is distinct, and all failure codes are negative.
     */
    companion object {
        const val RETCODE_SUCCESS = 0
        const val RETCODE_BAD_REQUEST = -1
        const val RETCODE_TOKEN_INVALID = -100
        const val RETCODE_THIRD_PARTY_BIND_ERROR = -3003
        const val RETCODE_NEED_CAPTCHA = -3101
        const val RETCODE_NEED_SET_PASSWORD = -3203
        const val RETCODE_NEED_STRONG_PASSWORD = -3205
        const val RETCODE_EMAIL_REGISTERED = -3206
        const val RETCODE_VERIFICATION_CODE_INVALID = -3207
        const val RETCODE_WRONG_ACCOUNT_PASSWORD = -3208
        const val RETCODE_ACTION_TICKET_INVALID = -3230
        const val RETCODE_PROTECTIVE_BAN = -3233
        const val RETCODE_ACCOUNT_BAN = -3234
        const val RETCODE_RISK_VERIFY_NEW_DEVICE = -3235
        const val RETCODE_RISK_VERIFY_OTHER_REASON = -3236
        const val RETCODE_NEED_VN_REALNAME = -3237
        const val RETCODE_SIGN_IN_RISK_REJECTED = -3238
    }
}
