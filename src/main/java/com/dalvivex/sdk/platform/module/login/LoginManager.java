/*
 * Coordinates the account login flow. Login picks between a cloud-game quick login, a passport
 * login, or a native flow that shows a loading-and-verify screen, an account list or the account
 * login page, based on the stored accounts and the "login_status_os" preference. Screens then call
 * afterLogin, which either routes to a follow-up flow (reactivation, device grant, real name,
 * device remind, email binding) and returns false, or saves the account, reports success through
 * loginResult and returns true. The single shared instance keeps the game's callback in mCallback,
 * so loginResult, loginFailed and loginCancel report to whichever callback was stored last. Each
 * method except the constructor, including those of the anonymous classes, first asks a static
 * m__m director whether its index is redirected and, if so, hands its arguments to
 * invocationDispatch instead of running its own body.
 */
package com.dalvivex.sdk.platform.module.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torvinor.module.platform.TokenInvalidAction;
import com.torvinor.openapi.ComboApplication;
import com.landaRen.support.utils.LogUtils;
import com.landaRen.support.utils.PreferenceTools;
import com.landaren.combo.common.ComboNetClient;
import com.landaren.combo.common.ComboResponseCallback;
import com.landaren.combo.framework.LifecycleObservable;
import com.landaren.combo.info.SDKInfo;
import com.landaren.combo.interf.IAccountModule;
import com.landaren.combo.plugin.ui.BridgeProxyUIEvent;
import com.landaren.combo.plugin.ui.ReplaceableUIManager;
import com.landaren.combo.support.ToastUtils;
import com.landaren.combo.trace.H5LogProxy;
import com.landaren.combo.utils.JSONHelper;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;
import com.landaren.platform.utilities.LifecycleIdHelper;
import com.dalvivex.sdk.platform.PassportOSHelper;
import com.dalvivex.sdk.platform.SdkActivity;
import com.dalvivex.sdk.platform.UIEventCoordinator;
import com.dalvivex.sdk.platform.callback.LoginCallback;
import com.dalvivex.sdk.platform.common.db.dao.AccountEntityDao;
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl;
import com.dalvivex.sdk.platform.common.utils.OSTools;
import com.dalvivex.sdk.platform.config.SdkConfig;
import com.dalvivex.sdk.platform.coordinator.CommonLoadingUIEvent;
import com.dalvivex.sdk.platform.coordinator.CoordinatorUtils;
import com.dalvivex.sdk.platform.entity.AccountEntity;
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity;
import com.dalvivex.sdk.platform.module.bind.BindManager;
import com.dalvivex.sdk.platform.module.init.InitManager;
import com.dalvivex.sdk.platform.module.login.agent.LoginAgent;
import com.dalvivex.sdk.platform.module.login.passport.PassportLoginManager;
import com.dalvivex.sdk.platform.module.other.DeviceSafeManager;
import com.dalvivex.sdk.platform.module.realname.RealNameManager;
import com.dalvivex.sdk.platform.module.web.WebManager;
import com.dalvivex.sdk.platform.pluginui.selectaccount.SelectAccountComboUIEvent;
import com.dalvivex.sdk.platform.router.MDKOSRouter;
import com.dalvivex.sdk.platform.trace.MDKOSTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginManager {
    /**
     * Shared by every method of this class; each method uses its own fixed index from 0 to 25, and
     * a redirected call returns whatever invocationDispatch returns, cast to the method's return
     * type.
     */
    public static RuntimeDirector m__m;
    /**
     * Static, so it records for the whole process that login was entered; it is set before the
     * null-callback and init checks, so even a rejected call counts. Read by isLoginCalled and
     * never cleared here.
     */
    public static boolean loginCalled;
    /**
     * Replaced by login, by accountLogin when given a non-null callback, and by setCallback; read
     * by loginResult, loginCancel and loginFailed, which report nothing to the game while it is
     * null.
     */
    public LoginCallback mCallback;
    /**
     * Reset to false on every login call; no other code in this class reads or sets it.
     */
    public boolean isActivityRebuilding = false;
    /**
     * Created once in the constructor and used by afterLogin and the token-verify success handler
     * to look up, save and delete accounts.
     */
    public AccountEntityDao accountEntityDao;

    /**
     * Runs only once, when getInstance first reads the Inner holder, so the application lifecycle
     * observer below is registered once per process.
     */
    private LoginManager() {
        accountEntityDao = new AccountEntityDaoImpl();
        // The anonymous observer has its own m__m and its own index space: 0 for onBackground and
        // 1 for onForeground. Without a redirect, onForeground does nothing.
        LifecycleObservable.INSTANCE.registerApplicationObserver(new LifecycleObservable.ApplicationLifecycleCallback() {
            public static RuntimeDirector m__m;


            @Override
            public void onBackground() {
                RuntimeDirector director = m__m;
                if (director != null && director.isRedirect(0)) {
                    director.invocationDispatch(0, this, new Object[]{});
                } else {
                    LoginAgent.isThirdPartyFlowInProcess();
                }
            }

            @Override
            public void onForeground() {
                RuntimeDirector director = m__m;
                if (director != null && director.isRedirect(1)) {
                    director.invocationDispatch(1, this, new Object[]{});
                }
            }
        });
    }

    /**
     * Adds the callback only if an equal one is not already in the list, so the list holds each
     * callback at most once.
     */
    public void registerMiHoYoSDKNotifyCallback(IAccountModule.IMiHoYoSDKNotifyCallback callback) {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, new Object[]{callback});
            return;
        }
        if (!notifyCallbacks.contains(callback)) {
            notifyCallbacks.add(callback);
        }
    }

    /**
     * Removing a callback that was never registered leaves the list unchanged.
     */
    public void unregisterMiHoYoSDKNotifyCallback(IAccountModule.IMiHoYoSDKNotifyCallback callback) {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, new Object[]{callback});
            return;
        }
        notifyCallbacks.remove(callback);
    }

    /**
     * 添加云游戏标记
     */
    public void loginWithCloudGame() {
        // Only sets flagVerifyAccount; the next login call then reuses the current account instead
        // of showing any screen.
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(2, this, new Object[]{});
        } else {
            flagVerifyAccount = true;
        }
    }

    /**
     * 清除云游戏标记
     */
    public void logoutWithCloudGame() {
        // Clearing the flag sends later login calls back to the passport or native screen flow.
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(3)) {
            director.invocationDispatch(3, this, new Object[]{});
        } else {
            flagVerifyAccount = false;
        }
    }

    /**
     * Read by login and isCloudGameLogin; set only by the two cloud-game methods above.
     */
    public boolean flagVerifyAccount = false;
    /**
     * Final, so the list object never changes. getNotifyCallbacks hands out this same object, so
     * code holding it sees, and can change, the registered set.
     */
    public final List<IAccountModule.IMiHoYoSDKNotifyCallback> notifyCallbacks = new ArrayList<>();

    public List<IAccountModule.IMiHoYoSDKNotifyCallback> getNotifyCallbacks() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(4)) {
            return (List<IAccountModule.IMiHoYoSDKNotifyCallback>) director.invocationDispatch(4, this, new Object[]{});
        }
        return notifyCallbacks;
    }

    /**
     * Holder idiom: the JVM initializes Inner, and so builds INSTANCE, the first time getInstance
     * reads it. Class initialization runs once even when several threads get there together.
     */
    private static class Inner {
        public static final LoginManager INSTANCE = new LoginManager();
    }

    /**
     * Passes null as the receiver to invocationDispatch because this method is static.
     */
    public static LoginManager getInstance() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(5)) {
            return (LoginManager) director.invocationDispatch(5, null, new Object[]{});
        }
        return LoginManager.Inner.INSTANCE;
    }

    /**
     * Registers the general, bind, login and select UI flows with the coordinator. Login runs this
     * before its null and init checks, so the flows are registered even when login then stops.
     */
    private void configEvents() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(6)) {
            director.invocationDispatch(6, this, new Object[]{});
        } else {
            UIEventCoordinator.Companion.getInstance().registerGeneralUIFlow();
            UIEventCoordinator.Companion.getInstance().registerBindUIFlow();
            UIEventCoordinator.Companion.getInstance().registerLoginUIFlow();
            UIEventCoordinator.Companion.getInstance().registerSelectUIFlow();
        }
    }

    /**
     * Called by afterLogin before its reactivation and device-grant branches, so the bind account,
     * device grant and reactivation flows are registered before those branches route to them.
     */
    private void configEventsBeforeSave() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(7)) {
            director.invocationDispatch(7, this, new Object[]{});
            return;
        }
        UIEventCoordinator.Companion.getInstance().registerBindAccountUIFlow();
        UIEventCoordinator.Companion.getInstance().registerDeviceGrantUIFlow();
        UIEventCoordinator.Companion.getInstance().registerReactivationUIFlow();
    }

    /**
     * Called by afterLogin right after the account is saved and before the device-remind and
     * email-binding checks, which may open these two flows.
     */
    private void configEventsAfterSave() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(8)) {
            director.invocationDispatch(8, this, new Object[]{});
            return;
        }
        UIEventCoordinator.Companion.getInstance().registerBindEmailUIFlow();
        UIEventCoordinator.Companion.getInstance().registerDeviceRemindUIFlow();
    }

    /**
     * Every call sets loginCalled, clears isActivityRebuilding, sets the network client's
     * lifecycle id and registers the UI flows, even if it then returns early on a null callback.
     */
    public void login(LoginCallback callback) {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(9)) {
            director.invocationDispatch(9, this, new Object[]{callback});
            return;
        }
        loginCalled = true;
        isActivityRebuilding = false;

        ComboNetClient.Companion.setLifecycleId(LifecycleIdHelper.INSTANCE.getLoginLifecycleId());

        configEvents();

        if (callback == null) {
            LogUtils.w("Game calls login but the callback is null.Game should check please!");
            return;
        }

        // When the SDK is not initialized, the failure goes straight to the passed callback. That
        // callback has not yet been stored in mCallback, so any earlier callback stays in place.
        if (!InitManager.INSTANCE.isInit()) {
            callback.onFailed(OSTools.getString("init_first"));
            return;
        }
        // Stored before any branch runs, so loginFailed in the cloud-game path and any later
        // loginResult reach this callback.
        mCallback = callback;

        //模拟云游戏触发快速登录
        if (flagVerifyAccount) {
            // The cloud-game path reuses the current account without showing a screen. If no
            // current account is set, it records the temp account's state through H5LogProxy,
            // shows a toast and reports failure with ret -100.
            AccountEntity account = SdkConfig.getInstance().getCurrentAccountEntity();
            if (account == null) {
                Map<String, String> map = new HashMap<>();
                try {
                    map.put("error_type", "current account == null");
                    AccountEntity tempAccountEntity = SdkConfig.getInstance().getTempAccountEntity();
                    if (tempAccountEntity == null) {
                        map.put("temp_account", "null");
                    } else {
                        map.put("temp_account", tempAccountEntity.toString());
                    }
                } catch (Exception e) {

                }
                H5LogProxy.INSTANCE.recordEvent(map);
                ToastUtils.show("登陆状态异常，请重新登录");
                loginFailed(-100, "云游戏非预期登陆出现");
                return;
            }
            // An account of type 3 is reported as a guest; loginResult builds the callback params
            // and closes the loading UI.
            loginResult(account.getUid(), account.getToken(), account.getType() == 3, account.getCountry());
        } else if (PassportOSHelper.isOpenPassport()) {
            // Passport login takes over; this method does nothing more on that path.
            PassportLoginManager.INSTANCE.login();
        } else {
            // This local DAO shadows the accountEntityDao field; it serves only the reads in this branch.
            AccountEntityDao accountEntityDao = new AccountEntityDaoImpl();
            AccountEntity firstAccountEntity = accountEntityDao.getFirstAccountEntity();
            // afterLogin returns false while logining is false; the passport path, the login page
            // and the account list set it too before they log in.
            logining = true;
            // Named isLogout here. afterLogin writes false after each save, so a stored account
            // combined with false leads to the loading screen and token verification.
            boolean isLogout = PreferenceTools.getBoolean(ComboApplication.getContext(), "login_status_os");

            // Routing: a stored account with the flag false shows Common.Loading and starts
            // verification. A stored account with the flag true shows the account list if any
            // stored account has type 2 or 3, and the account login page otherwise. No stored
            // account always shows the account login page.
            if (firstAccountEntity != null) {
                if (!isLogout) {
                    ReplaceableUIManager.INSTANCE.getInterfaceEvent("Common.Loading").showUI();
                    CommonLoadingUIEvent.Companion.startVerify();
                } else if (accountEntityDao.countByTypes(2, 3) > 0
                ) {
                    SelectAccountComboUIEvent.Companion.prepareUI();
                    ReplaceableUIManager.INSTANCE.getInterfaceEvent("Login.OverseaAccountListLogin").showUI();
                } else {
                    ReplaceableUIManager.INSTANCE.getInterfaceEvent(
                            "Login.OverseaAccountLogin"
                    ).showUI();
                    // The reveal is tracked only when the page's UI event is a BridgeProxyUIEvent;
                    // other implementations are not tracked here.
                    if (ReplaceableUIManager.INSTANCE.getInterfaceEvent(
                            "Login.OverseaAccountLogin"
                    ) instanceof BridgeProxyUIEvent) {
                        MDKOSTracker.trackLogin(MDKOSTracker.LoginEvent.TYPE_ACCOUNT, MDKOSTracker.LoginEvent.STAGE_REVEAL);
                    }
                }
            } else {
                // Same page and tracking rule as the fallback above, reached when no account is
                // stored at all.
                ReplaceableUIManager.INSTANCE.getInterfaceEvent(
                        "Login.OverseaAccountLogin"
                ).showUI();
                if (ReplaceableUIManager.INSTANCE.getInterfaceEvent(
                        "Login.OverseaAccountLogin"
                ) instanceof BridgeProxyUIEvent) {
                    MDKOSTracker.trackLogin(MDKOSTracker.LoginEvent.TYPE_ACCOUNT, MDKOSTracker.LoginEvent.STAGE_REVEAL);
                }
            }
        }
    }

    /**
     * Returns the same flag that loginWithCloudGame sets and logoutWithCloudGame clears.
     */
    public boolean isCloudGameLogin() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(10)) {
            return (boolean) director.invocationDispatch(10, this, new Object[]{});
        }
        return flagVerifyAccount;
    }

    /**
     * Opens SdkActivity in a new task with CLEAR_TOP, naming the screen's class in the "model"
     * extra. The current activity serves as both the intent's context and the starter.
     */
    public void selectUi() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(11)) {
            director.invocationDispatch(11, this, new Object[]{});
        } else {
            Activity activity = ComboApplication.getCurrentActivity();
            Intent intent = new Intent(activity, SdkActivity.class);
            intent.putExtra("model", "com.dalvivex.sdk.platform.module.login.SelectUiActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return;
        }
    }

    /**
     * A null callback keeps the existing mCallback, so the login page still reports to the
     * callback stored earlier.
     */
    public void accountLogin(LoginCallback callback) {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(12)) {
            director.invocationDispatch(12, this, new Object[]{callback});
        } else {
            if (callback != null) {
                mCallback = callback;
            }
            Activity activity = ComboApplication.getCurrentActivity();
            Intent intent = new Intent(activity, SdkActivity.class);
            intent.putExtra("model", "com.dalvivex.sdk.platform.module.login.AccountLoginActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return;
        }
    }

    /**
     * Same as the one-argument version, but also forwards params to the screen under the
     * "activity_bundle" extra.
     */
    public void accountLogin(LoginCallback callback, Bundle params) {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(13)) {
            director.invocationDispatch(13, this, new Object[]{callback, params});
        } else {
            if (callback != null) {
                mCallback = callback;
            }
            Activity activity = ComboApplication.getCurrentActivity();
            Intent intent = new Intent(activity, SdkActivity.class);
            intent.putExtra("activity_bundle", params);
            intent.putExtra("model", "com.dalvivex.sdk.platform.module.login.AccountLoginActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return;
        }
    }

    /**
     * Opens the auto-login notice screen the same way as the other screens, without touching
     * mCallback.
     */
    public void autoLogin() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(14)) {
            director.invocationDispatch(14, this, new Object[]{});
        } else {
            Activity activity = ComboApplication.getCurrentActivity();
            Intent intent = new Intent(activity, SdkActivity.class);
            intent.putExtra("model", "com.dalvivex.sdk.platform.module.login.AutoLoginNoticeActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return;
        }
    }

    /**
     * 加载网页
     *
     * @param url        加载的url
     * @param parameters 页面参数
     */
    public void showWeb(String url, String parameters) {
        // When the login page's UI event is native, the login activity's class name is passed to
        // WebManager.load; otherwise an empty string takes its place.
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(15)) {
            director.invocationDispatch(15, this, new Object[]{url, parameters});
        } else {
            if (CoordinatorUtils.INSTANCE.isUIEventNative("Login.OverseaAccountLogin")) {
                WebManager.getInstance().load(url, "com.dalvivex.sdk.platform.module.login.AccountLoginActivity", null, parameters);
            } else {
                WebManager.getInstance().load(url, "", null, parameters);
            }
        }
    }

    public LoginCallback getCallback() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(16)) {
            return (LoginCallback) director.invocationDispatch(16, this, new Object[]{});
        }
        return mCallback;
    }

    /**
     * Unlike accountLogin, this overwrites mCallback even with null.
     */
    public void setCallback(LoginCallback callback) {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(17)) {
            director.invocationDispatch(17, this, new Object[]{callback});
            return;
        }
        mCallback = callback;
    }

    /**
     * isGuest also picks the last parameter: true gives "0" and false gives "". The fifth argument
     * is always false. Example: an account of type 3 arrives here with isGuest true, so the params
     * carry true and "0".
     */
    public void loginResult(String uid, String token, boolean isGuest, String country) {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(18)) {
            director.invocationDispatch(18, this, new Object[]{uid, token, isGuest, country});
        } else {
            LoginCallbackParams params = new LoginCallbackParams(uid, token, isGuest, country, false, isGuest ? "0" : "");

            loginResult(params);
        }
    }

    /**
     * Set to true by login's native branch and cleared by loginResult; afterLogin reads it through
     * getInstance.
     */
    public boolean logining;

    /**
     * Clears logining before reporting, so any afterLogin call that arrives after success returns
     * false until login runs again. Common.Loading is closed even when no callback is set.
     */
    public void loginResult(LoginCallbackParams params) {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(19)) {
            director.invocationDispatch(19, this, new Object[]{params});
            return;
        }

        logining = false;

        if (mCallback != null) {
            mCallback.onSuccess(params);
        }

        ReplaceableUIManager.INSTANCE.getInterfaceEvent("Common.Loading").closeUI();
    }

    /**
     * Returns true only when the login finishes here and success is reported; each routing branch
     * returns false after handing control to another flow.
     */
    public boolean afterLogin(boolean isReactivate,
                              boolean needDeviceGrant,
                              boolean needRealName,
                              boolean needDeviceRemind,
                              AccountEntity accountEntity,
                              String uiEventName,
                              String reactivateType
    ) {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(20)) {
            return (boolean) director.invocationDispatch(20, this, new Object[]{isReactivate, needDeviceGrant, needRealName, needDeviceRemind, accountEntity, uiEventName, reactivateType});
        }
        // Reads the flag through getInstance, which gives this same object unless getInstance is
        // redirected.
        if (!LoginManager.getInstance().logining) {
            return false;
        }
        if (accountEntity == null) {
            return false;
        }

        // The account first becomes the temp account. temp2Current later promotes it, while the
        // reactivation and device-grant branches clear the current account instead.
        SdkConfig.getInstance().setTempAccountEntity(accountEntity);
        // Copying the stored row's id and local data onto the new entity makes the later
        // saveOrUpdate work on the row already stored for this uid.
        AccountEntity existAccountEntity = accountEntityDao.getFirstAccountEntityByUid(accountEntity.getUid());
        if (existAccountEntity != null) {
            accountEntity.setId(existAccountEntity.getId());
            accountEntity.setLocalData(existAccountEntity);
        }
        configEventsBeforeSave();

        // Reactivation deletes the stored account for this uid and records the tracker type before
        // routing, so the account is not saved on this path.
        if (isReactivate) {
            SdkConfig.getInstance().clearCurrentAccountEntity();
            accountEntityDao.deleteByUid(accountEntity.getUid());
            LoginTrackerHelper.INSTANCE.setReactivateLoginType(LoginTrackerHelper.INSTANCE.getTrackerType(accountEntity.getType(), false));
            MDKOSRouter.INSTANCE.gotoReactivateAccount(reactivateType);
            return false;
        }

        // Email takes priority over mobile as the verification way. Example: email set and mobile
        // empty gives "Way_Email" and not double-bound; both set gives "Way_Email" and
        // isDoubleBind true; neither set gives an empty string.
        if (needDeviceGrant) {
            boolean hasMobile = !TextUtils.isEmpty(accountEntity.getMobile());
            boolean hasEmail = !TextUtils.isEmpty(accountEntity.getEmail());
            boolean isDoubleBind = false;
            String securityIdentType = "";
            if (hasEmail) {
                securityIdentType = "Way_Email";
            } else if (hasMobile) {
                securityIdentType = "Way_BindMobile";
            }

            if (hasEmail && hasMobile) {
                isDoubleBind = true;
            }

            // As with reactivation, the account is removed before routing, and the grant flow also
            // receives needRealName.
            SdkConfig.getInstance().clearCurrentAccountEntity();
            accountEntityDao.deleteByUid(accountEntity.getUid());
            MDKOSRouter.INSTANCE.gotoGrantDevice(securityIdentType, isDoubleBind, needRealName);
            return false;
        }

        // From here the account is current and saved, and the preference is false, so the next
        // login goes to verification rather than the account screens.
        SdkConfig.getInstance().temp2Current();
        accountEntityDao.saveOrUpdate(accountEntity);
        configEventsAfterSave();

        PreferenceTools.saveBoolean(ComboApplication.getContext(), "login_status_os", false);

        // The remaining checks run in order: real name, then device remind, then email binding.
        // Only the first that applies opens, and the account stays saved in each case.
        if (needRealName) {
            gotoRealName();
            return false;
        }

        // The reminder shows only when the caller asks for it and the device safety manager also
        // reports that it is needed.
        boolean needDeviceRemindShow = needDeviceRemind && DeviceSafeManager.Companion.getInstance().needDeviceRemind();

        if (needDeviceRemindShow) {
            DeviceSafeManager.Companion.getInstance().deviceRemind(uiEventName);
            return false;
        }

        // Email binding is skipped when the device reminder has already been shown.
        boolean needBindEmailShow = !SdkConfig.getInstance().getDeviceRemindShown() && BindManager.Companion.getInstance().needBindEmail();

        if (needBindEmailShow) {
            BindManager.Companion.getInstance().bindEmail();
            return false;
        }

        // On success, after the callback, closes the named UI event, or finishes the current SDK
        // activity when no name was given.
        loginResult(
                accountEntity.getUid(),
                accountEntity.getToken(),
                accountEntity.getType() == 3,
                accountEntity.getCountry()
        );
        if (uiEventName == null) {
            ComboApplication.finishCurrentSDKActivity();
        } else {
            ReplaceableUIManager.INSTANCE.getInterfaceEvent(uiEventName).closeUI();
        }

        return true;
    }

    /**
     * Called by afterLogin after the account is saved, when real-name verification is required.
     */
    public void gotoRealName() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(21)) {
            director.invocationDispatch(21, this, new Object[]{});
        } else {
            RealNameManager.Companion.getInstance().open();
        }
    }

    /**
     * Reports the cancel to mCallback when one is set, and always clears the tracer account info.
     */
    public void loginCancel() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(22)) {
            director.invocationDispatch(22, this, new Object[]{});
        } else {
            if (mCallback != null) mCallback.onCancel();
            SdkConfig.getInstance().clearTracerAccountInfo();
        }
    }

    /**
     * Wraps the code and message into a JSON string; for example, ret -100 becomes the string
     * "-100" under "ret", with the message under "msg". Nothing is sent when mCallback is null.
     */
    public void loginFailed(int ret, String msg) {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(23)) {
            director.invocationDispatch(23, this, new Object[]{ret, msg});
            return;
        }
        if (mCallback != null) {
            Map<String, String> map = new HashMap<>();
            map.put("ret", "" + ret);
            map.put("msg", msg);

            mCallback.onFailed(JSONHelper.INSTANCE.toJSONString(map));
        }
    }

    /**
     * Returns immediately, using values from the cached current account; when no account is set,
     * every key is present with an empty value. The token check runs in the background and only
     * updates this account object and its stored row, so its result appears in later calls, not
     * this one.
     */
    public String checkUserState() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(24)) {
            return (String) director.invocationDispatch(24, this, new Object[]{});
        }
        Map<String, String> map = new HashMap<>();
        map.put("email", "");
        map.put("mobile", "");
        map.put("idcard", "");
        map.put("is_email_verify", "");
        AccountEntity account = SdkConfig.getInstance().getCurrentAccountEntity();
        if (account == null) {
            LogUtils.d("account is null");
            return JSONHelper.INSTANCE.toJSONString(map);
        }
        map.put("email", account.getNotNullEmail());
        map.put("mobile", account.getNotNullMobile());
        map.put("idcard", account.getNotNullIdentityCard());
        map.put("is_email_verify", account.getNotNullEmailVerify());

        Map<String, String> body = new HashMap<>();
        body.put("uid", account.getUid());
        body.put("token", account.getToken());
        // Posts uid and token to the "tokenVerify" URL id, with the caller's language in the
        // X-Rpc-Language header.
        ComboNetClient.Companion.defaultInstance()
                .requestWithUrlId("tokenVerify")
                .withRequestConfig(builder -> {
                    builder
                            .post(body)
                            .header("X-Rpc-Language", SDKInfo.INSTANCE.getCallerInfo().getLanguage());
                    return null;
                })
                .enqueue(new ComboResponseCallback<PhoneLoginEntity>() {
                    // This callback has its own m__m, with index 0 for onFailure and 1 for
                    // onSuccess.
                    public static RuntimeDirector m__m;

                    private static final String ERROR_EXPIRE_CODE_NO_PASSWORD = "-210";

                    // Only code -210, compared as text, triggers TokenInvalidAction with the
                    // current activity; a null error message becomes an empty string. Other
                    // failures are only logged.
                    @Override
                    public void onFailure(int code, @org.jetbrains.annotations.NotNull Throwable e) {
                        RuntimeDirector director = m__m;
                        if (director != null && director.isRedirect(0)) {
                            director.invocationDispatch(0, this, new Object[]{Integer.valueOf(code), e});
                        } else {
                            LogUtils.d("check user state failed,code:" + code + " msg:" + e.getMessage());
                            if (String.valueOf(code).equals(ERROR_EXPIRE_CODE_NO_PASSWORD)) {
                                String msg = e.getMessage() == null ? "" : e.getMessage();
                                // 无token帮助处理
                                TokenInvalidAction.INSTANCE.invoke(ComboApplication.getCurrentActivity(), msg, null);
                            }
                        }
                    }

                    // Refreshes only when the login_status_os flag is false and the response
                    // account has the same uid. Email, mobile, ID card and email-verify are
                    // copied, the token only when non-empty, and the updated account is saved.
                    @Override
                    public void onSuccess(@org.jetbrains.annotations.Nullable PhoneLoginEntity entity) {
                        RuntimeDirector director = m__m;
                        if (director != null && director.isRedirect(1)) {
                            director.invocationDispatch(1, this, new Object[]{entity});
                        } else {
                            if (entity == null) {
                                return;
                            }

                            if (!PreferenceTools.getBoolean(ComboApplication.getContext(), "login_status_os")) {
                                AccountEntity newAccount = entity.getAccount().toAccount();
                                if (!account.getUid().equals(newAccount.getUid())) {
                                    return;
                                }

                                String mobileToken = newAccount.getToken();

                                //顺便刷个账号信息
                                account.setEmail(newAccount.getEmail());
                                account.setMobile(newAccount.getMobile());
                                account.setIdentityCard(newAccount.getIdentityCard());
                                account.setEmailVerify(newAccount.getEmailVerify());
                                if (!TextUtils.isEmpty(mobileToken)) {
                                    account.setToken(mobileToken);
                                }

                                accountEntityDao.saveOrUpdate(account);
                            }
                        }
                    }
                });
        return JSONHelper.INSTANCE.toJSONString(map);
    }

    /**
     * Reads the static flag that login sets; nothing in this class clears it.
     */
    public boolean isLoginCalled() {
        RuntimeDirector director = LoginManager.m__m;
        if (director != null && director.isRedirect(25)) {
            return (boolean) director.invocationDispatch(25, this, new Object[]{});
        }
        return loginCalled;
    }
}
