/*
 * Drives a new-device authorization flow in stages: check asks the server for a risk verdict and
 * may run a GeeTest challenge, preGrant requests a verification code and keeps the returned
 * ticket, and grant exchanges the user's code plus that ticket for a game token before handing the
 * account to LoginManager.afterLogin. State passes between stages through fields: check stores the
 * callback and GeeTest JSON for onSuccess, and preGrant stores the ticket together with the
 * account it belongs to, which grant checks before sending. Grant can therefore only proceed after
 * a successful preGrant. Each stage's outcome is also reported to MDKOSTracker, split by email or
 * phone way.
 */
package com.dalvivex.sdk.platform.pluginui.devicegrant

import android.text.TextUtils
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ComboElement
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.http.OverSeaProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.GeeTestCallback
import com.dalvivex.sdk.platform.config.ManMachineVerify
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.GrantEntity
import com.dalvivex.sdk.platform.entity.PreGrantTicketEntity
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.pluginui.base.BasePluginPresenter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.LoginEvent
import com.dalvivex.sdk.platform.trace.MDKOSTracker.VerifyEvent
import org.json.JSONObject
import java.util.ArrayList

/**
 * Also serves as its own GeeTestCallback, so a finished challenge re-enters the flow through
 * onSuccess.
 */
class DeviceGrantPluginPresenter : BasePluginPresenter<DeviceGrantPluginPresenter, DeviceGrantPluginModel>,
    GeeTestCallback {
    constructor(interfaceId: String) : super(interfaceId, DeviceGrantPluginModel())

    /**
     * Ticket from the last successful preGrant; it is empty until then, and grant refuses to run
     * while it is empty.
     */
    private var preGrantTicket = ""
    /**
     * Device-grant ticket of the account that preGrantTicket was issued for; grant compares it
     * with the current account so that a ticket from another account is not reused.
     */
    private var preGrantFor: String? = null
    /**
     * Challenge data saved in check; onSuccess passes its request_id on to preGrant.
     */
    var geeJson: JSONObject? = null
    var switchAble = false

    /**
     * Caller's callback, kept across the GeeTest round trip because onSuccess has no other way to
     * reach it.
     */
    var checkINormalCallback: INormalCallback? = null


    /**
     * 先生成人机验证因子
     * 人机验证成功后再获取预授权应用凭证ticket
     *
     * @param email
     * @param mobile
     */
    fun check(email: String?, mobile: String?, way: String, iNormalCallback: INormalCallback?) {
        // Without a temporary account the method does nothing and the callback is never called.
        val accountEntity = SdkConfig.getInstance().getTempAccountEntity()
        if (accountEntity != null) {
            compositeSubscription.add(
                (mModel as DeviceGrantPluginModel).check(
                    "device_grant",
                    "/device/api/preGrantByTicket",
                    email,
                    mobile,
                    accountEntity.getName()
                )
                    .subscribe(object : OverSeaProgressSubscriber<RiskyCheckEntity>() {
                        override fun getNoticeText(): String {
                            return OSTools.getString("phone_message_request")
                        }

                        override fun call(entity: RiskyCheckEntity) {
                            // A GeeTest action with challenge data and isGee true defers preGrant
                            // until the challenge completes. ACTION_NONE goes straight to
                            // preGrant, with the risk entity id as the request id and empty
                            // challenge fields. Any other action ends here with no callback.
                            if (entity.getAction() == "ACTION_GEETEST" && entity.getGeetest() != null && entity.isGee()) {
                                checkINormalCallback = iNormalCallback
                                geeJson = entity.toGeeJson()
                                ManMachineVerify.startGeeTest(
                                    ComboApplication.getCurrentActivity(),
                                    entity.toGeeJson(),
                                    this@DeviceGrantPluginPresenter
                                )
                            } else if (entity.getAction() == "ACTION_NONE") {
                                preGrant(accountEntity,
                                    way,
                                    entity.getId(), "", "", "", iNormalCallback)
                            }
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)

                            // Failures reach the caller with code -1 and the Throwable wrapped in
                            // an Exception.
                            iNormalCallback?.onFailed(-1, Exception(e))
                        }
                    })
            )
        }
    }

    /**
     * 预授权应用
     *
     * @param way 发送验证码方式
     */
    fun preGrant(
        accountEntity: AccountEntity,
        way: String, requestId: String?, challenge: String?,
        seccode: String?, validate: String?,
        iNormalCallback: INormalCallback?
    ) {
        // Here the way only selects the tracking stage; the same way string is also forwarded to
        // the model.
        if ("Way_Email" == way) {
            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_EMAIL_CAPTCHA)
        } else {
            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_PHONE_CAPTCHA)
        }
        compositeSubscription.add(
            (mModel as DeviceGrantPluginModel).preGrant(
                accountEntity.getDeviceGrantTicket(),
                way,
                requestId,
                challenge,
                seccode,
                validate
            )
                .subscribe(object : OverSeaProgressSubscriber<PreGrantTicketEntity>() {
                    override fun call(entity: PreGrantTicketEntity) {
                        // The ticket is stored together with the account's device-grant ticket so
                        // that grant can tell whether it still matches.
                        preGrantTicket = entity.getTicket()
                        preGrantFor = accountEntity.getDeviceGrantTicket()

                        // 验证码发送成功
                        ReplaceableUIManager.showToast(OSTools.getString("captcha_success"), "positive")

                        // 验证码发送成功后传入onSuccess回调
                        iNormalCallback?.onSuccess("")

                        // 刷新"重新获取验证码"按钮
                        val interfaceEvent = ReplaceableUIManager.getInterfaceEvent(interfaceId)
                        // Element ids are the interface id plus a suffix. For example,
                        // "Login.OverseaNewDeviceEmailVerify" gives
                        // "Login.OverseaNewDeviceEmailVerify.GetCaptchaButton". Its label switches
                        // to the re-get text, and only that element is passed to updateUI.
                        val refreshCaptcha = interfaceEvent.elementsManager().getElement("$interfaceId.GetCaptchaButton")
                        refreshCaptcha.setText(OSTools.getString("input_re_get_code"))
                        val elementList = ArrayList<ComboElement>()
                        elementList.add(refreshCaptcha)
                        interfaceEvent.updateUI(elementList)
                        if ("Way_Email" == way) {
                            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_EMAIL_CAPTCHA_SUCCESS)
                        } else {
                            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_PHONE_CAPTCHA_SUCCESS)
                        }
                    }

                    // Unlike in grant, a failure here is also passed to the callback with code -1
                    // before the failed stage is traced.
                    override fun onError(e: Throwable) {
                        super.onError(e)

                        iNormalCallback?.onFailed(-1, Exception(e))

                        if ("Way_Email" == way) {
                            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_EMAIL_CAPTCHA_FAILED)
                        } else {
                            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_PHONE_CAPTCHA_FAILED)
                        }
                    }
                })
        )
    }

    /**
     * 预授权获取授权令牌
     *
     * @param code           验证码
     * @param way
     * @param accountEntity
     */
    fun grant(code: String?, accountEntity: AccountEntity, way: String) {
        // The guard order matters: without a matching preGrant ticket the user is told that no
        // code was requested, before the code itself is looked at.
        if (TextUtils.isEmpty(preGrantTicket) || preGrantFor != accountEntity.getDeviceGrantTicket()) {
            ReplaceableUIManager.showToast(OSTools.getString("no_captcha"))
            return
        }
        // A null or empty code shows a way-specific message: "Way_Email" gets the mail wording,
        // and every other way gets the generic one.
        if (TextUtils.isEmpty(code)) {
            val tipsMsg =
                if (TextUtils.equals(
                        way,
                        "Way_Email"
                    )
                ) OSTools.getString("captcha_mail_empty") else OSTools.getString("captcha_empty")
            ReplaceableUIManager.showToast(tipsMsg)
            return
        }
        // Only codes of exactly six characters pass; for example, "12345" or "1234567" shows the
        // invalid toast. The characters are not checked for digits. The empty check above already
        // rules out null for the !!.
        if (code!!.length != 6) {
            val tipsInvalid =
                if (TextUtils.equals(
                        way,
                        "Way_Email"
                    )
                ) OSTools.getString("invaild_mail_captcha") else OSTools.getString("invaild_captcha")
            ReplaceableUIManager.showToast(tipsInvalid)
            return
        }
        if ("Way_Email" == way) {
            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_EMAIL_VERIFY)
        } else {
            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_PHONE_VERIFY)
        }
        // The server receives only the code and the stored ticket, not the account.
        compositeSubscription.add(
            (mModel as DeviceGrantPluginModel).grant(code, preGrantTicket)
                .subscribe(object : OverSeaProgressSubscriber<GrantEntity>() {
                    override fun call(entity: GrantEntity) {
                        // On success the interface closes first, then the token is written into
                        // the same account entity that afterLogin receives.
                        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                        accountEntity.setToken(entity.getGameToken())
                        if ("Way_Email" == way) {
                            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_EMAIL_VERIFY_SUCCESS)
                        } else {
                            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_PHONE_VERIFY_SUCCESS)
                        }

                        LoginManager.getInstance()
                            .afterLogin(false, false, false, false, accountEntity, interfaceId, null)
                    }

                    // Beyond the base error handling, failures are only traced here; no callback
                    // is called.
                    override fun onError(e: Throwable) {
                        super.onError(e)

                        if ("Way_Email" == way) {
                            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_EMAIL_VERIFY_FAILED)
                        } else {
                            MDKOSTracker.traceVerify(VerifyEvent.verifyLoginType, VerifyEvent.STAGE_PHONE_VERIFY_FAILED)
                        }
                    }
                })
        )
    }

    /**
     * Going back closes this interface, shows "Login.OverseaAccountLogin" and tracks the
     * account-login reveal stage.
     */
    fun pluginOnBack() {
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
        MDKOSTracker.trackLogin(LoginEvent.TYPE_ACCOUNT, LoginEvent.STAGE_REVEAL)
    }


    /**
     * GeeTest success path. Result is the challenge JSON; an empty result is ignored, and missing
     * geetest_* keys throw JSONException.
     */
    override fun onSuccess(result: String?) {
        if (TextUtils.isEmpty(result)) {
            return
        }
        val jsonObj = JSONObject(result!!)
        // The way is derived from the interface id rather than remembered from check:
        // "Login.OverseaNewDeviceEmailVerify" gives "Way_Email", and any other id gives
        // "Way_BindMobile".
        val way =
            if (interfaceId == "Login.OverseaNewDeviceEmailVerify") "Way_Email" else "Way_BindMobile"
        val accountEntity =
            SdkConfig.getInstance().getTempAccountEntity() ?: return
        // Sends the solved challenge values along with the request_id saved in geeJson and the
        // callback saved by check; a null geeJson yields a null request id.
        preGrant(
            accountEntity,
            way,
            geeJson?.getString("request_id"),
            jsonObj.getString("geetest_challenge"),
            jsonObj.getString("geetest_seccode"),
            jsonObj.getString("geetest_validate"),
            checkINormalCallback
        )
    }
}
