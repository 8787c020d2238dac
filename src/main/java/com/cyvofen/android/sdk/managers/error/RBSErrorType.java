package com.cyvofen.android.sdk.managers.error;

/**
 * Error codes of the SDK, handed to RennozoErrorManager.createException.
 */
public enum RBSErrorType {
    NotAuthorized(401),
    Server(500),
    Generic(1),
    InvalidCredentials(2);

    private final int code;

    RBSErrorType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
