/*
 * Game-side listener of a logout or role switch: success, or failure with a message.
 */
package com.dalvivex.sdk.platform.callback;

/** The game's logout / switch-role listener. */
public interface LogoutCallback {
    void onSuccess();

    void onFailed(String msg);
}
