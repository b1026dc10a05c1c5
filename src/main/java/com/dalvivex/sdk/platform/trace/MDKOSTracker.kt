/*
 * Builds analytics trace events for the account, login, verification, binding, ban, payment and
 * account-center flows and sends them through ComboTracker. Each nested class fixes an event id
 * and name on ComboTraceEvent and holds its stage and type constants. Each public @JvmStatic
 * method builds one of these events, usually puts together an extra-data map (most add the login
 * lifecycle id) and passes both to traceInternal. traceInternal adds the passport app id to the
 * map and logs the event with the role id, an account type string and the account id. Nothing is
 * cached here: account and config state are read from SdkConfig, SDKData and the account managers
 * on every call.
 */
package com.dalvivex.sdk.platform.trace

import com.torvinor.module.platform.data.SDKData
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.MHYCombo
import com.landaren.combo.base.IComboTraceEvent
import com.landaren.combo.tracer.ComboTraceEvent
import com.landaren.combo.tracer.ComboTracker
import com.landaren.platform.utilities.LifecycleIdHelper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.module.login.agent.TwitterLoginAgent
import com.dalvivex.sdk.platform.module.login.passport.AuthLoginManager
import com.porteos.AccountManager

object MDKOSTracker {

    /**
     * Event id 1008. The arguments go to ComboTraceEvent as (id, name, type, stage). The stage
     * values jump from 4 to 6, so no constant here has the value 5.
     */
    open class PayEvent(type: Int, stage: Int) : ComboTraceEvent(1008, "pay", type, stage) {
        companion object {
            const val STAGE_GET_PRODUCT_DETAIL: Int = 1
            const val STAGE_GET_PRODUCT_DETAIL_SUCCESS: Int = 2
            const val STAGE_GET_PRODUCT_DETAIL_FAILURE: Int = 3

            const val STAGE_PAY: Int = 4

            const val STAGE_CREATE_ORDER: Int = 6
            const val STAGE_CREATE_ORDER_SUCCESS: Int = 7
            const val STAGE_CREATE_ORDER_FAILURE: Int = 8
            const val STAGE_PAY_SUCCESS: Int = 9
            const val STAGE_PAY_FAILURE: Int = 10

            const val TYPE_GOOGLE: Int = 2
        }
    }

    /**
     * The type is always 0, so only the stage tells one goods-platform trace from another.
     */
    class GoodsPlatEvent(stage: Int) : ComboTraceEvent(1030, "goods_platform", 0, stage) {
        companion object {
            const val STAGE_START_REQUEST_GOODS_PLAT: Int = 1
            const val STAGE_SUCCESS_REQUEST_GOODS_PLAT: Int = 2
            const val STAGE_FAILURE_REQUEST_GOODS_PLAT: Int = 3
            const val STAGE_FINAL_CALLBACK_GOODS_PLAT: Int = 4
        }
    }

    class ForeignDeviceEvent(type: Int, stage: Int) :
        ComboTraceEvent(1007, "device", type, stage) {
        companion object {
            const val STAGE_UI_REVEAL: Int = 1
            const val STAGE_CLICK_BIND: Int = 2
            const val STAGE_CLICK_CLOSE: Int = 3
            const val STAGE_CLICK_BACK: Int = 4
            const val STAGE_CLICK_NOT_REMIND: Int = 5
            const val TYPE_FOREIGN_DEVICE_LOGIN = 1
        }
    }

