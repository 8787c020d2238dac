package com.cyvofen.android.sdk.managers.http;

/**
 * An error status from the server: the HTTP status code and the response body.
 */
public class RBSHttpException extends Exception {
    private final int code;
    private final String description;

    public RBSHttpException(int code, String description) {
        super(code + ": " + description);
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
