/*
 * Turns each passport web flow into a WebPageDialog with two handlers. onResult maps the page's
 * JSON result onto the caller's callback and returns whether the page is finished. onClose maps
 * the close code, and whether a result arrived first, onto the caller's close or cancel. Every
 * flow first needs a current activity; without one, activityOr reports the failure and nothing
 * opens. Most flows finish on their first result, and those that read no result fields count any
 * result as success, while the user center stays open and answers each action.
 */
package com.torvinor.module.passport.platform.os

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.data.remote.entity.RegisterByEmailEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.manager.AccountManager
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IEmailRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITokenSignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITwitterSignInWebCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.UserCenterWebViewAction
import com.landaren.platform.account.oversea.sdk.webview.PorteOSWebView
import com.landaren.platform.account.oversea.sdk.webview.WebUrl
import com.landaren.platform.account.oversea.sdk.webview.js.JsFactory
import com.landaren.platform.account.oversea.sdk.webview.js.publish
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.PorteOSWebviewThirdPartyType

/**
 * Opens the passport web pages in a PorteOSWebView held by a full-screen dialog over the current
 * activity, at the web host of the current environment. A page hands its outcome back through the
 * JS bridge: `resultCallback` carries the result, `closeWeb` closes the page with a code, and
 * `getHTTPRequestHeaders` / `getActionTicketInfo` give the page the SDK's headers and its ticket.
 */
class PassportOSWebHelper : IPassportOSWebHelper {

    /**
     * A new window leaves the app. Otherwise the page opens in-app with no ticket info, its
     * results never close it, and its close is reported to no one. With no current activity
     * nothing happens and nothing is reported.
     */
    override fun openWebPage(url: String, isOpenNewWindow: Boolean) {
        val activity = PorteOSActivityManager.currentActivity ?: return
        if (isOpenNewWindow) {
            // A new window is the system browser, outside the app.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return
        }
        WebPageDialog(activity, url, emptyMap(), { _, _ -> false }, { _, _ -> })
    }

    override fun showEmailRegisterWeb(callback: IEmailRegisterCallback?) {
        // activityOr has already reported the failure when it returns null, so the flow just
        // stops.
        val activity = activityOr { callback?.onFailure(it) } ?: return
        WebPageDialog(activity, PageUrl("email-register.html").url(), emptyMap(), { _, result ->
            // The page returns the same data as the email registration API; the new account is signed in.
            val account = accountOf(result)
            // A result without a usable account counts as a failure, yet the page still closes
            // below and onClose follows.
            if (account == null) {
                callback?.onFailure(AccountNetUnExpectedException(msg = "account is null in email register result"))
            } else {
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                // The last user name is saved only when the page sent an email.
                result.get("email")?.asString?.let { AccountManager.saveLastSignedInUserName(it) }
                callback?.onSuccess(account)
            }
            true
        }, { code, _ -> callback?.onClose(code) })
    }

    override fun showForgotPasswordWeb(accountName: String, callback: IForgotPasswordCallback?) {
        val activity = activityOr { callback?.onFailure(it) } ?: return
        // The account name goes both into the URL and into the ticket info the page can ask for
        // through getActionTicketInfo.
        val url = PageUrl("forgot-password.html", mapOf("account" to accountName)).url()
        WebPageDialog(activity, url, mapOf("account" to accountName), { _, _ ->
            callback?.onSuccess()
            true
        }, { code, _ -> callback?.onClose(code) })
    }

    override fun showUserCenterWeb(callback: ((UserCenterWebViewAction) -> Unit)?) {
        // Without an activity the caller gets a Close carrying the exception's code, since that is
        // the only kind of answer this callback takes.
        val activity = activityOr { callback?.invoke(UserCenterWebViewAction.Close(it.code)) } ?: return
        val account = AccountManager.getCurrentAccount()
        // With no signed-in account both values are empty strings, so the page still gets both
        // keys.
        val info = mapOf("aid" to account?.aid.orEmpty(), "stoken" to account?.sToken?.tokenStr.orEmpty())
        // An absent or unlisted action falls through the when and is ignored.
        WebPageDialog(activity, PageUrl("user-center.html").url(), info, { webView, result ->
            when (result.get("action")?.asString) {
                "password_changed" -> callback?.invoke(UserCenterWebViewAction.PasswordChanged)
                "account_deleted" -> callback?.invoke(UserCenterWebViewAction.AccountDeleted)
                "account_switched" -> callback?.invoke(UserCenterWebViewAction.AccountSwitched)
                "token_invalid" -> callback?.invoke(UserCenterWebViewAction.TokenInvalid)
                "exchange_token_failure" -> callback?.invoke(UserCenterWebViewAction.ExchangeTokenFailure)
                "need_third_token" -> {
                    // Upper-casing matches the page's third-party name to the enum constants; the
                    // name is lower-cased again for the events published back to the page.
                    val type = PorteOSWebviewThirdPartyType.valueOf(result.get("third_party").asString.uppercase())
                    // The host app signs in with the third party; its token or failure goes back to the page.
                    callback?.invoke(UserCenterWebViewAction.NeedGetThirdToken(type, { token ->
                        webView.publish("thirdToken", mapOf("third_party" to type.name.lowercase(), "token" to token))
                    }, { backMsg ->
                        webView.publish("thirdTokenFailure", mapOf("third_party" to type.name.lowercase(), "message" to backMsg))
                    }))
                }
            }
            // The user center stays open after each action.
            false
        }, { code, _ -> callback?.invoke(UserCenterWebViewAction.Close(code)) })
    }

