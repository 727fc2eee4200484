package com.sendbird.call;

interface ApiRequest extends Request {
    /**
     * HTTP verb used when the request is sent as an API call.
     */
    enum HttpRequestMethod {
        GET,
        POST,
        PUT,
        DELETE,
    }

    /**
     * Gets the url for the request.
     *
     * @return The url for the request.
     */
    String getUrl();

    /**
     * Gets the method for the request.
     *
     * @return The method for the request.
     */
    HttpRequestMethod getMethod();

    /**
     * Determines if the request contains the session token.
     *
     * @return Boolean value, true if the session token is included in the request.
     */
    boolean isSessionTokenNeeded();

    /**
     * AuthenticateRequest and every CallRequest return false.
     */
    boolean isInternalApi();
}
