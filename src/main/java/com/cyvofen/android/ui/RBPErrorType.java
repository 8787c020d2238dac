package com.cyvofen.android.ui;

/**
 * Error codes of the app's screens, next to the SDK's RBSErrorType codes.
 */
public enum RBPErrorType {
    RegistrationError(1001);

    private final int code;

    RBPErrorType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
