/*
 * Shows a one-line notice naming the saved account while its token is verified.
 */
package com.dalvivex.sdk.platform.module.login

import android.os.Bundle
import android.widget.TextView
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.SdkPage
import com.dalvivex.sdk.platform.common.utils.OSTools

/** Auto-login notice ("Common.Loading"): shown while the saved account is logged in. */
class AutoLoginNoticeActivity : SdkPage {
    override fun onCreate(activity: SdkActivity, savedInstanceState: Bundle?) {
        val account = LoginManager.getInstance().accountEntityDao.firstAccountEntity
        // Reads the same first saved account as the verify. It shows the server name first, then
        // the login name, and with neither, nothing after the notice.
        val name = account?.name ?: account?.loginAccount ?: ""
        activity.setContentView(TextView(activity).apply {
            text = OSTools.getString("auto_login_notice") + " " + name
        })
    }

    /** Back does not interrupt the login in progress. */
    override fun onBackPressed(): Boolean = true
}
