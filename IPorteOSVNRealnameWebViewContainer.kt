package com.landaren.platform.account.oversea.sdk
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback
interface IPorteOSVNRealnameWebViewContainer { fun showVNRealnameWeb(actionTicket: String, callback: IVNRealnameCallback) }
