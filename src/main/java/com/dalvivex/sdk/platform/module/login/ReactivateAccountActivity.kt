/*
 * Builds the reactivation page in code. It picks the passport presenter when the passport is open
 * and the MDK one otherwise, gives it this page, and drives it from the reactivate button.
 */
package com.dalvivex.sdk.platform.module.login

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.SdkPage
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.login.passport.PassportReactivateAccountPresenter
import com.dalvivex.sdk.platform.router.MDKOSRouter

/** Reactivation page ("Login.Reactivation"): reactivate the account, or go back to the account login. */
class ReactivateAccountActivity : SdkPage {
    lateinit var reactivateButton: Button

    override fun onCreate(activity: SdkActivity, savedInstanceState: Bundle?) {
        // Chosen once when the page is created, so a later change of passport mode does not affect
        // an open page.
        val presenter = if (PassportOSHelper.isOpenPassport()) PassportReactivateAccountPresenter(this) else ReactivateAccountPresenter(this)
        reactivateButton = Button(activity).apply {
            text = OSTools.getString("reactivate_button")
            setOnClickListener { presenter.reactivate() }
        }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = OSTools.getString("reactivate_notice") })
            addView(reactivateButton)
            addView(Button(activity).apply {
                text = OSTools.getString("back_button")
                // The back button and system back both go through the router, so leaving this page
                // always takes the same route.
                setOnClickListener { MDKOSRouter.backFromReactivateAccount() }
            })
        })
    }

    override fun onBackPressed(): Boolean {
        MDKOSRouter.backFromReactivateAccount()
        return true
    }
}
