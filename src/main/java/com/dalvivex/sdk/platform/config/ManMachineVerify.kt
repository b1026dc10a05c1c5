/*
 * Shows the captcha on the given activity and, on a pass, hands the game SDK one JSON string built
 * from the challenge it was opened with and the pass result.
 */
package com.dalvivex.sdk.platform.config

import android.app.Activity
import org.json.JSONObject
import standin.captcha.StandInCaptcha

/** The captcha of the game SDK: shown over the page, a pass is answered as geetest_challenge / seccode / validate. */
object ManMachineVerify {
    fun startGeeTest(activity: Activity?, geeJson: JSONObject, cb: GeeTestCallback) {
        val challenge = geeJson.optString("challenge")
        // A null activity returns before anything is shown, and the callback is then never called.
        StandInCaptcha.show(activity ?: return, challenge, object : StandInCaptcha.Listener {
            override fun onPassed(validate: String) {
                cb.onSuccess(
                    JSONObject()
                        .put("geetest_challenge", challenge)
                        .put("geetest_seccode", validate)
                        .put("geetest_validate", validate)
                        .toString()
                )
            }

            override fun onFailed(code: Int, msg: String) {}

            override fun onCanceled(code: Int) {}
        })
    }
}
