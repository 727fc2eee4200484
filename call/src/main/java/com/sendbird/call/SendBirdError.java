/*
 * Defines the SDK's numeric error codes and their messages. Codes in the 1800100 range cover
 * dialing, 1800200 request and response failures, and 1800300 parameter and state errors.
 * getErrorString maps a code to its message. Only the two parameter codes use the argument text;
 * unknown codes give an empty string.
 */
package com.sendbird.call;

public class SendBirdError {
    public static final int DIAL_CANCELED = 1800100;
    public static final int MY_USER_ID_NOT_ALLOWED = 1800101;

    public static final int ERR_REQUEST_FAILED = 1800200;
    public static final int ERR_NO_RESPONSE_DUE_TO_TIMEOUT = 1800203;
    public static final int ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST = 1800204;
    public static final int ERR_WRONG_RESPONSE = 1800205;
    public static final int ERR_QUERY_IN_PROGRESS = 1800206;
    public static final int INTERNAL_SERVER_ERROR = 1800207;
    public static final int ERR_MALFORMED_DATA = 1800208;

    public static final int INVALID_PARAMETER_VALUE = 1800300;
    public static final int INVALID_PARAMETER_TYPE = 1800301;
    public static final int INSTANCE_NOT_INITIALIZED = 1800302;

    public static final int USER_NOT_AUTHENTICATED = 1800303;

    /**
     * Passes an empty argument, so the parameter messages come out with nothing before "is" or
     * after "of".
     */
    static String getErrorString(int code) {
        return getErrorString(code, "");
    }

    /**
     * Example: INVALID_PARAMETER_VALUE with "Push Token" gives "Push Token is an invalid or empty
     * value."; INVALID_PARAMETER_TYPE with "data" gives "The data type of data is invalid."
     */
    static String getErrorString(int code, String arg) {
        switch (code) {
            case DIAL_CANCELED:
                return "Call canceled before receiving a callback.";

            case MY_USER_ID_NOT_ALLOWED:
                return "The caller can't dial their own user ID.";

            case ERR_REQUEST_FAILED:
                return "The http request failed.";

            case ERR_NO_RESPONSE_DUE_TO_TIMEOUT:
                return "The request failed to receive a response due to timeout.";

            case ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST:
                return "The request failed because the websocket connection is lost.";

            case ERR_WRONG_RESPONSE:
                return "The response contains an unexpected object type of data.";

            case ERR_QUERY_IN_PROGRESS:
                return "The previous query is still in progress.";

            case INTERNAL_SERVER_ERROR:
                return "An internal server error has occurred.";

            case ERR_MALFORMED_DATA:
                return "The data format of the response is invalid.";

            case INVALID_PARAMETER_VALUE:
                return arg + " is an invalid or empty value.";

            case INVALID_PARAMETER_TYPE:
                return "The data type of " + arg + " is invalid.";

            case INSTANCE_NOT_INITIALIZED:
                return "SendBirdCall instance not initialized.";

            case USER_NOT_AUTHENTICATED:
                return "The user is not authenticated.";

            default:
                return "";
        }
    }
}
