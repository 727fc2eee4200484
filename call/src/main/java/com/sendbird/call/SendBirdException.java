package com.sendbird.call;

/**
 * A class to implement a SendBirdException that occurs during
 * processing of requests.
 *
 * <p> Handling your exception instance.
 * <pre>
 * SendBirdCall.authenticate(params, (user, e) -> {
 *     if (e == null) {
 *          Log.d(TAG, user.toString());
 *     } else {
 *          Log.e(TAG, e.getCode() + ": " + e.getMessage());
 *     }
 * });
 * </pre>
 */
public final class SendBirdException extends Exception {

    /**
     * Zero when built with the message-only constructor. The factories below always pass an
     * explicit code.
     */
    protected int code;

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Constructs a new SendBirdException with the specified detail message and code 0.
     *
     * @param message The detail message for the exception.
     */
    public SendBirdException(String message) {
        super(message);
        setCode(0);
    }

    /**
     * Constructs a new SendBirdException with the specified detail message and code.
     *
     * @param message The detail message for the exception.
     * @param code The error code for the exception.
     */
    public SendBirdException(String message, int code) {
        super(message);
        setCode(code);
    }


    /**
     * Unchecked, so getInstance() can throw it from public methods that declare no exception.
     */
    static RuntimeException getInitRuntimeException() {

        return new RuntimeException("SendBirdCall instance not initialized.");

    }

    static SendBirdException getSendBirdException(int code) {
        return new SendBirdException(SendBirdError.getErrorString(code), code);
    }

    /**
     * Every missing-parameter error shares code 1800300. Only the parameter name in the message
     * differs, for example "DialParams" or "Push Token".
     */
    static SendBirdException getSendBirdException(String paramName) {
        return new SendBirdException(SendBirdError.getErrorString(SendBirdError.INVALID_PARAMETER_VALUE, paramName), SendBirdError.INVALID_PARAMETER_VALUE);
    }

    /**
     * Detail is appended in parentheses only when it is non-empty, giving for example "<base text>
     * (Video call is not supported.)".
     */
    static SendBirdException getSendBirdExceptionWithMessage(int code, String message) {
        String errorMessage = SendBirdError.getErrorString(code);
        if (message != null && message.length() > 0) {
            errorMessage += " (" + message + ")";
        }

        return new SendBirdException(errorMessage, code);
    }
}
