/*
 * Sends the SDK's HTTP API requests with OkHttp and turns the replies back into commands. send
 * checks the request, adds the client-id header and the session-token header when a token is
 * present, builds the URL and body from the request's method, and enqueues it. The reply body
 * passes through newCall and parseResponse, where non-2xx statuses become SendBirdExceptions.
 * CommandFactory.parseApiCommand then turns the body into a command for the caller's handler. A
 * call that fails after being canceled is not reported to the handler.
 */
package com.sendbird.call;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sendbird.call.shadow.com.google.gson.Gson;
import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;
import com.sendbird.call.shadow.okhttp3.Call;
import com.sendbird.call.shadow.okhttp3.Callback;
import com.sendbird.call.shadow.okhttp3.MediaType;
import com.sendbird.call.shadow.okhttp3.OkHttpClient;
import com.sendbird.call.shadow.okhttp3.Request;
import com.sendbird.call.shadow.okhttp3.RequestBody;
import com.sendbird.call.shadow.okhttp3.Response;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the session token for its lifetime; one OkHttpClient, and so one connection pool and
 * dispatcher, serves every request from this instance.
 */
class ApiClient implements Client {
    /**
     * Media type of the POST, PUT and DELETE bodies.
     */
    private static final MediaType MIME_JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Gson sGson = new Gson();

    private String mBaseUrl;
    private String mClientId;
    /**
     * Null until setSessionToken receives a non-empty value; while it is unset, requests that need
     * a token fail before any network call is made.
     */
    private String mSessionToken;
    private OkHttpClient mOkHttpClient = new OkHttpClient();

    ApiClient(String baseUrl, String clientId) {
        mBaseUrl = baseUrl;
        mClientId = clientId;
    }

    private String getOSVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public void send(Command command, ResponseHandler handler) {
        // The command must be an ApiRequest; any other Command fails this cast.
        ApiRequest apiRequest = (ApiRequest) command;
        // A missing method or URL is reported to the handler with the name of the missing part,
        // checking the method first, and nothing is sent.
        if (apiRequest.getMethod() == null || apiRequest.getUrl() == null) {
            Logger.e("[APIClient] getMethod() or geUrl() is null.");
            if (handler != null) {
                String param = apiRequest.getMethod() == null ? "HTTP Method" : "HTTP URL";
                handler.onResponse(null, SendBirdException.getSendBirdException(param));
            }
            return;
        }

        Request.Builder requestBuilder = new Request.Builder()
            .header("Content-Type", "application/json")
            .header("Connection", "Keep-Alive")
            .header("User-Agent", "v2oip-android/" + SendBirdCall.getSdkVersion())
            .header("SendBird", "android," + getOSVersion() + "," + SendBirdCall.getSdkVersion())
            .header("SBCall-Client-Id", mClientId);

        // The token header is added whenever a token exists, even for requests that do not need
        // one; a request that needs one while none is set ends with USER_NOT_AUTHENTICATED.
        if (!TextUtils.isEmpty(mSessionToken)) {
            requestBuilder.header("SBCall-Session-Token", mSessionToken);
        } else if (apiRequest.isSessionTokenNeeded()) {
            Logger.e("[APIClient] mSessionToken is null.");
            if (handler != null) {
                handler.onResponse(null, SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED));
            }
            return;
        }

        Logger.d("[APIClient] API request: " + apiRequest.getMethod() + " " + apiRequest.getUrl() + (apiRequest.getMethod() == ApiRequest.HttpRequestMethod.GET ? "?" : " ") + apiRequest.getPayload());
        // GET carries the payload as a query string, so the URL is mBaseUrl + url + "?" + payload;
        // for example, "/calls" with payload "limit=10" becomes mBaseUrl + "/calls?limit=10". The
        // other methods send the payload as a JSON body to mBaseUrl + url.
        switch (apiRequest.getMethod()) {
            case GET:
                requestBuilder.get();
                requestBuilder.url(mBaseUrl + apiRequest.getUrl() + "?" + apiRequest.getPayload());
                break;
            case POST:
                requestBuilder.post(RequestBody.create(MIME_JSON, apiRequest.getPayload()));
                requestBuilder.url(mBaseUrl + apiRequest.getUrl());
                break;
            case PUT:
                requestBuilder.put(RequestBody.create(MIME_JSON, apiRequest.getPayload()));
                requestBuilder.url(mBaseUrl + apiRequest.getUrl());
                break;
            case DELETE:
                requestBuilder.delete(RequestBody.create(MIME_JSON, apiRequest.getPayload()));
                requestBuilder.url(mBaseUrl + apiRequest.getUrl());
                break;
        }

