/*
 * An immutable value for the game's login callback, set once through the constructor and read
 * through getters.
 */
package com.dalvivex.sdk.platform.module.login;

/** What the game receives on a successful login. */
public class LoginCallbackParams {
    private final String uid;
    private final String token;
    private final boolean isGuest;
    private final String country;
    private final boolean extFlag;
    // "0" for a guest, "" otherwise.
    private final String guestTag;

    /**
     * Arguments are stored as given without checks, so a null uid or token reaches the game as
     * null.
     */
    public LoginCallbackParams(String uid, String token, boolean isGuest, String country, boolean extFlag, String guestTag) {
        this.uid = uid;
        this.token = token;
        this.isGuest = isGuest;
        this.country = country;
        this.extFlag = extFlag;
        this.guestTag = guestTag;
    }

    public String getUid() { return uid; }
    public String getToken() { return token; }
    public boolean isGuest() { return isGuest; }
    public String getCountry() { return country; }
    public boolean getExtFlag() { return extFlag; }
    public String getGuestTag() { return guestTag; }
}
