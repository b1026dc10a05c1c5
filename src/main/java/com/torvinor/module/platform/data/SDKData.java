/*
 * Keeps one shared instance. Its game part reads the role from SdkConfig on every call, and its
 * user part is replaced as a whole.
 */
package com.torvinor.module.platform.data;

import com.dalvivex.sdk.platform.config.SdkConfig;

/**
 * The platform's session data for tracing: the game's role (from the game's config) and the
 * signed-in user, which the game SDK sets as users sign in and out.
 */
public class SDKData {
    private static final SDKData INSTANCE = new SDKData();

    public static SDKData getInstance() {
        return INSTANCE;
    }

    /** The game's side: the role played, as the game's config gives it. */
    public static class GameData {
        public String getRoleId() {
            // A null role reads as an empty string, so callers never get null.
            String roleId = SdkConfig.getInstance().getGameConfig().getRoleId();
            return roleId == null ? "" : roleId;
        }
    }

    /** The signed-in user. */
    public static class UserData {
        private final String uid;
        private final int accountType;

        public UserData(String uid, int accountType) {
            this.uid = uid;
            this.accountType = accountType;
        }

        public String getUid() {
            return uid;
        }

        public int getAccountType() {
            return accountType;
        }
    }

    private final GameData gameData = new GameData();
    /**
     * Volatile so a user set on one thread is seen by readers on others; null until the first set.
     */
    private volatile UserData userData;

    public GameData getGameData() {
        return gameData;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }
}