    /**
     * Event id 1003. The email stages are 1 to 7 and the phone stages are 8 to 14, so one stage
     * value names both the channel and the outcome.
     */
    class VerifyEvent(type: Int, stage: Int) :
        ComboTraceEvent(1003, "verify", type, stage) {
        companion object {
            const val STAGE_EMAIL_REVEAL: Int = 1
            const val STAGE_EMAIL_CAPTCHA: Int = 2
            const val STAGE_EMAIL_CAPTCHA_SUCCESS: Int = 3
            const val STAGE_EMAIL_CAPTCHA_FAILED: Int = 4
            const val STAGE_EMAIL_VERIFY: Int = 5
            const val STAGE_EMAIL_VERIFY_SUCCESS: Int = 6
            const val STAGE_EMAIL_VERIFY_FAILED: Int = 7
            const val STAGE_PHONE_REVEAL: Int = 8
            const val STAGE_PHONE_CAPTCHA: Int = 9
            const val STAGE_PHONE_CAPTCHA_SUCCESS: Int = 10
            const val STAGE_PHONE_CAPTCHA_FAILED: Int = 11
            const val STAGE_PHONE_VERIFY: Int = 12
            const val STAGE_PHONE_VERIFY_SUCCESS: Int = 13
            const val STAGE_PHONE_VERIFY_FAILED: Int = 14

            /**
             * Read again on every access from SdkConfig's temporary account entity; a null entity
             * counts as type 0 and maps to 0. The entity type codes differ from LoginEvent's
             * codes. For example, entity type 4 maps to TYPE_GOOGLE, which is 6, and entity type 5
             * maps to TYPE_FACEBOOK, which is 3.
             */
            val verifyLoginType: Int get() { //这里需要对accountType进行分类
                // maps the account entity type to the login type
                return when (SdkConfig.getInstance().tempAccountEntity?.type ?: 0) {
                    2 -> LoginEvent.TYPE_ACCOUNT
                    5 -> LoginEvent.TYPE_FACEBOOK
                    4 -> LoginEvent.TYPE_GOOGLE
                    6 -> LoginEvent.TYPE_TWITTER
                    20 -> LoginEvent.TYPE_HOYOLAB
                    else -> 0
                }
            }
        }
    }

    /**
     * The constructor takes (stage, type) but passes them to ComboTraceEvent as (type, stage), so
     * callers must give the stage first. ProtectiveBanEvent and ActiveEvent use the same order.
     */
    class AccountBanEvent(stage: Int, type: Int) :
        ComboTraceEvent(1022, "banNotice", type, stage) {
        companion object {
            const val STAGE_REVEAL: Int = 1
            const val STAGE_CONFIRM: Int = 2
        }
    }

    class ProtectiveBanEvent(stage: Int, type: Int) :
        ComboTraceEvent(1023, "protectiveBan", type, stage) {
        companion object {
            const val STAGE_REVEAL: Int = 1
            const val STAGE_CONFIRM: Int = 2
            const val STAGE_CANCEL: Int = 3
        }
    }

    class BindEvent(type: Int, stage: Int) :
        ComboTraceEvent(1001, "bind", type, stage) {
        companion object {
            const val TYPE_ACCOUNT: Int = 1
            const val TYPE_FOREIGN_DEVICE_NOTICE: Int = 3

            const val STAGE_VERIFY_PHONE_REVEAL: Int = 1
            const val STAGE_VERIFY_PHONE_GET_VERIFICATION_CODE: Int = 2
            const val STAGE_VERIFY_PHONE_GET_VERIFICATION_CODE_SUCCEED: Int = 3
            const val STAGE_VERIFY_PHONE_GET_VERIFICATION_CODE_FAILED: Int = 4
            const val STAGE_VERIFY_PHONE: Int = 5
            const val STAGE_VERIFY_PHONE_SUCCEED: Int = 6
            const val STAGE_VERIFY_PHONE_FAILED: Int = 7
            const val STAGE_BIND_EMAIL_REVEAL: Int = 8
            const val STAGE_BIND_EMAIL_GET_VERIFICATION_CODE: Int = 9
            const val STAGE_BIND_EMAIL_GET_VERIFICATION_CODE_SUCCEED: Int = 10
            const val STAGE_BIND_EMAIL_GET_VERIFICATION_CODE_FAILED: Int = 11
            const val STAGE_BIND: Int = 12
            const val STAGE_BIND_SUCCEED: Int = 13
            const val STAGE_BIND_FAILED: Int = 14
            const val STAGE_BIND_CLOSE_PHONE: Int = 15
            const val STAGE_BIND_CLOSE_EMAIL: Int = 16
        }
    }

    /**
     * Event id 104 with type 0; only the success or failure stage is reported.
     */
    class VisitorDeleteEvent(stage: Int) : ComboTraceEvent(104, "visitorDelete", 0, stage) {
        companion object {
            const val STAGE_DELETE_SUCCESS: Int = 1
            const val STAGE_DELETE_FAILED: Int = 2
        }
    }

