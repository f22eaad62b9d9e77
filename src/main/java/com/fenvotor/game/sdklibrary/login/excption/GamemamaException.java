/*
 * Unchecked exception carrying an optional integer error code, which stays -1 in each constructor
 * that doesn't set it.
 */
package com.fenvotor.game.sdklibrary.login.excption;

import com.fenvotor.game.sdklibrary.login.util.LoginLogUtils;

public class GamemamaException extends RuntimeException {

    private static String TAG = "GamemamaException";

    private int errCode = -1;

    public int getErrCode() {
        return errCode;
    }

    public GamemamaException(String message) {
        super(message);
    }

    /**
     * Only this constructor logs, through LoginLogUtils.e, with the code and message; the other
     * three create the exception silently.
     */
    public GamemamaException(String message, int errCode) {
        super(message);
        this.errCode = errCode;

        LoginLogUtils.e(TAG, "ctor errCode=" + errCode + ", msg=" + message);
    }

    public GamemamaException(Exception e) {
        super(e);
    }

    public GamemamaException(String message, Exception e) {
        super(message, e);
    }

}
