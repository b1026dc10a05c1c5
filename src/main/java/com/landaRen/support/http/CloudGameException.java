/*
 * Carries an error code and message from the cloud-game host as an unchecked exception.
 */
package com.landaRen.support.http;

/** An error answered by the cloud-game host on behalf of the game SDK's server. */
public class CloudGameException extends RuntimeException {
    private final int code;

    public CloudGameException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The cloud host passed the server's token-invalid answer through. */
    public boolean isTokenInvalidWhenPay() {
        // The check reuses APIException's token-invalid retcode, -210, so both kinds of error are
        // tested alike.
        return code == APIException.CODE_TOKEN_INVALID;
    }
}
