/*
 * Plain holder of the game's settings. Every field starts empty, but the setters store null as
 * given, as NapVnApplication does for a missing game_key, so readers such as HttpCompleteUtils
 * guard against null.
 */
package com.dalvivex.sdk.platform.config;

/** The game's settings given at init. */
public class GameConfig {
    private String gameKey = "";
    private String region = "";
    private String roleId = "";
    private String deviceId = "";

    public String getGameKey() { return gameKey; }
    public void setGameKey(String gameKey) { this.gameKey = gameKey; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
}
