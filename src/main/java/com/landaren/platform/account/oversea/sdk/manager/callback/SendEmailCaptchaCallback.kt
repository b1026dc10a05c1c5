/*
 * onSuccess carries no data; it only reports that the captcha email request succeeded.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

interface SendEmailCaptchaCallback {
    fun onSuccess()

    fun onFailure(exception: AccountException)
}