    class AccountListEvent(stage: Int) : ComboTraceEvent(108, "listAccount", 0, stage) {
        companion object {
            const val STAGE_REVEAL: Int = 1
            const val STAGE_CHOOSE_ACCOUNT: Int = 2
            const val STAGE_DELETE_ACCOUNT: Int = 3
            const val STAGE_LOGIN_START: Int = 4
            const val STAGE_LOGIN_SUCCESS: Int = 5
            const val STAGE_LOGIN_FAILURE: Int = 6
            const val STAGE_CLICK_OTHER: Int = 7
            const val STAGE_CLICK_EXIT: Int = 8
        }
    }

    class LogoutEvent(stage: Int) : ComboTraceEvent(107, "logout", 0, stage) {
        companion object {
            const val STAGE_LOGOUT_START: Int = 1
            const val STAGE_LOGOUT_SUCCESS: Int = 2
            const val STAGE_LOGOUT_FAILURE: Int = 3
            const val STAGE_LOGOUT_CANCEL: Int = 4
        }
    }

    /**
     * Event id 102 is shared by trackLogin, trackAutoLogin and trackUserProtocol; those three
     * differ only in the extra data they attach.
     */
    class LoginEvent(type: Int, stage: Int) :
        ComboTraceEvent(102, "login", type, stage) {
        companion object {
            const val TYPE_UNSPECIFIC: Int = 0
            const val TYPE_ACCOUNT: Int = 1
            const val TYPE_GOOGLE: Int = 6
            const val TYPE_TWITTER: Int = 4
            const val TYPE_FACEBOOK: Int = 3
            const val TYPE_AUTO: Int = 2
            const val TYPE_GOOGLE_AUTO: Int = 13
            const val TYPE_TWITTER_AUTO: Int = 11
            const val TYPE_FACEBOOK_AUTO: Int = 10
            const val TYPE_HOYOLAB: Int = 20
            const val TYPE_HOYOLAB_AUTO: Int = 21
            const val TYPE_LOGIN_AFTER_REGISTER: Int = 24

            const val STAGE_REVEAL: Int = 1
            const val STAGE_LOGIN: Int = 2
            const val STAGE_LOGIN_SUCCESS: Int = 3
            const val STAGE_LOGIN_FAILED: Int = 4

            const val STAGE_ACCEPT_PROTOCOL: Int = 8
            const val STAGE_REFUSE_PROTOCOL: Int = 9
            const val STAGE_START_THIRD_LOGIN: Int = 10
            const val STAGE_CAPTCHA_START: Int = 12
            const val STAGE_CAPTCHA_SUCCESS: Int = 13
            const val STAGE_CAPTCHA_FAILURE: Int = 14
            const val STAGE_CAPTCHA_CANCEL: Int = 15
            const val STAGE_REGISTER_START: Int = 16
            const val STAGE_FORGET_PWD_START: Int = 17
            const val STAGE_FORGET_PWD_SUCCESS: Int = 18

            /**
             * Unlike verifyLoginType, this reads the current account entity, not the temporary
             * one, and uses the auto-login flag to pick between the manual and auto variants. For
             * example, entity type 6 with autoLogin true gives TYPE_TWITTER_AUTO, which is 11.
             * Type 24 ignores the flag. A null entity or an unknown type gives 0, the same value
             * as TYPE_UNSPECIFIC.
             */
            fun getLoginLoginType(): Int {
                val autoLogin = SdkConfig.getInstance().accountAutoLogin
                // maps the account entity type to the (auto) login type
                return when (SdkConfig.getInstance().currentAccountEntity?.type ?: 0) {
                    2 -> if (!autoLogin) TYPE_ACCOUNT else TYPE_AUTO
                    5 -> if (!autoLogin) TYPE_FACEBOOK else TYPE_FACEBOOK_AUTO
                    4 -> if (!autoLogin) TYPE_GOOGLE else TYPE_GOOGLE_AUTO
                    6 -> if (!autoLogin) TYPE_TWITTER else TYPE_TWITTER_AUTO
                    20 -> if (!autoLogin) TYPE_HOYOLAB else TYPE_HOYOLAB_AUTO
                    24 -> TYPE_LOGIN_AFTER_REGISTER
                    else -> 0
                }
            }
        }
    }

    class RegisterEvent(type: Int, stage: Int) :
        ComboTraceEvent(101, "register", type, stage) {
        companion object {
            const val TYPE_ACCOUNT: Int = 1

            const val STAGE_REVEAL: Int = 1
            const val STAGE_REGISTER_SUCCESS: Int = 6
        }
    }

