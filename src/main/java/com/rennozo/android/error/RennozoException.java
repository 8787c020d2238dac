package com.rennozo.android.error;

/**
 * An error a user can be shown: a code, a title and a message.
 */
public class RennozoException extends Exception {
    private final int code;
    private final String title;

    public RennozoException(int code, String title, String message) {
        super(message);
        this.code = code;
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }
}
