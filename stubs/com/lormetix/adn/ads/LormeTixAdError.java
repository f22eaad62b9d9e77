/* Stand-in for the LormeTix SDK: an error of init, load or show. */
package com.lormetix.adn.ads;

public class LormeTixAdError {
    public static final int NETWORK_ERROR = 1001;
    public static final int SHOW_ERROR = 1002;
    public static final int INIT_ERROR = 1003;

    private final int errorCode;
    private final String errorMsg;

    public LormeTixAdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "LormeTixAdError{code=" + errorCode + ", msg=" + errorMsg + "}";
    }
}
