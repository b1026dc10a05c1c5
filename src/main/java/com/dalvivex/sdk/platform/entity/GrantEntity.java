/*
 * Gson maps the device-grant answer's game_token field into gameToken, which stays null when the
 * JSON lacks it.
 */
package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** The answer to a device grant: the game token the new device logs in with. */
public class GrantEntity {
    @SerializedName("game_token")
    private String gameToken;

    public String getGameToken() {
        return gameToken;
    }
}
