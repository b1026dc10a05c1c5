/*
 * Subscribes to an RxJava stream of Retrofit responses whose bodies use a common envelope, and
 * sorts each emission into one outcome callback. A single extension function builds a local
 * handler that checks the headers, then the body, then the success flag, and then walks an ordered
 * chain of server status predicates to pick a callback. Stream errors skip that chain and are
 * converted to an account exception for the failure callback. The caller supplies the callbacks
 * and must keep the returned Disposable to cancel the request.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.data.remote.entity.verify.AigisEntity
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException
import com.landaren.platform.account.oversea.sdk.domain.model.toAccountNetException
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.utils.RiskVerifyUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import retrofit2.Response

/**
 * Log tag shared by the default callbacks and the error path below.
 */
private const val TAG = "ResponseManager"

/**
 * Only the success and failure callbacks are required. Every other callback has a default that
 * logs an error and calls onFailureResponse with an AccountApiException using code -20003 and the
 * server's displayable message. A caller that does not handle a case therefore still gets it as an
 * ordinary failure. Callers override only the cases their flow can act on.
 */
fun <T : Any> Observable<Response<CommonResponse<T>>>.handleResponse(
    onGetEntitySuccessResponse: (T) -> Unit,
    onFailureResponse: (AccountException) -> Unit,
    onNeedCaptchaResponse: (aigisEntity: AigisEntity?, geeTestVersion: String, displayableMsg: String) -> Unit = { _, _, displayableMsg ->
        LogUtils.e("onNeedCaptchaResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onNeedCaptchaResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onNeedRiskVerifyResponse: (actionTicket: String, geeTestBackendInfo: String, displayableMsg: String) -> Unit = { _, _, displayableMsg ->
        LogUtils.e("onNeedRiskVerifyResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onNeedRiskVerifyResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onNeedRiskVerifyAigisResponse: (actionTicket: String, geeTestBackendInfo: String, displayableMsg: String) -> Unit = { _, _, displayableMsg ->
        LogUtils.e("onNeedRiskVerifyAigisResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onNeedRiskVerifyAigisResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onNeedProtectiveBanResponse: (displayableMsg: String) -> Unit = { displayableMsg ->
        LogUtils.e("onNeedProtectiveBanResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onNeedProtectiveBanResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onNeedVietnamRealNameResponse: (actionTicket: String, displayableMsg: String) -> Unit = { _, displayableMsg ->
        LogUtils.e("onNeedVietnamRealNameResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onNeedVietnamRealNameResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onNeedSetPasswordResponse: (displayableMsg: String) -> Unit = { displayableMsg ->
        LogUtils.e("onNeedSetPasswordResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onNeedSetPasswordResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onWrongAccountPasswordResponse: (displayableMsg: String) -> Unit = { displayableMsg ->
        LogUtils.e("onWrongAccountPasswordResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onWrongAccountPasswordResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onNeedStrongPassword: (displayableMsg: String) -> Unit = { displayableMsg ->
        LogUtils.e("onNeedStrongPassword is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onNeedStrongPassword is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onTokenInvalidResponse: (displayableMsg: String) -> Unit = { displayableMsg ->
        LogUtils.e("onTokenInvalidResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onTokenInvalidResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onActionTicketInvalidResponse: (displayableMsg: String) -> Unit = { displayableMsg ->
        LogUtils.e("onActionTicketInvalidResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onActionTicketInvalidResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onEmailRegisteredResponse: (displayableMsg: String) -> Unit = { displayableMsg ->
        LogUtils.e("onEmailRegisteredResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onEmailRegisteredResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onVerificationCodeInvalidResponse: (displayableMsg: String) -> Unit = { displayableMsg ->
        LogUtils.e("onVerificationCodeInvalidResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onVerificationCodeInvalidResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    },
    onNeedAccountBanResponse: (displayableMsg: String) -> Unit = { displayableMsg ->
        LogUtils.e("onNeedAccountBanResponse is not implemented", tag = TAG)
        onFailureResponse(
            AccountApiException(
                -20003,
                "onNeedAccountBanResponse is not implemented $displayableMsg",
                displayableMsg
            )
        )
    }
): Disposable {
    // Calls exactly one callback for each emitted response. Every branch ends in a single callback
    // call, and a default callback itself ends in onFailureResponse. The checks are nested from
    // the outside in: headers, then body, then the success flag, then the status predicates.
    val onGotResponse: (Response<CommonResponse<T>>) -> Unit = { response ->
        val responseHeaders = response.headers()
        if (responseHeaders != null) {
            // With Retrofit, body() is null for non-2xx HTTP responses, whose content is held in
            // errorBody instead. Such responses end in the null-body failure below.
            val responseBody: CommonResponse<T>? = response.body()
            if (responseBody != null) {
                // A success needs non-null data. An envelope that reports success but carries no
                // data is treated as unexpected, not as an empty success.
                if (responseBody.isSuccess()) {
                    val entity = responseBody.data
                    if (entity != null) {
                        onGetEntitySuccessResponse(entity)
                    } else {
                        // Inside this lambda, `this` is the Observable receiver, so the message
                        // carries the runtime class name of the stream.
                        onFailureResponse(
                            AccountNetUnExpectedException(
                                msg = "responseBody.data is null in ${this.javaClass.simpleName}",
                            )
                        )
                    }
                } else {
                    // These predicates are tested in order, and only the first match fires.
                    // Reordering them changes which callback a response reaches if it matches more
                    // than one predicate.
                    if (responseBody.needCaptcha()) {
                        // A missing server message becomes an empty string here and in every later
                        // branch, so the callbacks never get null text.
                        val displayableMessage = responseBody.message ?: ""
                        // The header value is passed as-is, so it can be null when the header is
                        // absent. The parsed entity is forwarded even if null, because the captcha
                        // callback accepts a nullable AigisEntity.
                        val aigisEntity = GeeTestManager.parseAigis(
                            responseHeaders.get("x-rpc-aigis")
                        )
                        // The version string is derived from the parsed entity, so its value
                        // depends on whether that header parsed.
                        val geeTestVersion = GeeTestManager.getGeeTestVersion(aigisEntity)
                        onNeedCaptchaResponse(aigisEntity, geeTestVersion, displayableMessage)
                    } else if (responseBody.needRiskVerifyNewDevice() || responseBody.needRiskVerifyOtherReason()) {
                        // Both risk-verify conditions share this path. The verify header is
                        // required, and its absence, an unparseable value or a missing ticket each
                        // fail with -20701 and a distinct message.
                        val strVerifyEntity =
                            responseHeaders.get("x-rpc-verify")
                        if (strVerifyEntity != null) {
                            // A null result means the header string could not be turned into an
                            // entity.
                            val entity = RiskVerifyUtils.getRiskVerifyStrEntity(strVerifyEntity)
                            if (entity != null) {
                                val actionTicket = entity.ticket
                                // Branching on verify type happens only after the ticket is known
                                // to be present, so both risk callbacks always get a non-null
                                // ticket.
                                if (actionTicket != null) {
                                    val verifyType = entity.verifyType
                                    val displayableMessage = responseBody.message ?: ""
                                    // 1: Aigis verification, 2: GeeTest verification
                                    when (verifyType) {
                                        // The raw header string, not the parsed entity, is passed
                                        // as the backend info. The receiver gets the full header
                                        // text to parse again if it needs to.
                                        1 -> {
                                            onNeedRiskVerifyAigisResponse(
                                                actionTicket,
                                                strVerifyEntity,
                                                displayableMessage
                                            )
                                        }
                                        // Example: verifyType 2 with ticket "t" calls
                                        // onNeedRiskVerifyResponse("t", rawHeader, message). The
                                        // raw header is passed the same way as for type 1.
                                        2 -> {
                                            onNeedRiskVerifyResponse(
                                                actionTicket,
                                                strVerifyEntity,
                                                displayableMessage
                                            )
                                        }
                                        else -> {
                                            // Any other type, such as 3, fails with -20701 and
                                            // "Verify type is not expected 3".
                                            onFailureResponse(
                                                AccountNetUnExpectedException(
                                                    -20701,
                                                    "Verify type is not expected $verifyType"
                                                )
                                            )
                                        }
                                    }
                                } else {
                                    // Reached when the parsed entity has no ticket.
                                    onFailureResponse(
                                        AccountNetUnExpectedException(
                                            -20701,
                                            "Verify action ticket is not valid"
                                        )
                                    )
                                }
                            } else {
                                // Reached when the header is present but could not be parsed.
                                onFailureResponse(
                                    AccountNetUnExpectedException(
                                        -20701,
                                        "Verify Entity is not valid "
                                    )
                                )
                            }
                        } else {
                            // Reached when a risk-verify status arrives without the x-rpc-verify
                            // header.
                            onFailureResponse(
                                AccountNetUnExpectedException(
                                    -20701,
                                    "Verify header is not valid"
                                )
                            )
                        }
                    } else if (responseBody.needProtectiveBan()) {
                        // Ban and password statuses need no header data; they forward only the
                        // displayable message.
                        val displayableMessage = responseBody.message ?: ""
                        onNeedProtectiveBanResponse(displayableMessage)
                    } else if (responseBody.needAccountBan()) {
                        val displayableMessage = responseBody.message ?: ""
                        onNeedAccountBanResponse(displayableMessage)
                    } else if (responseBody.needVNRealname()) {
                        val displayableMessage = responseBody.message ?: ""
                        // The real-name ticket comes from its own header. Without it the callback
                        // cannot be used, so the response fails with -20107.
                        val actionTicket = response.headers().get("x-rpc-real_name")
                        if (actionTicket != null) {
                            onNeedVietnamRealNameResponse(actionTicket, displayableMessage)
                        } else {
                            onFailureResponse(
                                AccountNetUnExpectedException(
                                    -20107,
                                    "vn realname required but action ticket is null"
                                )
                            )
                        }
                    } else if (responseBody.signInRiskRejected()) {
                        val displayableMessage = responseBody.message ?: ""
                        // There is no dedicated callback for this status. It always fails, but
                        // keeps the server's retCode instead of the -20003 used by the fallback.
                        onFailureResponse(
                            AccountApiException(
                                responseBody.retCode,
                                "sign in rejected by risk verify",
                                displayableMessage
                            )
                        )
                    } else if (responseBody.isTokenInvalid()) {
                        // The token, action-ticket, email and verification-code statuses likewise
                        // forward only the message, so a caller must override the matching
                        // callback to tell them apart from other failures.
                        val displayableMessage = responseBody.message ?: ""
                        onTokenInvalidResponse(displayableMessage)
                    } else if (responseBody.needSetPassword()) {
                        onNeedSetPasswordResponse(
                            responseBody.message ?: ""
                        )
                    } else if (responseBody.wrongAccountPassword()) {
                        onWrongAccountPasswordResponse(
                            responseBody.message ?: ""
                        )
                    } else if (responseBody.needStrongPassword()) {
                        onNeedStrongPassword(
                            responseBody.message ?: ""
                        )
                    } else if (responseBody.isActionTicketInvalid()) {
                        onActionTicketInvalidResponse(responseBody.message ?: "")
                    } else if (responseBody.isEmailRegistered()) {
                        onEmailRegisteredResponse(responseBody.message ?: "")
                    } else if (responseBody.isVerificationCodeInvalid()) {
                        onVerificationCodeInvalidResponse(responseBody.message ?: "")
                    } else {
                        // Catch-all for any non-success status that no predicate above matched.
                        // The server's retCode is replaced by -20003, and the server message fills
                        // both the debug text and the displayable text.
                        onFailureResponse(
                            AccountApiException(
                                apiErrorCode = -20003,
                                action = "Server Api Error: ${responseBody.message ?: ""}",
                                apiMessage = responseBody.message ?: "",
                            )
                        )
                    }
                }
            } else {
                // Headers were present but the body was missing or could not be converted.
                onFailureResponse(
                    AccountNetUnExpectedException(
                        msg = "responseBody is null in ${this.javaClass.simpleName}",
                    )
                )
            }
        } else {
            // Reached only when headers() returns null; the nested checks above all depend on this
            // one passing.
            onFailureResponse(
                AccountNetUnExpectedException(
                    msg = "responseHeaders is null in ${this.javaClass.simpleName}",
                )
            )
        }
    }

    // Subscribing starts the request at once. The callbacks run on whichever scheduler the
    // upstream delivers on, so thread switching must be applied before this call. In RxJava 2, an
    // exception thrown inside the onNext consumer disposes the subscription and is routed to the
    // error consumer, which ends in onFailureResponse.
    return subscribe(
        Consumer { onGotResponse(it) },
        Consumer { error ->
            LogUtils.d("error: ${error.message}, ${error.stackTrace}", tag = TAG, path = "PATH_NETWORK", module = Module.API)
            // The conversion is done here only for logging the code and messages. The exception
            // passed on below comes from a second call to the same conversion.
            val accountException = error.toAccountNetException()
            LogUtils.e("error code: ${accountException.code}, debugMsg: ${accountException.debugMsg}, displayMsg: ${accountException.displayMsg}, throwable: ${accountException.cause}", tag = TAG, path = "PATH_NETWORK", module = Module.API)
            // Transport, HTTP-adapter and parsing errors reach the caller through this single
            // path, never through the status-specific callbacks.
            onFailureResponse(
                error.toAccountNetException()
            )
        },
        Action {
            // onComplete
        }
    )
}
