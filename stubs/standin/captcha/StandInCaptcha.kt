// Stand-in for the captcha vendor (its device SDK that shows the captcha, and its verification
// service), which can't be had here. The server side hands out a random challenge; the device side
// plays the user solving it; the result ("validate") is computed from the challenge, so the server
// can check it without shared state.
package standin.captcha

import android.app.Activity
import java.security.MessageDigest
import java.util.UUID

object StandInCaptcha {

    /** What the user does with the next captchas: pass them, fail them or close them. */
    enum class UserAction { PASS, FAIL, CANCEL }

    /** Vendor result codes delivered to the SDK (-1: closed by the user). */
    const val CODE_FAILED = 1
    const val CODE_CANCELED = -1

    @Volatile
    @JvmStatic
    var userAction: UserAction = UserAction.PASS

    interface Listener {
        fun onPassed(validate: String)
        fun onFailed(code: Int, msg: String)
        fun onCanceled(code: Int)
    }

    /** Server side: a new challenge for one captcha. */
    @JvmStatic
    fun newChallenge(): String = UUID.randomUUID().toString().replace("-", "")

    /** Server side: whether [validate] is the result of passing the captcha of [challenge]. */
    @JvmStatic
    fun check(challenge: String, validate: String?): Boolean =
        challenge.isNotEmpty() && validate != null && validate == validateOf(challenge)

    /** Device side: shows the captcha of [challenge] over [activity] and reports what the user did. */
    @JvmStatic
    fun show(activity: Activity, challenge: String, listener: Listener) {
        when {
            activity.isFinishing -> listener.onFailed(CODE_FAILED, "activity is finishing")
            challenge.isEmpty() -> listener.onFailed(CODE_FAILED, "no captcha challenge")
            userAction == UserAction.FAIL -> listener.onFailed(CODE_FAILED, "captcha not passed")
            userAction == UserAction.CANCEL -> listener.onCanceled(CODE_CANCELED)
            else -> listener.onPassed(validateOf(challenge))
        }
    }

    private fun validateOf(challenge: String): String =
        MessageDigest.getInstance("SHA-256").digest("passed:$challenge".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
