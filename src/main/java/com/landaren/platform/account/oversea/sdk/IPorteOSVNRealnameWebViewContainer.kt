/*
 * The host opens the page for the action ticket and reports the result through the callback.
 */
package com.landaren.platform.account.oversea.sdk

import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback

/**
 * The host's container for the VN real-name web page.
 */
interface IPorteOSVNRealnameWebViewContainer {
    fun showVNRealnameWeb(actionTicket: String, callback: IVNRealnameCallback)
}
