/*
 * Game-side listener of one login: success with the account's params, failure with a message, or
 * cancel.
 */
package com.dalvivex.sdk.platform.callback;

import com.dalvivex.sdk.platform.module.login.LoginCallbackParams;

/** The game's login listener. */
public interface LoginCallback {
    void onSuccess(LoginCallbackParams params);

    void onFailed(String msg);

    void onCancel();
}
