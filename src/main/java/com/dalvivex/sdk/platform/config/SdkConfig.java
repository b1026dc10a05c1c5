/*
 * Single process-wide session object: login code fills the temp account, temp2Current promotes it,
 * and every change of the current account is mirrored into the platform's SDKData. The clear
 * methods reset different parts: clearCurrentAccountEntity drops the signed-in account, with or
 * without marking a logout, while clearTracerAccountInfo drops only the login in progress.
 */
package com.dalvivex.sdk.platform.config;

import com.dalvivex.sdk.platform.entity.AccountEntity;
import com.landaren.combo.info.SDKInfo;
import com.landaRen.support.utils.PreferenceTools;
import com.torvinor.module.platform.data.SDKData;
import com.torvinor.openapi.ComboApplication;

/**
 * The game SDK's session: the current account (logged in), the temp account (being logged in), the game
 * settings and the language. The local account list is kept by AccountEntityDao.
 */
public class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    /**
     * Read by UIEventCoordinator.finishLogin; null while nobody is logged in.
     */
    private AccountEntity currentAccountEntity;
    private AccountEntity tempAccountEntity;
    /**
     * A default GameConfig until setGameConfig replaces it.
     */
    private GameConfig gameConfig = new GameConfig();
    private boolean accountAutoLogin;
    private boolean deviceRemindShown;

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public AccountEntity getCurrentAccountEntity() { return currentAccountEntity; }
    public void setCurrentAccountEntity(AccountEntity accountEntity) {
        this.currentAccountEntity = accountEntity;
        // The platform's session data follows the signed-in user, for tracing.
        SDKData.getInstance().setUserData(accountEntity == null ? null : new SDKData.UserData(accountEntity.getUid(), accountEntity.getType()));
    }
    public AccountEntity getTempAccountEntity() { return tempAccountEntity; }
    public void setTempAccountEntity(AccountEntity accountEntity) { this.tempAccountEntity = accountEntity; }
    public GameConfig getGameConfig() { return gameConfig; }
    public void setGameConfig(GameConfig gameConfig) { this.gameConfig = gameConfig; }
    /** The language the game last gave the framework (ComboInternal.setLanguage). */
    public String getLang() { return SDKInfo.INSTANCE.getCallerInfo().getLanguage(); }
    public boolean getAccountAutoLogin() { return accountAutoLogin; }
    public void setAccountAutoLogin(boolean accountAutoLogin) { this.accountAutoLogin = accountAutoLogin; }
    public boolean getDeviceRemindShown() { return deviceRemindShown; }
    public void setDeviceRemindShown(boolean deviceRemindShown) { this.deviceRemindShown = deviceRemindShown; }

    /** The account being logged in becomes the current one. */
    public void temp2Current() {
        // Goes through the setter so SDKData follows too; a null temp account clears the current
        // one.
        setCurrentAccountEntity(tempAccountEntity);
    }

    public void clearCurrentAccountEntity() {
        // Leaves the logged-out flag untouched.
        clearCurrentAccountEntity(false);
    }

    /**
     * Drops the current account. A full logout (true) also marks the user as logged out, so the next
     * login shows the account list instead of logging the saved account in silently.
     */
    public void clearCurrentAccountEntity(boolean logout) {
        setCurrentAccountEntity(null);
        // Without a context the flag is not written, and only the account is dropped.
        if (logout && ComboApplication.getContext() != null) {
            PreferenceTools.saveBoolean(ComboApplication.getContext(), "login_status_os", true);
        }
    }

    /** Drops what the tracker reads about the login in progress. */
    public void clearTracerAccountInfo() {
        // The current account is left as it is.
        tempAccountEntity = null;
        accountAutoLogin = false;
    }
}
