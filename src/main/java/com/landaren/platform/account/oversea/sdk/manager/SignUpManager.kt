/*
 * A single private SignUp field is the only state. startEmailSignUp fills it once the action
 * ticket exists, verifyEmailCaptcha marks it verified, and finishEmailSignUp and abortSignUp clear
 * it. Each later step reads the field into a local first and fails with -20003 when it is missing,
 * so these steps must follow a successful start, and finishing also needs a verified code.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.manager.callback.FinishEmailSignUpCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.SendEmailCaptchaCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.StartEmailSignUpCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyEmailCaptchaCallback

/**
 * The deprecated email sign-up, which keeps the sign-up in progress itself: start (action ticket + code sent to the
 * email), resend the code, verify the code, finish with a password, or abort. It runs on RegisterManager's server
 * calls; the captcha those calls may ask for is handled there.
 */
object SignUpManager {

    /**
     * verifyMethods is what the ticket call returned and may be null, in which case an empty list
     * is sent.
     */
    private class SignUp(val email: String, val actionTicket: String, val verifyMethods: List<Int>?) {
        /**
         * Set only after a passed code check and never reset on the same object; a new start
         * replaces the whole object.
         */
        var verified = false
    }

    private var signUp: SignUp? = null

    fun startEmailSignUp(activity: Activity, account: String, callback: StartEmailSignUpCallback?) {
        // Cleared first, so a failed start leaves no earlier sign-up to continue.
        signUp = null
        // The sign-up is stored before the code is sent, so if sending fails, sendEmailCaptcha can
        // still retry with the same ticket.
        RegisterManager.createActionTicket(
            email = account,
            onSuccess = { actionTicket, maskedEmail, verifyMethods ->
                signUp = SignUp(account, actionTicket, verifyMethods)
                RegisterManager.createEmailCaptchaByActonTicket(
                    actionTicket = actionTicket,
                    onSuccess = { callback?.onSuccess(maskedEmail) },
                    onFailure = { callback?.onFailure(it) },
                    onActionTicketInvalid = { callback?.onFailure(ticketInvalid("startEmailSignUp")) }
                )
            },
            onFailure = { callback?.onFailure(it) },
            onEmailRegistered = { msg ->
                callback?.onFailure(AccountApiException(-20003, "email is registered in startEmailSignUp", msg))
            }
        )
    }

    fun sendEmailCaptcha(activity: Activity, callback: SendEmailCaptchaCallback?) {
        // Read once into a local, so the RegisterManager callbacks work on this sign-up even if a
        // new start replaces the field meanwhile.
        val current = signUp
        if (current == null) {
            callback?.onFailure(notStarted("sendEmailCaptcha"))
            return
        }
        RegisterManager.createEmailCaptchaByActonTicket(
            actionTicket = current.actionTicket,
            onSuccess = { callback?.onSuccess() },
            onFailure = { callback?.onFailure(it) },
            onActionTicketInvalid = { callback?.onFailure(ticketInvalid("sendEmailCaptcha")) }
        )
    }

    fun verifyEmailCaptcha(captcha: String, callback: VerifyEmailCaptchaCallback?) {
        val current = signUp
        if (current == null) {
            callback?.onFailure(notStarted("verifyEmailCaptcha"))
            return
        }
        // verified is set on the captured object, so if a new start has replaced the field, the
        // new sign-up stays unverified.
        RegisterManager.verifyActionTicket(
            captchaCode = captcha,
            actionTicket = current.actionTicket,
            verifyMethods = current.verifyMethods.orEmpty(),
            onSuccess = {
                current.verified = true
                callback?.onSuccess()
            },
            onFailure = { callback?.onFailure(it) },
            onActionTicketInValid = { callback?.onFailure(ticketInvalid("verifyEmailCaptcha")) },
            onVerificationCodeInvalid = { msg ->
                callback?.onFailure(AccountApiException(-20003, "email captcha is invalid in verifyEmailCaptcha", msg))
            }
        )
    }

    /**
     * The agreements the user accepted are not sent: the register call takes none.
     */
    fun finishEmailSignUp(password: String, selectedAgreements: ArrayList<String>, callback: FinishEmailSignUpCallback?) {
        val current = signUp
        if (current == null) {
            callback?.onFailure(notStarted("finishEmailSignUp"))
            return
        }
        // Without a verified code the register call is never sent; the error is raised locally.
        if (!current.verified) {
            callback?.onFailure(AccountSystemException(-20003, "email captcha is not verified in finishEmailSignUp"))
            return
        }
        // The sign-up is cleared only on success, so after a failed register the same verified
        // sign-up can be finished again.
        RegisterManager.registerByEmail(
            actionTicket = current.actionTicket,
            email = current.email,
            password = password,
            onSuccess = {
                signUp = null
                callback?.onSuccess(it)
            },
            onFailure = { callback?.onFailure(it) },
            onActionTicketInvalid = { callback?.onFailure(ticketInvalid("finishEmailSignUp")) }
        )
    }

    /**
     * Drops the stored sign-up without any server call; the action ticket is simply forgotten
     * here.
     */
    fun abortSignUp() {
        signUp = null
    }

    /**
     * Both helpers use code -20003, like the other sign-up errors here, so only the message tells
     * the cases apart.
     */
    private fun notStarted(function: String) =
        AccountSystemException(-20003, "no email sign-up in progress in $function")

    private fun ticketInvalid(function: String) =
        AccountSystemException(-20003, "sign-up action ticket is invalid in $function")
}
