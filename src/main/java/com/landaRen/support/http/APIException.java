/*
 * Carries a server retcode and message as an unchecked exception. Each flag method compares the
 * code with exactly one constant, so the pay flow can branch on its special retcodes.
 */
package com.landaRen.support.http;

/**
 * A business error answered by the game SDK's server: the envelope's retcode and message. The
 * flags tell the retcodes the pay flow handles with its own UI; the stand-in server answers the
 * same constants.
 */
public class APIException extends RuntimeException {
    public static final int CODE_TOKEN_INVALID = -210;
    public static final int CODE_PAY_RISK = -3101;
    public static final int CODE_SPECIFIC_RISK = -3102;
    public static final int CODE_AI = -3103;
    public static final int CODE_PAY_LIMIT_JAPAN = -3104;

    private final int code;
    private final String describe;

    public APIException(int code, String describe) {
        super(describe);
        this.code = code;
        // A null message becomes "", so getDescribe never returns null, while getMessage still
        // returns the null that was passed in.
        this.describe = describe == null ? "" : describe;
    }

    public int getCode() {
        return code;
    }

    /** The server's message, "" when it sent none. */
    public String getDescribe() {
        return describe;
    }

    /**
     * Each flag matches one exact retcode, so for any exception at most one of them is true.
     */
    public boolean isPayLimit4Janpan() {
        return code == CODE_PAY_LIMIT_JAPAN;
    }

    public boolean isPayRisk() {
        return code == CODE_PAY_RISK;
    }

    public boolean isSpecificRisk() {
        return code == CODE_SPECIFIC_RISK;
    }

    public boolean isAi() {
        return code == CODE_AI;
    }

    public boolean isTokenInvalidWhenPay() {
        return code == CODE_TOKEN_INVALID;
    }
}