    class FirebaseEvent(stage: Int) : ComboTraceEvent(105, "firebase", 0, stage) {
        companion object {
            const val STAGE_GET_INSTANCE_ID: Int = 3
        }
    }

    class ActiveEvent(stage: Int, type: Int) :
        ComboTraceEvent(103, "active", type, stage) {
        companion object {
            const val STAGE_REVEAL: Int = 1
            const val STAGE_ACTIVE: Int = 2
            const val STAGE_ACTIVE_SUCCESS: Int = 3
            const val STAGE_ACTIVE_FAILURE: Int = 4
            const val STAGE_CLOSE: Int = 5
        }
    }

    class UserCenterEvent(type: Int, stage: Int) :
        ComboTraceEvent(1032, "accountCenter", type, stage) {
        companion object {
            const val STAGE_OPEN_USER_CENTER: Int = 1
        }
    }

    /**
     * Events that are not a ComboTraceEvent are dropped without logging. The ext map is passed
     * through unchanged; if it is null, traceInternal adds no passport_app_id.
     */
    @JvmStatic
    fun trackBusinessEvent(e: IComboTraceEvent, ext: HashMap<String, Any?>?) {
        (e as? ComboTraceEvent)?.let { traceInternal(it, ext) }
    }

    @JvmStatic
    fun trackFirebase(stage: Int, ext: HashMap<String, Any?>? = HashMap()) {
        traceInternal(FirebaseEvent(stage), ext)
    }

    @JvmStatic
    fun trackRegister(type: Int, stage: Int, pageVersion: String) {
        // Besides the login lifecycle id, register traces carry the page_version given by the
        // caller.
        traceInternal(
            RegisterEvent(type, stage),
            hashMapOf(
                "page_version" to pageVersion,
                "lifecycle_id" to LifecycleIdHelper.getLoginLifecycleId()
            )
        )
    }

    @JvmStatic
    fun trackLogin(type: Int, stage: Int) {
        // Only the reveal stage also reports whether the HoYoLAB option was displayed; every other
        // stage carries just the lifecycle id.
        val ext = when (stage) {
            LoginEvent.STAGE_REVEAL -> {
                hashMapOf<String, Any?>(
                    "lifecycle_id" to LifecycleIdHelper.getLoginLifecycleId(),
                    "is_hyl_show" to AuthLoginManager.isHoYoLabDisplayed
                )
            }

            else -> {
                hashMapOf<String, Any?>(
                    "lifecycle_id" to LifecycleIdHelper.getLoginLifecycleId(),
                )
            }
        }
        // 上报oauth_version
        val stageReportOauthVersion = setOf(
            LoginEvent.STAGE_LOGIN,
            LoginEvent.STAGE_LOGIN_SUCCESS,
            LoginEvent.STAGE_LOGIN_FAILED,
            LoginEvent.STAGE_START_THIRD_LOGIN
        )
        // The check is true only for type 4 (Twitter) at stages 2, 3, 4 or 10. For example, type 4
        // at stage 3 adds oauth_version, while type 4 at stage 1 does not. The version is read
        // from TwitterLoginAgent at the moment of the call.
        val needReportTwitterV2 = type == LoginEvent.TYPE_TWITTER && stageReportOauthVersion.contains(stage)
        if (needReportTwitterV2) {
            ext["oauth_version"] = if (TwitterLoginAgent.isTwitterOAuthV2()) "2.0" else "1.0"
        }
        traceInternal(LoginEvent(type, stage), ext)
    }

    @JvmStatic
    fun trackAutoLogin(type: Int, autoLoginType: Int, stage: Int) {
        // Sends the login event type together with a separate autologin_type value, so the two can
        // differ in one trace.
        traceInternal(
            LoginEvent(type, stage),
            hashMapOf(
                "autologin_type" to autoLoginType,
                "lifecycle_id" to LifecycleIdHelper.getLoginLifecycleId()
            )
        )
    }

    @JvmStatic
    fun trackUserProtocol(type: Int, stage: Int, ext: HashMap<String, Any?> = HashMap()) {
        traceInternal(
            LoginEvent(type, stage),
            ext.apply {
                put("lifecycle_id", LifecycleIdHelper.getLoginLifecycleId())
            }
        )
    }

    @JvmStatic
    fun trackLogout(stage: Int) {
        // With no ext argument, the default empty map is used, so the trace carries only
        // passport_app_id.
        traceInternal(LogoutEvent(stage))
    }

