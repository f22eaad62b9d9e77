/*
 * Stand-in for a Vungle error.
 */
package com.vungle.ads;

public class VungleError extends Exception {
    public VungleError(int code, String errorMessage) {
        super(code + ": " + errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