        // With no handler, the reply is dropped unparsed. A command that parses but is not an
        // ApiResponse is still passed to the handler together with ERR_WRONG_RESPONSE, so handlers
        // must check the error before using the command.
        newCall(requestBuilder.build(), (body, e) -> {
            if (handler == null) return;

            if (e == null) {
                Command response = CommandFactory.parseApiCommand(apiRequest, body);
                if (response != null) {
                    if (response instanceof ApiResponse) {
                        handler.onResponse(response, null);
                    } else {
                        handler.onResponse(response, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_WRONG_RESPONSE, "Parsed command " + response.getClass().getSimpleName() + " is not a ApiResponse."));
                    }
                } else {
                    Logger.e("[APIClient] Failed to parse response into Command");
                    handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_WRONG_RESPONSE, "Failed to parse response"));
                }
            } else {
                handler.onResponse(null, e);
            }
        });
    }

    @Override
    public void setSessionToken(String sessionToken) {
        // Null or empty tokens are ignored, so this method cannot clear a stored token.
        if (TextUtils.isEmpty(sessionToken)) return;

        mSessionToken = sessionToken;
    }

    void evictAllConnections() {
        Logger.d("[APIClient] evictAllConnections()");
        // Closing the pooled connections runs on a new thread, so the caller does not wait for it.
        new Thread(() -> mOkHttpClient.connectionPool().evictAll()).start();
    }

    void cancelAllRequests() {
        Logger.d("[APIClient] cancelAllRequests()");
        // Cancels queued and running calls; their onFailure sees isCanceled and skips the handler,
        // so callers get no reply for them.
        mOkHttpClient.dispatcher().cancelAll();
    }

    private interface APIResponseHandler {
        void onResponse(String response, SendBirdException e);
    }

    /**
     * Enqueues the request asynchronously; the handler gets either the raw body or a
     * SendBirdException, never both.
     */
    private void newCall(Request request, APIResponseHandler handler) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Logger.e("[APIClient] onFailure(). request = " + request.toString() + " isCanceled = " + call.isCanceled() + ", " + Log.getStackTraceString(e));
                if (handler != null && !call.isCanceled()) {
                    handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, e.getMessage()));
                }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    String body = parseResponse(response);
                    if (handler != null) {
                        handler.onResponse(body, null);
                    }
                } catch (SendBirdException e) {
                    Logger.e("[APIClient] Failed to parse response.");
                    if (handler != null) {
                        handler.onResponse(null, e);
                    }
                }
            }
        });
    }

    /**
     * Returns the body text for a 2xx reply and throws otherwise; string() reads the whole body at
     * once.
     */
    private String parseResponse(Response response) throws SendBirdException {
        if (response.body() == null) {
            Logger.e("[APIClient] Response's body is null.");
            throw SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, "Response is null");
        }

        try {
            String body = response.body().string();
            Logger.d("[APIClient] API response: " + response.code() + " " + body);
            if (!response.isSuccessful()) {
                // The exception thrown just below is itself caught by the catch beneath it and
                // rebuilt from its message. A body that does not parse as an ErrorMessage also
                // ends up there, carrying the parser's message.
                try {
                    ErrorMessage errorMessage = sGson.fromJson(body, ErrorMessage.class);

                    throw SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, "[" + errorMessage.getCode() + "] " + errorMessage.getMessage());
                } catch (Exception e) {
                    Logger.e("[APIClient] Failed to parse unsuccessful response. " + e.getMessage());
                    throw SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, e.getMessage());
                }
            }

            return body;
        } catch (IOException e) {
            Logger.e("[APIClient] Failed to get Response's body. " + e.getMessage());
            throw SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, e.getMessage());
        }
    }

    /**
     * Gson target for error bodies; a missing code stays 0.
     */
    private class ErrorMessage {
        @SerializedName("message")
        private String mMessage;
        @SerializedName("code")
        private int mCode;

        String getMessage() {
            return mMessage;
        }

        int getCode() {
            return mCode;
        }
    }
}
