/*
 * Builds the account login page in code and forwards its buttons to the shared
 * AccountLoginPresenter from UIEventCoordinator. On create, the page registers as the presenter's
 * page so the presenter can disable the buttons while a request runs. On destroy, it unregisters
 * only if it is still the registered page.
 */
package com.dalvivex.sdk.platform.module.login

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.SdkPage
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.common.utils.OSTools

/** Account login page ("Login.OverseaAccountLogin"): name, password, login and guest buttons. */
class AccountLoginActivity : SdkPage {
    lateinit var usernameView: EditText
    lateinit var passwordView: EditText
    lateinit var loginButton: Button
    lateinit var guestButton: Button
    private var presenter: AccountLoginPresenter? = null

    override fun onCreate(activity: SdkActivity, savedInstanceState: Bundle?) {
        // The presenter is shared, so the newest page becomes its target. The local val keeps the
        // click lambdas bound to this presenter.
        val presenter = UIEventCoordinator.getInstance().accountLoginPresenter().also { it.page = this }
        this.presenter = presenter
        usernameView = EditText(activity).apply {
            hint = OSTools.getString("username_hint")
            // Prefills the name from the launching intent's activity_bundle extra, or leaves it
            // empty.
            setText(activity.intent.getBundleExtra("activity_bundle")?.getString("account_name") ?: "")
        }
        passwordView = EditText(activity).apply {
            hint = OSTools.getString("password_hint")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        loginButton = Button(activity).apply {
            text = OSTools.getString("login_button")
            setOnClickListener { presenter.check(usernameView.text.toString(), passwordView.text.toString()) }
        }
        guestButton = Button(activity).apply {
            text = OSTools.getString("guest_login_button")
            setOnClickListener { presenter.guestLogin() }
        }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(usernameView)
            addView(passwordView)
            addView(loginButton)
            addView(guestButton)
        })
    }

    fun setClickable(clickable: Boolean) {
        // The presenter may call this before onCreate has built the views. The call is then
        // ignored instead of touching an uninitialised lateinit.
        if (!::loginButton.isInitialized) return
        loginButton.isEnabled = clickable
        guestButton.isEnabled = clickable
    }

    /** Back leaves the page and ends the login in the game's onCancel. */
    override fun onBackPressed(): Boolean {
        // The login is cancelled before the page goes away.
        LoginManager.getInstance().loginCancel()
        return false
    }

    override fun onDestroy() {
        // A newer page may already own the shared presenter. Clearing only our own reference
        // leaves that page's button control intact.
        if (presenter?.page === this) presenter?.page = null
    }
}
