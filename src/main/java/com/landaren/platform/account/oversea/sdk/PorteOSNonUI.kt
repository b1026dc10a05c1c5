/*
 * Exposes the account SDK's sign-up, sign-in, token, risk-verification and sign-in-history
 * operations as one static entry point, with no UI of its own. init must run first. It records the
 * resumed activity and the app's foreground state through an activity lifecycle callback, stores
 * the configuration, and sets up the crypto, reporting, account, feature-switch, A/B test,
 * diagnostic, toast and token-refresh helpers. Almost every other method forwards its arguments to
 * one manager object. The ones that need an activity read the activity that init's callback
 * stored, and fail with code -20009 when there is none. The newer login and registration flows
 * report each outcome through a separate lambda rather than a callback interface.
 */
package com.landaren.platform.account.oversea.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import com.landaren.platform.account.oversea.sdk.domain.VerifyTokensUseCase
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistory
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.SwitchInfo
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.SwitchStatusMap
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticReporter
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticReporterInternal
import com.landaren.platform.account.oversea.sdk.internal.report.OtherLoginInEvent
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.CryptoUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.DeviceUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.internal.utils.SimpleActivityLifeCycleCallback
import com.landaren.platform.account.oversea.sdk.internal.utils.ToastUtils
import com.landaren.platform.account.oversea.sdk.manager.ABTestManager
import com.landaren.platform.account.oversea.sdk.manager.AccountManager
import com.landaren.platform.account.oversea.sdk.manager.FeatureSwitchManager
import com.landaren.platform.account.oversea.sdk.manager.GeeTestManager
import com.landaren.platform.account.oversea.sdk.manager.LoginManager
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.PorteOsEnvironment
import com.landaren.platform.account.oversea.sdk.manager.RegisterManager
import com.landaren.platform.account.oversea.sdk.manager.RiskManager
import com.landaren.platform.account.oversea.sdk.manager.SignInManager
import com.landaren.platform.account.oversea.sdk.manager.SignUpManager
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyOptimizationManager
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartySignInManager
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import com.landaren.platform.account.oversea.sdk.manager.TokenManager
import com.landaren.platform.account.oversea.sdk.manager.TokenRefreshManager
import com.landaren.platform.account.oversea.sdk.manager.callback.ExchangeTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.FinishEmailSignUpCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.GetActionTicketBySTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IExtendedTrackingParamProvider
import com.landaren.platform.account.oversea.sdk.manager.callback.IGetActionTicketInfoCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IGetCrossTokenUrlCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IReactivateCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInInterceptor
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartyBindBySTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartyRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartySignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITokenSignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.SendEmailCaptchaCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.SignOutCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.StartEmailSignUpCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyEmailCaptchaCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenListCallback
import java.io.UnsupportedEncodingException

/**
 * 无 UI 实现的相关接口
 */
object PorteOSNonUI {

    /**
     * 海外登录框架对外接口
     */
    // region SDK Initialization