    @JvmStatic
    fun trackAccountList(stage: Int, chosenAccountId: String? = null) {
        // A null chosenAccountId yields a map with only the lifecycle id; otherwise the chosen id
        // is added next to it.
        traceInternal(
            AccountListEvent(stage), chosenAccountId?.let {
                hashMapOf<String, Any?>(
                    "chosen_account_id" to it,
                    "lifecycle_id" to LifecycleIdHelper.getLoginLifecycleId()
                )
            } ?: hashMapOf<String, Any?>("lifecycle_id" to LifecycleIdHelper.getLoginLifecycleId())
        )
    }

    @JvmStatic
    fun trackAccountBan(stage: Int) {
        // The stage is passed first and the type is fixed at 0, matching AccountBanEvent's (stage,
        // type) constructor.
        traceInternal(
            AccountBanEvent(stage, 0),
            hashMapOf("lifecycle_id" to LifecycleIdHelper.getLoginLifecycleId())
        )
    }

    @JvmStatic
    fun trackProtectiveBan(stage: Int) {
        traceInternal(
            ProtectiveBanEvent(stage, 0),
            hashMapOf("lifecycle_id" to LifecycleIdHelper.getLoginLifecycleId())
        )
    }

    @JvmStatic
    fun trackActive(stage: Int) {
        // The type comes from LoginTrackerHelper at call time and goes in the second position, as
        // ActiveEvent's (stage, type) order requires. No ext is given, so the default map is used.
        traceInternal(
            ActiveEvent(stage, LoginTrackerHelper.getReactivateLoginType()),
        )
    }

    @JvmStatic
    fun traceVisitorDelete(stage: Int) {
        traceInternal(VisitorDeleteEvent(stage))
    }

    @JvmStatic
    fun trackBind(type: Int, stage: Int) {
        traceInternal(BindEvent(type, stage))
    }

    @JvmStatic
    fun traceVerify(type: Int, stage: Int) {
        traceInternal(VerifyEvent(type, stage))
    }

    @JvmStatic
    fun trackForeignDevice(type: Int, stage: Int) {
        traceInternal(ForeignDeviceEvent(type, stage))
    }

    @JvmStatic
    fun trackGoodsPlat(stage: Int, ext: HashMap<String, Any?>? = HashMap()) {
        traceInternal(GoodsPlatEvent(stage), ext)
    }

    @JvmStatic
    fun trackPay(type: Int, stage: Int) {
        traceInternal(PayEvent(type, stage))
    }

    @JvmStatic
    fun trackUserCenter(stage: Int) {
        // UserCenterEvent takes (type, stage), so here the 0 is the type.
        traceInternal(
            UserCenterEvent(0, stage),
            hashMapOf("lifecycle_id" to LifecycleIdHelper.getLoginLifecycleId())
        )
    }

    /**
     * Every track and trace method ends here. The ext map defaults to a new map when the argument
     * is left out.
     */
    private fun traceInternal(
        event: ComboTraceEvent,
        ext: HashMap<String, Any?>? = HashMap(),
    ) {
        // Computed on every call, so the account type reflects the login state at the moment the
        // event is logged.
        val accountType = getAccountType()
        ext?.apply {
            // A null passport app id is stored as an empty string, so any non-null map always gets
            // the key.
            put("passport_app_id", PassportOSHelper.getPassportAppId() ?: "")
        }
        // The role id comes from the game data. The uid argument is an empty string when the
        // account module or its account id is null.
        ComboTracker.log(
            event,
            SDKData.getInstance().gameData.roleId,
            accountType,
            MHYCombo.accountModule()?.accountId ?: "", //uid
            ext
        )
    }

    private fun getAccountType(): String {
        // Returns an empty string when loginCheck is false or userData is null; otherwise it
        // returns the accountType converted to a string.
        return if (loginCheck()) SDKData.getInstance().userData?.let { it.accountType.toString() } ?: "" else ""
    }

    private fun loginCheck(): Boolean {
        // Chooses its source by whether passport is open. With passport open, a non-null current
        // entity from AccountManager (requested with true) counts as logged in. Otherwise the
        // result is the negation of the stored login_status_os preference flag.
        return if (!PassportOSHelper.isOpenPassport()) !PreferenceTools.getBoolean(
            ComboApplication.getContext(),
            "login_status_os"
        ) else AccountManager.getCurrentAccountEntity(true) != null
    }
}
