/*
 * Unchecked exception carrying an optional integer error code that defaults to -1.
 */
package com.fenvotor.excption;

public class GamemamaException extends RuntimeException
{
    private static String TAG = "GamemamaException";
    private int errCode = -1;

    public GamemamaException (Exception e) {
        super(e);
    }

    public int getErrCode () {
        return errCode;
    }

    public GamemamaException (String message) {
        super(message);
    }

    /**
     * Only this constructor sets errCode, using the method name as the message, and it prints the
     * code and name to standard error.
     */
    public GamemamaException (String methodName, int errCode) {
        super(methodName);
        this.errCode = errCode;
        System.err.println(TAG + " ctor errCode=" + errCode + ", msg=" + methodName);
    }

    public GamemamaException (String message, Exception e) {
        super(message, e);
    }
}
