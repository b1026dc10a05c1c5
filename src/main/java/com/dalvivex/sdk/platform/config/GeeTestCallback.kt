/*
 * Receives the captcha's pass answer as one JSON string.
 */
package com.dalvivex.sdk.platform.config

/** The captcha's answer: a JSON string with geetest_challenge, geetest_seccode and geetest_validate. */
interface GeeTestCallback {
    fun onSuccess(result: String?)
}