    override fun showBindEmailWeb(bindEmailTicket: String, isAccountPwd: Boolean, callback: IBindEmailCallback) {
        // Without an activity the caller hears onFailure and then onClose with the same code, the
        // closing call a shown page would also end with.
        val activity = activityOr {
            callback.onFailure(it)
            callback.onClose(it.code)
        } ?: return
        // The same map goes into the URL and into the ticket info, with the flag as the string
        // "true" or "false".
        val info = mapOf("action_ticket" to bindEmailTicket, "is_account_pwd" to isAccountPwd.toString())
        WebPageDialog(activity, PageUrl("bind-email.html", info).url(), info, { _, _ ->
            // The email is bound on the server: the stored account is verified again, which brings the new email.
            PorteOSNonUI.autoSignInVerify(object : ITokenSignInCallback {
                override fun onSuccess(account: Account) {
                    callback.onSuccess(account)
                }

                override fun onFailure(exception: AccountException) {
                    callback.onFailure(exception)
                }
            })
            // Returning true closes the page at once, so onClose reaches the caller without
            // waiting for the verification answer.
            true
        }, { code, delivered ->
            if (!delivered) callback.onCancel()
            // onCancel comes first only when the page closed without any result; onClose follows
            // either way.
            callback.onClose(code)
        })
    }

    override fun showTwitterSignInWeb(callback: ITwitterSignInWebCallback?) {
        val activity = activityOr { callback?.onFailure(it) } ?: return
        // The current time in milliseconds makes message_id differ between requests.
        val url = PageUrl(
            "third-party-oauth.html",
            mapOf(
                "route" to "twitter",
                "client_id" to PorteOSInfo.twitterClientId,
                "response_type" to "code",
                "callback_method" to "jsbridge",
                "message_id" to System.currentTimeMillis().toString()
            )
        ).url()
        WebPageDialog(activity, url, emptyMap(), { _, result ->
            val token = result.get("token")?.asString
            // A missing or empty token is a failure; either way the page closes after the first
            // result.
            if (token.isNullOrEmpty()) {
                callback?.onFailure(AccountNetUnExpectedException(msg = "token is null in twitter sign-in result"))
            } else {
                callback?.onSuccess(token)
            }
            true
        }, { code, _ -> callback?.onClose(code) })
    }

    override fun showVNRealnameWeb(actionTicket: String, callback: IVNRealnameCallback) {
        val activity = activityOr { callback.onFailure(it) } ?: return
        val info = mapOf("action_ticket" to actionTicket)
        WebPageDialog(activity, PageUrl("vn-realname.html", info).url(), info, { _, _ ->
            callback.onSuccess()
            // Returning true closes the page, and because a result was delivered the onClose below
            // stays silent, so the caller hears onSuccess or onClose, never both.
            true
        }, { code, delivered -> if (!delivered) callback.onClose(code) })
    }

    override fun showRiskVerifyWeb(actionTicket: String, actionType: RiskVerifyActionType, callback: IRiskVerifyCallback) {
        val activity = activityOr { callback.onFailure(it) } ?: return
        // rawType travels as its string form beside the ticket, in the URL and in the ticket info.
        val info = mapOf("action_ticket" to actionTicket, "action_type" to actionType.rawType.toString())
        WebPageDialog(activity, PageUrl("risk-verify.html", info).url(), info, { _, _ ->
            callback.onSuccess()
            // Same rule as the VN flow: the caller hears onSuccess, or onClose when the page
            // closed with no result.
            true
        }, { code, delivered -> if (!delivered) callback.onClose(code) })
    }

    /** The current activity, or null after reporting -20009 (no activity) to the caller. */
    private fun activityOr(onNoActivity: (AccountException) -> Unit): Activity? =
        PorteOSActivityManager.currentActivity ?: run {
            onNoActivity(AccountSystemException(-20009, "no activity to show the web page"))
            null
        }

