/*
 * Holds process-wide static debug switches that any code in the process may read or overwrite.
 */
package com.landaren.platform.account.oversea.sdk.debug;

/**
 * Debug switches for sign-in, set by a host's debug page or a test: a provider that asks the server to skip the
 * captcha (sent as x-rpc-auto_test), and a forced choice of the UI version.
 */
public final class SignInDebugHelper {

    public interface CloseCaptchaFlagProvider {
        boolean getCloseCaptchaFlag();
    }

    /**
     * Null until a host sets it; readers get it through the getter.
     */
    public static CloseCaptchaFlagProvider closeCaptchaFlagProvider;

    /** When true, {@link #enableUiV2} decides the UI version instead of the feature switch. */
    public static boolean enableUiSwitch;

    public static boolean enableUiV2;

    /**
     * Private, so the class only holds static fields.
     */
    private SignInDebugHelper() {
    }

    public static CloseCaptchaFlagProvider getCloseCaptchaFlagProvider() {
        return closeCaptchaFlagProvider;
    }
}
