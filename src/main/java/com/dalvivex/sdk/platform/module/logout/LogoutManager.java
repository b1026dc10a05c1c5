/*
 * Logs the user out or switches role through one shared routine, reached from a lazily created
 * singleton. Each method first asks the static RuntimeDirector whether its index is redirected
 * and, if so, hands the call to invocationDispatch instead of running its own body.
 * logout(callback) passes true and switchRole passes false to the two-argument logout, which
 * clears the current account only when that flag is true.
 */
package com.dalvivex.sdk.platform.module.logout;

import com.landaren.hotfix.runtime.helper.ArrayHelper;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;
import com.dalvivex.sdk.platform.callback.LogoutCallback;
import com.dalvivex.sdk.platform.config.SdkConfig;
import com.dalvivex.sdk.platform.module.init.InitManager;

public class LogoutManager {
    public static RuntimeDirector m__m;
    public LogoutCallback mCallback;

    public static LogoutManager getInstance() {
        RuntimeDirector m__m = LogoutManager.m__m;
        // A null director or an unredirected index 0 returns the holder's single instance.
        return ((m__m == null) || !m__m.isRedirect(0)) ? Inner.INSTANCE : (LogoutManager) m__m.invocationDispatch(0, null, ArrayHelper.EMPTY);
    }

    public void logout(LogoutCallback callback) {
        RuntimeDirector m__m = LogoutManager.m__m;
        if ((m__m != null) && m__m.isRedirect(1)) {
            m__m.invocationDispatch(1, this, callback);
        } else {
            logout(callback, true);
        }
    }

    public void switchRole(LogoutCallback callback) {
        RuntimeDirector m__m = LogoutManager.m__m;
        if ((m__m != null) && m__m.isRedirect(2)) {
            m__m.invocationDispatch(2, this, callback);
        } else {
            logout(callback, false);
        }
    }

    public void logout(final LogoutCallback callback, boolean clearToken) {
        RuntimeDirector m__m = LogoutManager.m__m;
        if ((m__m != null) && m__m.isRedirect(3)) {
            m__m.invocationDispatch(3, this, callback, clearToken);
        } else {
            // Stored before the init check, so even a failed call replaces the previous callback.
            this.mCallback = callback;

            if (!InitManager.INSTANCE.isInit()) {
                if (callback != null) callback.onFailed("not init");
                return;
            }

            // Switching roles keeps the current account; a full logout clears it
            if (clearToken) {
                SdkConfig.getInstance().clearCurrentAccountEntity(true);
            }

            // Success goes through the stored field, so a null callback gets no report.
            if (mCallback != null) {
                mCallback.onSuccess();
            }
        }
    }

    /**
     * The JVM creates INSTANCE only when Inner is first used, in getInstance.
     */
    private static class Inner {
        public static final LogoutManager INSTANCE = new LogoutManager();
    }
}
