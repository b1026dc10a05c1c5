package com.torvinor.module.platform.data;

/**
 * The platform's session data for tracing: the game's role and the signed-in user. The game SDK
 * fills it as the game enters and as users sign in and out.
 */
public class SDKData {
    private static final SDKData INSTANCE = new SDKData();

    public static SDKData getInstance() {
        return INSTANCE;
    }

    /** The game's side: the role played. */
    public static class GameData {
        private String roleId = "";

        public String getRoleId() {
            return roleId;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId == null ? "" : roleId;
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
