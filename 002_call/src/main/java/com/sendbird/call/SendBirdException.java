/*
 * Carries an SDK error as a checked exception whose message comes from SendBirdError and whose
 * code is the matching constant. The static factories build the message for a code, optionally
 * with a parameter name or an extra detail. getInitRuntimeException builds the unchecked error
 * that getInstance throws before init.
 */
package com.sendbird.call;

/**
 *  Definition for the error code of SendBirdCall exception.
 *
 */
public final class SendBirdException extends Exception {
    protected int code;
    public int getCode() {
        return this.code;
    }
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Sets the code to 0, a value that no SendBirdError constant uses.
     */
    public SendBirdException(String message) {
        super(message);
        setCode(0);
    }

    public SendBirdException(String message, int code) {
        super(message);
        setCode(code);
    }

    /**
     * RuntimeException when the SendBird instance is not initialized. (To use init(@Nullable Context context, @NonNull String appId))
     */
    static RuntimeException getInitRuntimeException() {
        return new RuntimeException(SendBirdError.getErrorString(SendBirdError.INSTANCE_NOT_INITIALIZED));
    }

    static SendBirdException getSendBirdException(int errorCode) {
        return new SendBirdException(SendBirdError.getErrorString(errorCode), errorCode);
    }

    static SendBirdException getSendBirdException(int errorCode, String invalidParameter) {
        return new SendBirdException(SendBirdError.getErrorString(errorCode, invalidParameter), errorCode);
    }

    /**
     * Appends a non-empty detail in parentheses to the code's standard text. For example,
     * USER_NOT_AUTHENTICATED with "x" gives "The user is not authenticated. (x)"; a null or empty
     * detail leaves the text unchanged.
     */
    static SendBirdException getSendBirdExceptionWithMessage(int errorCode, String message) {
        String errorString = SendBirdError.getErrorString(errorCode);

        if (message != null && message.length() > 0) {
            errorString += " (" + message + ")";
        }

        return new SendBirdException(errorString, errorCode);
    }
}