    /**
     * Null when the result has no "data" object or Gson yields nothing; otherwise the entity
     * becomes an Account marked as an email password sign-in.
     */
    private fun accountOf(result: JsonObject): Account? =
        result.get("data")?.takeIf { it.isJsonObject }?.let {
            Gson().fromJson(it, RegisterByEmailEntity::class.java)?.toAccount(LoginType.PASSWORD.EMAIL)
        }

    /** A page of the passport web host: `{host}/{uePath}single-page/{page}?lang=…&…`. */
    private class PageUrl(private val page: String, private val params: Map<String, String> = emptyMap()) : WebUrl() {
        /**
         * lang comes first, and a "lang" key in params would replace its value but keep that
         * position. Example: PageUrl("vn-realname.html", mapOf("action_ticket" to "t")) gives
         * …/single-page/vn-realname.html? with the lang pair before action_ticket.
         */
        override fun url(): String =
            "${host()}/${uePath()}single-page/$page?" + (mapOf("lang" to lang()) + params).asUrlParams(true)
    }

    /**
     * A full-screen dialog holding the page. `onResult` gets each result the page sends and tells
     * whether the page is done (then it closes with code 0); `onClose` gets the close code and
     * whether a result was delivered before.
     */
    private class WebPageDialog(
        activity: Activity,
        url: String,
        private val actionTicketInfo: Map<String, String>,
        private val onResult: (PorteOSWebView, JsonObject) -> Boolean,
        private val onClose: (code: Int, delivered: Boolean) -> Unit
    ) {
        private val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        private val webView = PorteOSWebView(activity)
        /**
         * delivered turns true at the first result and stays true; closed makes close run once and
         * drops results that come after it.
         */
        private var delivered = false
        private var closed = false

        init {
            // A bridge call goes to the page of the web view it came from, so pages opened over each other keep their own.
            pages[webView] = this
            // Each dialog registers these handlers again. None of them captures this dialog; each
            // looks its page up in pages by the calling view, so any registration serves every
            // open page. A closeWeb without a code closes with 0, the same code a finished result
            // uses.
            JsFactory.register("closeWeb") { view, params ->
                pages[view]?.close(params.get("code")?.asInt ?: 0)
            }
            JsFactory.register("resultCallback") { view, params ->
                pages[view]?.takeIf { !it.closed }?.let {
                    // Set before onResult, so the onClose that follows a true return reports a
                    // delivered result.
                    it.delivered = true
                    if (it.onResult(view, params)) it.close(0)
                }
            }
            JsFactory.register("getHTTPRequestHeaders") { _, _ -> PorteOSInfo.requestCommonHeader }
            JsFactory.register("getActionTicketInfo") { view, _ -> pages[view]?.actionTicketInfo }
            // A page whose main frame fails to load ends as a network error.
            webView.setCallback(object : PorteOSWebView.Callback {
                override fun onReceivedTitle(title: String) {}
                override fun onShowLoading() {}
                override fun onShowContent() {}
                override fun onShowError() = close(-20001)
                override fun onHideLoading() {}
            })
            // Back goes to the page first; when the page does not handle it the page closes with -20452.
            webView.setDefaultCustomBackProcessor { code -> close(code) }
            dialog.setContentView(webView)
            // Not cancelable, so back never dismisses the dialog by itself; the key listener below
            // routes it to the page instead.
            dialog.setCancelable(false)
            // Only the key-up calls goBack, so one press goes back once. The return consumes both
            // the down and the up of back, and passes other keys on.
            dialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    webView.goBack()
                }
                keyCode == KeyEvent.KEYCODE_BACK
            }
            dialog.show()
            // The page loads with the SDK's common headers, the same ones getHTTPRequestHeaders
            // hands it later.
            webView.loadUrl(url, PorteOSInfo.requestCommonHeader)
        }

        private fun close(code: Int) {
            // Back, closeWeb, a load error and a finished result can each close the page; only the
            // first one counts.
            if (closed) return
            closed = true
            pages.remove(webView)
            // Bridges are unregistered only with the last open page, since a page still open
            // underneath needs them.
            if (pages.isEmpty()) webView.unRegisterBridges()
            dialog.dismiss()
            // The caller hears of the close last, after the dialog is gone and the page has left
            // the map.
            onClose(code, delivered)
        }

        /**
         * pages is shared by every dialog; the bridge handlers read it to find the page of the
         * calling view.
         */
        companion object {
            /** The pages open now, by their web view. */
            private val pages = java.util.concurrent.ConcurrentHashMap<PorteOSWebView, WebPageDialog>()
        }
    }
}
