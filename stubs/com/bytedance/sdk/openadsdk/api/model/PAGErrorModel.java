/*
 * Stand-in for a Pangle error.
 */
package com.bytedance.sdk.openadsdk.api.model;

/**
 * Keeps a code and message, shown only through toString.
 */
public class PAGErrorModel {
    private final int errorCode;
    private final String errorMessage;

    public PAGErrorModel(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "PAGErrorModel{" + errorCode + ", " + errorMessage + "}";
    }
}