    /**
     * 初始化接口
     *
     * @param app Application
     * @param appId  应用id，由接入方提供
     * @param env  测试环境/正式环境
     * @param gameBiz   应用标识，由接入方提供
     * @param appVersion 游戏版本
     * @param languageCode 语言类型(如 en-us)
     * @param porteOSDialog 海外登录框架对外弹窗接口
     * @param riskWebviewContainer 风控WebView容器实现
     * @param vnRealnameWebViewContainer 越南实名认证WebView容器实现
     * @param interceptor 登录拦截器
     * @param extraTrackingParamProvider 额外埋点参数提供器
     * @param googleServerClientId   google登录client_id，由接入方提供
     * @param sourceDeviceId          OPPO 的 source_device_id，由接入方提供
     * @param twitterKey              twitter client_key，由接入方提供
     * @param twitterClientId         twitter client_id，由接入方提供
     * @param diagnosticReporter      诊断信息记录器，非必须，由接入方提供
     * @param toastDelegate           Toast 代理，接入方可根据自己的 Toast 风格定制
     * @param httpTimeoutMillis       HTTP 请求超时时间
     * @param maxHistoryCount         登录历史最大保存数量
     * @param deviceId                用于取代SDK内部定义的默认deviceId
     * @param product                 产品类型
     * @param sdkPassportDomainOS     通行证域名
     * @param autoExchangeToken       是否自动 exchange token
     */
    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun init(
        app: Application,
        appId: String,
        env: PorteOsEnvironment,
        gameBiz: String,
        appVersion: String,
        languageCode: String,
        porteOSDialog: IPorteOSDialog,
        riskWebviewContainer: IPorteOSRiskWebViewContainer,
        vnRealnameWebViewContainer: IPorteOSVNRealnameWebViewContainer? = null,
        interceptor: ISignInInterceptor? = null,
        extraTrackingParamProvider: IExtendedTrackingParamProvider? = null,
        googleServerClientId: String = "",
        sourceDeviceId: String = "",
        twitterKey: String = "",
        twitterClientId: String = "",
        httpTimeoutMillis: Int = DEFAULT_TIME_OUT_MILLIS,
        diagnosticReporter: DiagnosticReporter? = null,
        toastDelegate: IPorteOSToast? = null,
        maxHistoryCount: Int = 10,
        deviceId: String? = null,
        shouldInitDeviceFP: Boolean = true,
        product: LandaDorProducts = LandaDorProducts.DEFAULT,
        sdkPassportDomainOS: String = "",
        sdkPassportStaticDomainOS: String = "",
        autoExchangeToken: Boolean,
        enableGeeTest4: Boolean = false, // 是否启用 GeeTest 4.0 验证码
        webviewTheme: WebviewTheme = WebviewTheme.LIGHT
    ) {
        // The interceptor is stored on the public signInInterceptor property first, replacing any
        // value set before init, and is also handed to setConfig below.
        signInInterceptor = interceptor
        // Each call to init registers one more callback on the Application. The callback keeps the
        // resumed activity for the methods that need one, and turns activity start/stop counts
        // into foreground/background events for TokenRefreshManager.
        app.registerActivityLifecycleCallbacks(object : SimpleActivityLifeCycleCallback() {
            // Counts activities that are currently started. It belongs to this one callback
            // instance, so it starts at 0 on each init.
            private var numStarted = 0
            override fun onActivityResumed(activity: Activity) {
                // Only set on resume, so the value stays on the last resumed activity until
                // another one resumes. startEmailSignUp, signIn, reactivateAccount and similar
                // methods read it.
                PorteOSActivityManager.currentActivity = activity
            }

            override fun onActivityStarted(activity: Activity) {
                super.onActivityStarted(activity)
                // Foreground fires only on the 0 to 1 transition. For example, A starts (1,
                // foreground event), B starts (2, no event), A stops (1), B stops (0, background
                // event).
                numStarted++
                if(numStarted == 1){
                    // Switching between activities inside the app normally starts the next one
                    // before the previous one stops, so the count stays above 0 and no event is
                    // sent.
                    TokenRefreshManager.onAppForeground()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                super.onActivityStopped(activity)
                // Decrements before the check, so the background event fires exactly when the last
                // started activity stops.
                numStarted--
                if(numStarted == 0){
                    TokenRefreshManager.onAppBackground()
                }
            }
        })
        // run gives the application context as the receiver, so "this" in setConfig is the
        // application context and not the Application argument.
        app.applicationContext.run {
            // All init parameters except the lifecycle work, the crypto setup and the reporters
            // end up here. Later reads such as PorteOSInfo.twitterClientId, googleServerClientId
            // and deviceID in this object depend on this call.
            PorteOSInfo.setConfig(
                context = this,
                appId = appId,
                env = env,
                gameBiz = gameBiz,
                appVersion = appVersion,
                languageCode = languageCode,
                googleServerClientId = googleServerClientId,
                twitterKey = twitterKey,
                twitterClientId = twitterClientId,
                sourceDeviceId = sourceDeviceId,
                httpTimeoutMillis = httpTimeoutMillis,
                interceptor = interceptor,
                extraTrackingParamProvider = extraTrackingParamProvider,
                maxHistoryCount = maxHistoryCount,
                porteOSDialog = porteOSDialog,
                riskWebviewContainer = riskWebviewContainer,
                vnRealnameWebViewContainer = vnRealnameWebViewContainer,
                deviceId = deviceId,
                shouldInitDeviceFP = shouldInitDeviceFP,
                product = product,
                sdkPassportDomainOS = sdkPassportDomainOS,
                sdkPassportStaticDomainOS = sdkPassportStaticDomainOS,
                autoExchangeToken = autoExchangeToken,
                enableGeeTest4 = enableGeeTest4,
                webviewTheme = webviewTheme
            )
            // Two different CryptoUtils classes are initialised here: the SDK's own keyset and the
            // one from com.torvinor.support.base.utils. Both get the application context.
            CryptoUtils.initKeyset(app.applicationContext) // 初始化密钥管理系统
            com.torvinor.support.base.utils.CryptoUtils.init(app.applicationContext)

            // The tracking parameter provider is passed on for reporting, and may be null.
            ReportUtils.init(app.applicationContext, extraTrackingParamProvider)
            // AccountManager is set up before any account read below or in the accessor methods.
            // getCurrentAccount, getSignInHistory and the delete methods all go through it.
            AccountManager.init(app.applicationContext)
            // Feature switches are set up per product. getFeatureSwitch later returns
            // FeatureSwitchManager.get() unless the local preference turns them off.
            FeatureSwitchManager.init(product)
            // The A/B test of the product, once its hosts are known; its result is cached for the next start.
            ABTestManager.fetchABTestFromServer(product)
            // A null reporter is passed through unchanged, because the parameter is optional.
            DiagnosticReporterInternal.init(diagnosticReporter)
            // 提供Toast弹窗
            ToastUtils.delegate = toastDelegate
            // 初始化TokenRefreshManager
            TokenRefreshManager.init(app.applicationContext)
        }
    }

    /**
     * 更新用户使用的语言
     * @param languageCode 语言类型(如 en-us)
     */
    @JvmStatic
    fun updateLanguage(languageCode: String) {
        // Only the language is forwarded. The configuration given to init is not reset.
        PorteOSInfo.onLanguageCodeChange(languageCode)
    }

    /**
     * 发起邮箱注册，点此注册成功后将会向输入的邮箱发送验证码，启动注册流程
     * @param account 注册邮箱
     */
    @JvmStatic
    fun startEmailSignUp(
        account: String,
        callback: StartEmailSignUpCallback? = null
    ) {
        // If no activity has resumed since init, only the callback is told and nothing is sent.
        // With a null callback the call has no visible effect.
        PorteOSActivityManager.currentActivity?.let {
            SignUpManager.startEmailSignUp(it, account, callback)
        } ?: run {
            // The same code, -20009, is used by every activity-missing failure in this object.
            // Only the message names the method.
            callback?.onFailure(
                AccountSystemException(
                    -20009,
                    "activity is null in PorteOSNonUI.startEmailSignUp()"
                )
            )
        }
    }

    /**
     * 向已录入的邮箱再次发送验证码
     */
    @JvmStatic
    fun resendEmailCaptcha(
        callback: SendEmailCaptchaCallback? = null
    ) {
        // Same activity rule as startEmailSignUp. SignUpManager.sendEmailCaptcha receives no email
        // address here.
        PorteOSActivityManager.currentActivity?.let {
            SignUpManager.sendEmailCaptcha(it, callback)
        } ?: run {
            callback?.onFailure(
                AccountSystemException(
                    -20009,
                    "activity is null in PorteOSNonUI.resendEmailCaptcha()"
                )
            )
        }
    }

    /**
     * 验证用户输入的邮箱验证码
     * @param captcha 邮箱验证码字符串
     */
    @JvmStatic
    fun verifyEmailCaptcha(
        captcha: String,
        callback: VerifyEmailCaptchaCallback? = null
    ) {
        // No activity is needed for this step. The captcha string goes straight to SignUpManager.
        SignUpManager.verifyEmailCaptcha(captcha, callback)
    }

    /**
     * 完成邮箱注册
     * @param password 设置的新密码字段，如不设置填空字符串("")即可
     * @param selectedAgreements 同意的隐私协议列表，如无则填空列表
     */
    @JvmStatic
    fun finishEmailSignUp(
        password: String,
        selectedAgreements: ArrayList<String>, // 用户同意的隐私协议
        callback: FinishEmailSignUpCallback? = null
    ) {
        // The password and the agreement list go through as given. Per the KDoc, an empty string
        // or an empty list means "none".
        SignUpManager.finishEmailSignUp(password, selectedAgreements, callback)
    }

    /**
     * 放弃注册流程
     */
    @Deprecated("no longer use", ReplaceWith("Nothing"))
    @JvmStatic
    fun abortSignUp() {
        // Forwards to SignUpManager.abortSignUp with no arguments and no result.
        SignUpManager.abortSignUp()
    }

    /**
     * 邮箱/账号密码登录
     *
     * @param username 用户输入的邮箱或者账号
     * @param password 用户输入的密码
     * @param callback 登录回调接口
     */
    @Deprecated("please use appLoginByPassword instead", ReplaceWith("appLoginByPassword()"))
    @JvmStatic
    fun signIn(
        username: String,
        password: String,
        callback: ISignInCallback?,
    ) {
        // Deprecated path for password login. It still needs a resumed activity and reports
        // through the ISignInCallback interface, not through lambdas.
        PorteOSActivityManager.currentActivity?.let {
            SignInManager.signIn(
                it,
                username,
                password,
                callback,
            )
        } ?: run {
            callback?.onFailure(
                AccountSystemException(
                    -20009,
                    "activity is null in PorteOSNonUI.signIn()"
                )
            )
        }
    }

    /**
     * 第三方登录
     *
     * @param thirdPartyType 第三方类型
     * @param token OPEN权限下返回的token或者是id_token
     * @param callback 回调接口
     */
    @Deprecated("please use appLoginByThirdParty instead", ReplaceWith("appLoginByThirdParty()"))
    @JvmStatic
    fun signInByThirdParty(
        thirdPartyType: ThirdPartyType,
        token: String,
        callback: IThirdPartySignInCallback? = null,
    ) {
        // This deprecated wrapper goes to ThirdPartySignInManager.appLoginByThirdParty. That is a
        // different entry point from LoginManager.appLoginByThirdParty, which the newer
        // appLoginByThirdParty method of this object uses.
        PorteOSActivityManager.currentActivity?.let {
            ThirdPartySignInManager.appLoginByThirdParty(
                activity = it,
                thirdPartyType = thirdPartyType,
                token = token,
                callback = callback,
            )
        } ?: run {
            // Without an activity, a third-party login end-failure is still reported, for the
            // event that the type code maps to. The report happens even when callback is null, so
            // tracking records the failed attempt.
            val thirdPartyInEvent = OtherLoginInEvent.fromThirdPartyType(thirdPartyType.typeCode)
            // The failure is reported with -10000, while the callback below gets -20009. The two
            // values come from different places and are not interchangeable.
            ReportUtils.reportOtherLoginEndFailure(thirdPartyInEvent, -10000)
            callback?.onFailure(
                AccountSystemException(
                    -20009,
                    "activity is null in PorteOSNonUI.signInByThirdParty()"
                )
            )
        }
    }

    /**
     * 三方注册接口
     * @param thirdPartyType 第三方类型
     * @param thirdPartyToken OPEN权限下返回的token或者是id_token
     * @param password 新密码，为 null 则不设置密码
     * @param callback 回调接口
     */
    @Deprecated("please use appLoginByThirdParty instead", ReplaceWith("registerByThirdParty()"))
    @JvmStatic
    fun registerByThirdParty(
        thirdPartyType: ThirdPartyType,
        thirdPartyToken: String,
        password: String? = null,
        callback: IThirdPartyRegisterCallback? = null
    ) {
        // Unlike signInByThirdParty, no activity is required. A null password is passed through as
        // "set no password".
        ThirdPartySignInManager.registerByThirdParty(
            thirdPartyType = thirdPartyType,
            thirdPartyToken = thirdPartyToken,
            password = password,
            callback = callback
        )
    }

    /**
     * 检查 Twitter client_id 是否配置了
     */
    fun isValidTwitterClientId(): Boolean {
        // The Twitter client id defaults to an empty string in init, so empty is the only case
        // treated as "not configured". Without @JvmStatic, Java callers reach this method through
        // PorteOSNonUI.INSTANCE.
        return PorteOSInfo.twitterClientId.isNotEmpty()
    }

    /**
     * 三方绑定接口
     *
     * @param thirdPartyType 第三方类型
     * @param thirdPartyToken 第三方token
     */
    @Deprecated("please use bindThirdPartyBySToken instead", ReplaceWith("bindThirdPartyBySToken()"))
    @JvmStatic
    fun bindThirdPartyBySToken(
        thirdPartyType: ThirdPartyType,
        thirdPartyToken: String,
        callback: IThirdPartyBindBySTokenCallback? = null
    ) {
        // Deprecated overload. The newer bindThirdPartyBySToken below takes a login type, action
        // ticket and sign-in time, and goes to ThirdPartyOptimizationManager.
        TokenManager.bindThirdPartyBySToken(
            thirdPartyType = thirdPartyType,
            thirdPartyToken = thirdPartyToken,
            callback = callback
        )
    }

    /**
     * 获取登录态的凭证信息
     */
    @Deprecated("please use bindEmailBySToken instead", ReplaceWith("getActionTicketInfoOnThirdPartyOptimization()"))
    @JvmStatic
    fun getActionTicketInfo(callback: IGetActionTicketInfoCallback? = null) {
        // Forwards to TokenManager with a callback that may be null.
        TokenManager.getActionTicketInfo(callback)
    }

    /**
     *
     * 获取AccountInfo
     */
    @JvmStatic
    fun autoSignInVerify(callback: ITokenSignInCallback?) {
        // Forwards straight to TokenManager. No activity or input check happens here.
        TokenManager.autoSignInVerify(callback)
    }

    /**
     * 获取AccountInfo
     */
    @JvmStatic
    fun accountListSignInVerify(aid: String, callback: ITokenSignInCallback?) {
        // The aid selects which account is verified. It is not checked for emptiness here.
        TokenManager.accountListSignInVerify(aid,callback)
    }

    /**
     * 根据SToken创建AuthTicket
     *
     * @param sourcePackageName 应用包名
     * @param authorizeKey 跨应用登录授权密钥
     * @param onSuccess 成功回调 (authTicket, email, accountName, nickName)
     * @param onFailure 失败回调
     * @param onTokenInvalid Token无效回调
     */
    @JvmStatic
    fun createAuthTicketBySToken(
        sourcePackageName: String,
        authorizeKey: String,
        onSuccess: (authTicket: String, email: String?, accountName: String?, nickName: String?) -> Unit,
        onFailure: (AccountException) -> Unit,
        onTokenInvalid: () -> Unit
    ) {
        // onSuccess receives the encrypted auth ticket, email, account name and nickname, in that order.
        TokenManager.createAuthTicketBySToken(
            sourcePackageName = sourcePackageName,
            authorizeKey = authorizeKey,
            onSuccess = onSuccess,
            onFailure = onFailure,
            onTokenInvalid = onTokenInvalid
        )
    }

    /**
     * 账号解冻
     */
    @Deprecated("please use reactiveAccount instead", ReplaceWith("reactivateAccount()"))
    @JvmStatic
    fun reactivateAccount(
        signInCallbackType: Int,
        riskVerifyActionType: RiskVerifyActionType,
        callback: IReactivateCallback? = null
    ) {

        // Needs a resumed activity, like the other interface-callback methods. The risk action
        // type and sign-in callback type are forwarded unchanged.
        PorteOSActivityManager.currentActivity?.let {
            SignInManager.reactivateAccount(
                activity = it,
                signInCallbackType = signInCallbackType,
                riskVerifyActionType = riskVerifyActionType,
                reactivateCallback = callback
            )
        } ?: run {
            callback?.onFailure(
                AccountSystemException(
                    -20009,
                    "activity is null in PorteOSNonUI.reactivateAccount()"
                )
            )
        }
    }

    /**
     * 登出，默认删除所有库中的信息
     *
     * @param strategy 登出操作
     * @param callback        登出结果，成功或者失败
     */
    @JvmStatic
    fun signOut(
        strategy: SignOutStrategy = SignOutStrategy.LOCAL_AND_REMOTE,
        callback: SignOutCallback? = null,
    ) {
        // By default the sign-out is both local and remote. updateCurrentAccountWithV1Account
        // calls this with MEMORY_AND_LOCAL and no callback.
        SignInManager.signOut(
            strategy,
            callback,
        )
    }

    //endregion

    //region token exchange & verify

    /**
     * 使用sToken到v1换取其余种类token
     *
     * @param dstTokenTypes 需要从v1想换取的tokenType
     * @param callback 回调接口
     */
    @JvmStatic
    fun exchangeTokens(dstTokenTypes: List<Int>, callback: ExchangeTokenCallback? = null) {
        // Only the requested destination token types go through. Their Int values are passed as
        // given to TokenManager.getBySToken.
        TokenManager.getBySToken(dstTokenTypes, callback)
    }

    /**
     * 使用sToken和Aid切换当前账户
     *
     * @param sTokenStr 用户Token[TokenType.TOKEN_TYPE_STOKEN]信息
     * @param aid 用户aid信息
     * @param accountName 用户账号名
     * @param areaCode 用户手机号区号
     * @param mobile  用户手机号
     * @param email 用户邮箱
     * @param cTokenStr 用户Token[TokenType.TOKEN_TYPE_CTOKEN]信息
     * @param lTokenStr 用户Token[TokenType.TOKEN_TYPE_LTOKEN]信息
     */
    @JvmStatic
    fun updateCurrentAccountWithV1Account(
        sTokenStr: String, // 用户Token[TokenType.TOKEN_TYPE_STOKEN]信息
        aid: String, // 用户aid信息
        accountName: String = "", // 用户账号名
        areaCode: String = "", // 用户手机号区号
        mobile: String = "", // 用户手机号
        email: String = "", // 用户邮箱
        cTokenStr: String? = null, // 用户Token[TokenType.TOKEN_TYPE_CTOKEN]信息
        lTokenStr: String? = null, // 用户Token[TokenType.TOKEN_TYPE_LTOKEN]信息
    ): Boolean {
        // Both the SToken and the aid are required. The log line records only whether the SToken
        // is empty, never its value, while the aid is written as is. For example, aid "" logs aid=
        // and returns false, and the current account is left untouched.
        if (sTokenStr.isEmpty() || aid.isEmpty()) {
            LogUtils.i(
                "setCurrentAccountWithLegacyAccount failed " +
                        "with sTokenStr.isEmpty=${sTokenStr.isEmpty()}, aid=$aid",
                path = "account/migrateFromV1", module = Module.API
            )
            return false
        }
        // The current sign-in is cleared from memory and local storage before the new account is
        // stored. No remote sign-out is asked for, and the result is ignored.
        signOut(
            strategy = SignOutStrategy.MEMORY_AND_LOCAL,
            callback = null,
        )
        // pid is left empty and loginType is UNKNOWN. A null or empty CToken or LToken string
        // becomes null, so only non-empty ones are stored, while the SToken is always set. For
        // example, cTokenStr = "" gives cToken = null.
        val account = Account(
            pid = "", // 用户游戏账号id
            aid = aid, // 用户aid
            userName = accountName, // 用户账号名
            areaCode = areaCode, // 用户手机号区号
            mobile = mobile, // 用户手机号
            email = email, // 用户邮箱
            cToken = if (cTokenStr.isNullOrEmpty()) null else Token.CToken(cTokenStr),
            lToken = if (lTokenStr.isNullOrEmpty()) null else Token.LToken(lTokenStr),
            sToken = Token.SToken(sTokenStr),
            loginType = LoginType.UNKNOWN
        )
        // The account becomes current and is added to the sign-in history. The true returned below
        // reflects only that the input check passed.
        AccountManager.updateCurrentAccountAndSignInHistory(account)
        return true
    }

    /**
     * 从登录历史中删除指定Account
     *
     * @param account 要删除的account对象
     * @return 是否删除成功
     */
    @JvmStatic
    fun deleteAccount(account: Account): Boolean {
        // Returns whatever AccountManager reports for removing this account from the history.
        return AccountManager.removeSignInHistoryByAccount(account)
    }

    /**
     * 从登录历史中删除指定aid对应的Account
     *
     * @param aid Account的aid
     * @return 是否删除成功
     */
    @JvmStatic
    fun deleteAccountByAid(aid: String): Boolean {
        // Removes by aid only. The Boolean comes straight from AccountManager.
        return AccountManager.removeSignInHistoryByAid(aid)
    }

    /**
     * 从登录历史中删除所有Account
     *
     * @return 是否删除成功
     */
    @JvmStatic
    fun deleteAllAccounts(): Boolean {
        // Clears the whole sign-in history through AccountManager and returns its result.
        return AccountManager.clearSignInHistory()
    }

    /**
     * 调用验证多种凭据是否有效接口，v1 / v2
     * @param tokens 不同类型的token列表
     * @param callback 回调接口
     */
    @JvmStatic
    fun verifyTokens(tokens: List<Token>, callback: VerifyTokenListCallback? = null) {
        // The list is split by token class, and order is kept within each list. For example, [S1,
        // C1, S2] gives sTokens [S1, S2], cTokens [C1] and lTokens []. A token of any other Token
        // subtype is left out.
        val sTokens = tokens.filterIsInstance<Token.SToken>()
        val cTokens = tokens.filterIsInstance<Token.CToken>()
        val lTokens = tokens.filterIsInstance<Token.LToken>()
        // A new use case is created for each call, so nothing is kept between calls to
        // verifyTokens.
        VerifyTokensUseCase().invoke(sTokens, cTokens, lTokens, callback)
    }

    //endregion

    //region misc

    /**
     * 获取当前用户的登录状态
     */
    @JvmStatic
    fun getCurrentAccount(): Account? {
        // Forwards to AccountManager.getCurrentAccount. Null means AccountManager has no current
        // account.
        return AccountManager.getCurrentAccount()
    }

    /**
     * 获取当前用户的登录状态 - 内存中
     */
    @JvmStatic
    fun getCurrentAccountInMemory(): Account? {
        // Reads the in-memory current account through AccountManager's separate accessor.
        return AccountManager.getCurrentAccountInMemory()
    }

    /**
     * 获取登录历史
     *
     * @param excludeThirdParty 是否排除三方登录（即排除谷歌、Apple、Twitter、Facebook等账号）
     */
    @JvmStatic
    fun getSignInHistory(excludeThirdParty: Boolean = true): SignInHistory {
        // Third-party accounts are excluded by default. Pass false to include them.
        return AccountManager.getSignInHistory(excludeThirdParty)
    }

    /**
     * 获取上次成功的登录用户名（账号名、邮箱、手机号）
     */
    @JvmStatic
    fun getLastSignedInAccountName(): String {
        // Returns AccountManager's last signed-in user name as a non-null String.
        return AccountManager.getLastSignedInUserName()
    }

    /**
     * 获取功能开关，本地 open_feature_switch 关闭时返回全部开启的默认开关表
     */
    @JvmStatic
    fun getFeatureSwitch(): SwitchStatusMap {
        // Null when PorteOSInfo has no application context. The check below then treats the switch
        // as on.
        val defaultSharedPreferences = PorteOSInfo.applicationContext?.let {
            PreferenceManager.getDefaultSharedPreferences(it)
        }
        // Using != false turns both true and null into "use the real switches". Only an explicit
        // false stored under open_feature_switch gives the fallback map.
        return if (defaultSharedPreferences?.getBoolean("open_feature_switch", true) != false) {
            FeatureSwitchManager.get()
        } else {
            // The fallback map has nine SwitchInfo entries, each with an empty list and true, so
            // every switch reads as enabled.
            SwitchStatusMap(
                SwitchInfo(listOf(), true),
                SwitchInfo(listOf(), true),
                SwitchInfo(listOf(), true),
                SwitchInfo(listOf(), true),
                SwitchInfo(listOf(), true),
                SwitchInfo(listOf(), true),
                SwitchInfo(listOf(), true),
                SwitchInfo(listOf(), true),
                SwitchInfo(listOf(), true),
            )
        }
    }

    /**
     * Returns the device fingerprint string from DeviceUtils.
     */
    @JvmStatic
    fun getDeviceFP(): String = DeviceUtils.getDeviceFP()

    /**
     * 开始GeeTest验证
     */
    @JvmStatic
    fun startGeeTestVerify(
        actionTicket: String,
        activity: Activity,
        callback: IRiskVerifyCallback
    ) {
        // This overload takes the ticket first and goes to GeeTestManager. The overload further
        // down, which takes the activity first and adds an action type, goes to RiskManager.
        GeeTestManager.startGeeTestVerify(actionTicket, activity, callback)
    }

    /**
     * 根据SToken获取发送邮箱验证码的ActionTicket
     *
     * @param actionType ActionTicket 类型
     */
    @JvmStatic
    fun getActionTicket(
        actionType: String,
        callback: GetActionTicketBySTokenCallback,
    ) {
        // The action type string picks which ActionTicket TokenManager requests. The callback is
        // required here.
        TokenManager.getActionTicket(actionType, callback)
    }

    /**
     * 从手游登录态迁移到对应的游戏（当前登录态）
     */
    @JvmStatic
    fun migrateMDKAccountToCurrentAccount(accounts: Account?, lastSignedInTimeMillis: Long) {
        // The account may be null. It and the last sign-in time in milliseconds go unchanged to
        // AccountManager.
        AccountManager.migrateMDKAccountToCurrentAccount(accounts, lastSignedInTimeMillis)
    }

    /**
     * 从手游登录历史迁移到对应的游戏（初始化登录态列表）
     */
    @JvmStatic
    fun migrateMDKAccountsToSignInHistory(signInHistory: SignInHistory) {
        // Passes the whole history object to AccountManager for the migration.
        AccountManager.migrateMDKAccountsToSignInHistory(signInHistory)
    }

    /**
     * Kotlin chooses this overload over the one above by argument types: activity first, then
     * ticket, then a RiskVerifyActionType. The two overloads reach different managers.
     */
    @JvmStatic
    fun startGeeTestVerify(
        activity: Activity,
        actionTicket: String,
        actionType: RiskVerifyActionType,
        callback: IRiskVerifyCallback
    ) {
        RiskManager.startGeeTestVerify(activity, actionTicket, actionType, callback)
    }

    /**
     * The WebView container comes from the caller on each call, not from the container given to
     * init. Any Context is accepted, not only an Activity.
     */
    @JvmStatic
    fun startWebVerify(
        context: Context,
        actionTicket: String,
        actionType: RiskVerifyActionType,
        riskWebViewContainer: IPorteOSRiskWebViewContainer,
        callback: IRiskVerifyCallback
    ) {
        // All arguments are passed to RiskManager in the same order they are received.
        RiskManager.startWebVerify(context, actionTicket, actionType, riskWebViewContainer, callback)
    }

    /**
     * 更新 GameToken 并删除 SToken
     */
    @JvmStatic
    fun updateGameTokenAndDeleteSToken(gameToken: String) {
        // Forwards to AccountManager, which the KDoc says replaces the game token and drops the
        // SToken.
        AccountManager.updateGameTokenAndDeleteSToken(gameToken)
    }

    /**
     * 是否开启 UI V2
     */
    @JvmStatic
    fun isUiV2Enable(): Boolean {
        // The result comes from ABTestManager.isUiV2Enable.
        return ABTestManager.isUiV2Enable()
    }

    //endregion

    // region LoginManageMent to NonUI

    /**
     * 邮箱/账号密码登录
     *
     * @param username 用户输入的邮箱或者账号
     * @param password 用户输入的密码
     */
    fun appLoginByPassword(
        username: String,
        password: String,
        loginType: LoginType,
        aigisParam: String? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (String, String, onVerifySuccess: () -> Unit, onCancel: () -> Unit) -> Unit,
        onNeedProtectiveBan: (String) -> Unit,
        onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit,
        onNeedReactive: (String) -> Unit,
        onNeedBindEmail: (Account, String) -> Unit,
        onNeedSetPassword: (String) -> Unit,
        onWrongAccountPassword: (String?) -> Unit,
        onNeedAccountBan: (String) -> Unit,
    ) {
        // Every outcome is its own lambda, forwarded by name, so the parameter order of
        // LoginManager does not matter here. Without @JvmStatic, Java callers reach this method
        // through INSTANCE.
        LoginManager.appLoginByPassword(
            username = username,
            password = password,
            loginType = loginType,
            aigisParam = aigisParam,
            verifyParam = verifyParam,
            realNameParam = realNameParam,
            onSuccess = onSuccess,
            onFailure = onFailure,
            onNeedRiskVerify = onNeedRiskVerify,
            onNeedProtectiveBan = onNeedProtectiveBan,
            onNeedVietnamRealName = onNeedVietnamRealName,
            onNeedReactive = onNeedReactive,
            onNeedBindEmail = onNeedBindEmail,
            onNeedSetPassword = onNeedSetPassword,
            onWrongAccountPassword = onWrongAccountPassword,
            onNeedAccountBan = onNeedAccountBan,
        )
    }

    /**
     * 第三方登录
     *
     * @param thirdPartyToken OPEN权限下返回的token或者是id_token
     */
    @JvmStatic
    fun appLoginByThirdParty(
        thirdPartyToken: String, // thirdParty OPEN权限下返回的token或者是id_token
        thirdPartySignInTime: Long,
        loginType: LoginType,
        verifyParam: String? = null,
        realNameParam: String? = null,
        onSuccess: (Account, isRegister: Boolean) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (String, String, onVerifySuccess: () -> Unit, onCancel: () -> Unit) -> Unit,
        onNeedProtectiveBan: (String) -> Unit,
        onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit,
        onNeedReactive: (String) -> Unit,
        onNeedBindEmail: (Account, bindEmailActionTicket: String, Boolean) -> Unit,
        onNeedBindThirdParty: (String) -> Unit,
        onNeedAccountBan: (String) -> Unit
    ) {
        // The arguments are passed by position. onNeedProtectiveBan, onNeedReactive,
        // onNeedBindThirdParty and onNeedAccountBan all have type (String) -> Unit, so reordering
        // them here or in LoginManager still compiles but sends the wrong outcome.
        LoginManager.appLoginByThirdParty(
            thirdPartyToken, thirdPartySignInTime,
            loginType, verifyParam, realNameParam,
            onSuccess, onFailure, onNeedRiskVerify, onNeedProtectiveBan,
            onNeedVietnamRealName, onNeedReactive, onNeedBindEmail, onNeedBindThirdParty,
            onNeedAccountBan
        )
    }

    /**
     * 跨应用登录
     *
     * @param authTicket 跨应用登录凭证
     */
    @JvmStatic
    fun appLoginByAuthTicket(
        authTicket: String, // ticket[authTicket] 授权登录票据
        loginType: LoginType,
        aigisParam: String? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (String, String, onVerifySuccess: () -> Unit, onCancel: () -> Unit) -> Unit,
        onNeedProtectiveBan: (String) -> Unit,
        onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit,
        onNeedReactive: (String) -> Unit,
        onNeedBindEmail: (String) -> Unit,
        onNeedAccountBan: (String) -> Unit
    ) {
        // return forwards LoginManager's Unit. aigisParam, verifyParam and realNameParam are all
        // String? and are passed by position, so their order must match LoginManager's.
        return LoginManager.appLoginByAuthTicket(
            authTicket,
            loginType,
            aigisParam,
            verifyParam,
            realNameParam,
            onSuccess,
            onFailure,
            onNeedRiskVerify,
            onNeedProtectiveBan,
            onNeedVietnamRealName,
            onNeedReactive,
            onNeedBindEmail,
            onNeedAccountBan
        )
    }

    /**
     * 账号解冻
     */
    @JvmStatic
    fun reactiveAccount(
        reactivateActionTicket: String,
        loginType: LoginType,
        thirdPartyToken: String? = null,
        thirdPartySignInTime: Long? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (String, String, onVerifySuccess: () -> Unit, onCancel: () -> Unit) -> Unit,
        onNeedProtectiveBan: (String) -> Unit,
        onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit
    ) {
        // Positional forwarding. thirdPartyToken and thirdPartySignInTime are null for
        // non-third-party reactivation and pass through unchanged.
        return LoginManager.reactiveAccount(
            reactivateActionTicket,
            loginType,
            thirdPartyToken,
            thirdPartySignInTime,
            verifyParam,
            realNameParam,
            onSuccess,
            onFailure,
            onNeedRiskVerify,
            onNeedProtectiveBan,
            onNeedVietnamRealName
        )
    }

    //endregion

    //region ThirdPartyOptimizationManager to NonUI

    /**
     * 获取登录态的凭证信息
     */
    @JvmStatic
    fun getActionTicketInfoOnThirdPartyOptimization(
        actionTicket: String,
        onNeedLinkExisting: (String) -> Unit,
        onNeedCreateNew: (String) -> Unit,
        onFailure: (AccountException) -> Unit
    ) {
        // Of the three outcomes, the two "need" lambdas each receive a String from
        // ThirdPartyOptimizationManager, and failure receives an AccountException.
        return ThirdPartyOptimizationManager.getActionTicketInfo(
            actionTicket,
            onNeedLinkExisting,
            onNeedCreateNew,
            onFailure
        )
    }

    /**
     * 注册接口 (第三方)
     */
    @JvmStatic
    fun registerByThirdParty(
        loginType: LoginType,
        actionTicket: String,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        password: String?, // 用户输入的新密码
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedStrongPassword: (String) -> Unit // 注册失败，密码强度不足
    ) {
        // A null password is forwarded as is. A weak password is reported through
        // onNeedStrongPassword rather than onFailure.
        return ThirdPartyOptimizationManager.registerByThirdParty(
            loginType,
            actionTicket,
            thirdPartyToken,
            thirdPartySignInTime,
            password,
            onSuccess,
            onFailure,
            onNeedStrongPassword
        )
    }

    /**
     * 第三方登录 -> 绑定已存在的用户
     */
    @JvmStatic
    fun bindThirdPartyBySToken(
        loginType: LoginType,
        actionTicket: String,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit
    ) {
        // Binds the third-party login to the account that the action ticket refers to. Arguments
        // are passed by position.
        return ThirdPartyOptimizationManager.bindThirdPartyBySToken(
            loginType,
            actionTicket,
            thirdPartyToken,
            thirdPartySignInTime,
            onSuccess,
            onFailure
        )
    }

    //endregion

    //region RegisterManager to NonUI

    /**
     * 创建注册的 ActionTicket
     */
    @JvmStatic
    fun createActionTicketOnSignUp(
        email: String,
        aigisParam: String? = null,
        onSuccess: (actionTicket: String, maskedEmail: String, verifyMethods: List<Int>?) -> Unit,
        onFailure: (AccountException) -> Unit,
        onEmailRegistered: (actionTicket: String) -> Unit
    ) {
        // aigisParam may be null. An already registered email is reported through
        // onEmailRegistered with an action ticket, not as a failure.
        return RegisterManager.createActionTicket(
            email,
            aigisParam,
            onSuccess,
            onFailure,
            onEmailRegistered
        )
    }

    /**
     * 根据 ActonTicket 发送注册邮箱
     */
    @JvmStatic
    fun createEmailCaptchaByActonTicket(
        actionTicket: String,
        aigis: String? = null,
        onSuccess: () -> Unit,
        onFailure: (AccountException) -> Unit,
        onActionTicketInvalid: () -> Unit
    ) {
        // Sends the registration email for an existing action ticket. An invalid ticket has its
        // own lambda, separate from general failures.
        return RegisterManager.createEmailCaptchaByActonTicket(
            actionTicket,
            aigis,
            onSuccess,
            onFailure,
            onActionTicketInvalid
        )
    }

    /**
     * 验证注册的 ActionTicket
     */
    @JvmStatic
    fun verifyActionTicketOnSignUp(
        captchaCode: String, // 输入的邮箱验证码
        actionTicket: String,
        verifyMethods: List<Int>?, // 验证方式列表
        onSuccess: () -> Unit,
        onFailure: (AccountException) -> Unit,
        onActionTicketInvalid: () -> Unit,
        onVerificationCodeInvalid: (String) -> Unit
    ) {
        // A null verifyMethods is sent as an empty list.
        return RegisterManager.verifyActionTicket(
            captchaCode,
            actionTicket,
            verifyMethods.orEmpty(),
            onSuccess,
            onFailure,
            onActionTicketInvalid,
            onVerificationCodeInvalid
        )
    }

    /**
     * 完成注册，绑定邮箱
     */

    @JvmStatic
    fun registerByEmail(
        actionTicket: String,
        email: String,
        password: String,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onActionTicketInvalid: () -> Unit
    ) {
        // Last step of the email registration flow. An expired or unknown action ticket goes to
        // onActionTicketInvalid.
        return RegisterManager.registerByEmail(
            actionTicket,
            email,
            password,
            onSuccess,
            onFailure,
            onActionTicketInvalid
        )
    }

    //endregion

    //region TokenManager to NonUI

    /**
     * 获取跨域token接口
     */
    @JvmStatic
    fun getCrossTokenUrlBySToken(destUrl: String, callback: IGetCrossTokenUrlCallback) {
        // The destination URL and callback go unchanged to TokenManager. The call does not wait
        // for a result.
        return TokenManager.getCrossTokenUrlBySToken(destUrl, callback)
    }

    /**
     * 获取 GoogleServerClientId
     */
    fun getGoogleServerClientId(): String = PorteOSInfo.googleServerClientId

    /**
     * 获取 DeviceId
     */
    fun getDeviceId(): String = PorteOSInfo.deviceID

    /**
     * init overwrites this with its interceptor argument, including null. Callers may also set it
     * directly at any time.
     */
    var signInInterceptor: ISignInInterceptor? = null

    // region other data
    const val DEFAULT_TIME_OUT_MILLIS: Int = 10_000

    //endregion
}
