/*
 * Holds one SDK session: the command sender, which routes requests over a REST client and a
 * websocket client, the event receiver and the call manager, all wired together in init, plus the
 * authenticated user. Public methods check their input and report the first failure to the
 * caller's handler through SendBirdCall.runOnThreadOption. Otherwise they send a request object
 * through the command sender and relay its result the same way. A successful authenticate stores
 * the session token on the sender and the returned user here; the push-token methods, dial and
 * deauthenticate check that user before doing anything. Incoming push payloads are filtered by
 * receiver type and client ID, then handed to the event receiver, whose dispatcher feeds the call
 * manager.
 */
package com.sendbird.call;

import static com.sendbird.call.SendBirdError.INVALID_PARAMETER_VALUE;
import static com.sendbird.call.SendBirdError.MY_USER_ID_NOT_ALLOWED;
import static com.sendbird.call.SendBirdError.USER_NOT_AUTHENTICATED;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sendbird.call.handler.AuthenticateHandler;
import com.sendbird.call.handler.CompletionHandler;
import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.SendBirdCallListener;
import com.sendbird.call.shadow.com.google.gson.JsonObject;
import com.sendbird.call.shadow.com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;

class SendBirdCallMain {
    @NonNull
    private CommandSender mCommandSender;
    @NonNull
    private EventReceiver mEventReceiver;
    @NonNull
    private CallManager mCallManager;
    /**
     * Null until authenticate succeeds, and set back to null by deauthenticate(); checks against
     * this field gate the push-token methods and dial.
     */
    private User mCurrentUser;

    private Context mContext;
    private String mAppId;
    /**
     * A fresh random UUID on every init, shared by the REST and websocket clients.
     * handleFirebaseMessageData compares push payloads against it, so after a rebuild,
     * client-targeted pushes carrying the old ID no longer match.
     */
    private String mClientId;
    /**
     * Set only by the four-argument constructor. When it is null, init() derives the hosts again
     * from the app ID, so custom hosts survive a rebuild.
     */
    private String mApiHost;
    private String mWsHost;

    SendBirdCallMain(Context context, String appId) {
        init(context, appId);
    }

    SendBirdCallMain(Context context, String appId, String apiHost, String wsHost) {
        mApiHost = apiHost;
        mWsHost = wsHost;
        init(context, appId, apiHost, wsHost);
    }

    /**
     * Reuses the stored context, app ID and any hosts given to the constructor, so it needs a prior
     * init(context, appId).
     */
    void init() {
        init(mContext, mAppId, mApiHost != null ? mApiHost : getApiHost(mAppId), mWsHost != null ? mWsHost : getWsHost(mAppId));
    }

    void init(Context context, String appId) {
        init(context, appId, getApiHost(appId), getWsHost(appId));
    }

    /**
     * Every call replaces all components instead of reusing them. Callers that had a live sender
     * destroy it first: authenticate does this when the user changes, and SendBirdCall.init does
     * it when the app ID changes.
     */
    private void init(Context context, String appId, String apiHost, String wsHost) {
        mContext = context;
        mAppId = appId;

        mClientId = UUID.randomUUID().toString();

        // The receiver pushes events through this dispatcher. The call manager is registered on it
        // last, after it has been built with the new sender.
        EventDispatcher eventDispatcher = new EventDispatcher();
        mEventReceiver = new EventReceiver(context, eventDispatcher);
        mCommandSender = new CommandRouter(
                new ApiClient(apiHost, mClientId),
                new WebSocketClient(mEventReceiver, wsHost, mClientId));
        mCallManager = new CallManager(context, mCommandSender);

        eventDispatcher.listen(mCallManager);
    }

    User getCurrentUser() {
        return mCurrentUser;
    }

    DirectCall getCall(@Nullable String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");

        return mCallManager.getCall(callId);
    }

    void authenticate(String appId, @Nullable AuthenticateParams params, @Nullable AuthenticateHandler handler) {
        // Checks run in this order: app ID, params, user ID. Only the first failure is reported,
        // named in the message; for example, null params gives "AuthenticateParams is an invalid
        // or empty value." Only a null user ID is rejected; an empty string passes.
        if (TextUtils.isEmpty(appId)) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() ->
                        handler.onResult(null, SendBirdException.getSendBirdException(INVALID_PARAMETER_VALUE, "APP ID")));
            }

            return;
        }

        if (params == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() ->
                        handler.onResult(null, SendBirdException.getSendBirdException(INVALID_PARAMETER_VALUE, "AuthenticateParams")));
            }
            return;
        }

        if (params.mUserId == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() ->
                        handler.onResult(null, SendBirdException.getSendBirdException(INVALID_PARAMETER_VALUE, "User ID")));
            }
            return;
        }

        // When a different user is already current, its calls are ended, its sender destroyed and
        // components rebuilt with a new client ID before sending. The same user reuses them.
        if (getCurrentUser() != null && getCurrentUser().getUserId() != null) {
            if (!TextUtils.equals(getCurrentUser().getUserId(), params.mUserId)) {
                mCallManager.endAllCalls();
                mCommandSender.destroy();
                init();
            }
        }

        // If the block above rebuilt the components for a different user, this request goes
        // through the new sender with the new client ID.
        AuthenticateRequest authenticateRequest = new AuthenticateRequest(
                appId, params.mUserId, params.mAccessToken, params.mPushToken, params.mIsUnique);
        // On error, neither the session token nor the current user changes, so a user already
        // authenticated stays current.
        mCommandSender.send(authenticateRequest, (response, e) -> {
            if (e != null) {
                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> handler.onResult(null, e));
                }
                return;
            }

            // The token is given to the sender before mCurrentUser is set and before the handler
            // is posted.
            setSessionToken(((AuthenticateResponse) response).getSessionToken());
            setCurrentUser(((AuthenticateResponse) response).getCurrentUser());

            if (handler != null) {
                // Reads the field when the runnable runs, not from the response, so the handler
                // gets whichever user is current at that moment.
                SendBirdCall.runOnThreadOption(() -> handler.onResult(mCurrentUser, null));
            }
        });
    }

    /**
     * With a non-empty push token, local teardown waits for the unregister request and runs
     * whether it succeeded or failed; the handler gets that request's error, if any. With a null
     * or empty token, teardown is immediate and the handler gets null.
     */
    void deauthenticate(@Nullable String pushToken, @Nullable CompletionHandler handler) {
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(USER_NOT_AUTHENTICATED)));
            }

            return;
        }

        if (!TextUtils.isEmpty(pushToken)) {
            unregisterPushToken(pushToken, e -> {
                deauthenticate();

                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> handler.onResult(e));
                }
            });
        } else {
            deauthenticate();

            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null));
            }
        }
    }

    /**
     * Calls are ended before the sender is destroyed, and the user is cleared last, so afterwards
     * the push-token methods and dial report USER_NOT_AUTHENTICATED. Components are not rebuilt
     * here; SendBirdCall.init calls init right after this when the app ID changes.
     */
    void deauthenticate() {
        mCallManager.endAllCalls();
        mCommandSender.destroy();
        setCurrentUser(null);
    }

    /**
     * A null token is checked before authentication, so an unauthenticated call with a null token
     * reports INVALID_PARAMETER_VALUE. An empty token is not rejected. The handler receives only
     * the error; the response object is ignored.
     */
    void registerPushToken(@NonNull String pushToken, boolean unique, @Nullable CompletionHandler handler) {
        if (pushToken == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() ->
                        handler.onResult(SendBirdException.getSendBirdException(INVALID_PARAMETER_VALUE, "Push Token")));
            }
            return;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(USER_NOT_AUTHENTICATED)));
            }
            return;
        }

        RegisterPushTokenRequest registerPushTokenRequest = new RegisterPushTokenRequest(getCurrentUser().getUserId(), pushToken, unique);
        mCommandSender.send(registerPushTokenRequest, (response, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(e));
            }
        });
    }

    /**
     * Checks run in the same order as in registerPushToken. deauthenticate depends on this handler
     * running on failure as well as success, because its teardown happens inside it.
     */
    void unregisterPushToken(@NonNull String pushToken, @Nullable CompletionHandler handler) {
        if (pushToken == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() ->
                        handler.onResult(SendBirdException.getSendBirdException(INVALID_PARAMETER_VALUE, "Push Token")));
            }
            return;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(USER_NOT_AUTHENTICATED)));
            }
            return;
        }

        UnregisterPushTokenRequest unregisterPushTokenRequest = new UnregisterPushTokenRequest(getCurrentUser().getUserId(), pushToken);
        mCommandSender.send(unregisterPushTokenRequest, (response, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(e));
            }
        });
    }

    void unregisterAllPushTokens(@Nullable CompletionHandler handler) {
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(USER_NOT_AUTHENTICATED)));
            }
            return;
        }

        // Sends only the current user's ID; no token is named in the request.
        UnregisterAllPushTokensRequest unregisterAllPushTokensRequest = new UnregisterAllPushTokensRequest(getCurrentUser().getUserId());
        mCommandSender.send(unregisterAllPushTokensRequest, (response, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(e));
            }
        });
    }

    /**
     * Returns null when any check fails, and the handler gets the reason. The checks run in order:
     * callee null, video requested, not authenticated, dialing yourself. Video is always rejected
     * at this point. Otherwise the DirectCall comes from the call manager, which always receives a
     * non-null CallOptions.
     */
    DirectCall dial(@NonNull String calleeId,
                    boolean isVideoCall,
                    @Nullable CallOptions callOptions,
                    @Nullable DialHandler handler
                    ) {
        // Checking calleeId parameter
        if (calleeId == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() ->
                        handler.onResult(null, SendBirdException.getSendBirdException(INVALID_PARAMETER_VALUE, "Callee ID")));
            }

            return null;
        }

        // Check whether user called video call or not.
        if (isVideoCall) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() ->
                        handler.onResult(null, SendBirdException.getSendBirdExceptionWithMessage(INVALID_PARAMETER_VALUE, "Video call is not supported.")));
            }

            return null;
        }

        // Whether user was authenticated or not.
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() ->
                        handler.onResult(null, SendBirdException.getSendBirdException(USER_NOT_AUTHENTICATED)));
            }

            return null;
        }

        // If callee id is same as current user's.
        if (calleeId.equals(getCurrentUser().getUserId())) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() ->
                        handler.onResult(null, SendBirdException.getSendBirdException(MY_USER_ID_NOT_ALLOWED)));
            }

            return null;
        }

        if (callOptions == null) {
            callOptions = new CallOptions();
        }

        return mCallManager.dial(calleeId, isVideoCall, callOptions, handler);
    }

    /**
     * A null or empty key, or a null listener, is ignored without any signal to the caller.
     */
    void addListener(String key, @NonNull SendBirdCallListener listener) {
        if (key == null || key.length() == 0 || listener == null) {
            return;
        }

        mCallManager.addSendBirdCallListener(key, listener);
    }

    SendBirdCallListener removeListener(@NonNull String key) {
        if (key == null || key.length() == 0) {
            return null;
        }

        return mCallManager.removeSendBirdCallListener(key);
    }

    void removeAllListener() {
        mCallManager.removeAllSendBirdCallListeners();
    }

    boolean handleFirebaseMessageData(Map<String, String> data) {
        // Returns true whenever the key is present, even when the payload fails to parse or is
        // meant for another client. False means the message does not carry this key.
        if (data.containsKey("sendbird_call")) {
            String payload = data.get("sendbird_call");

            try {
                JsonObject json = JsonParser.parseString(payload).getAsJsonObject();
                JsonObject command = json.has("command") ? json.get("command").getAsJsonObject() : null;
                // Missing fields default to "". An empty client ID never matches in "client" mode
                // and always counts as different in "sibling" mode.
                String clientId = json.has("client_id") ? json.get("client_id").getAsString() : "";

                String receiverType = json.has("receiver_type") ? json.get("receiver_type").getAsString() : "";
                // A "user" payload is accepted whatever its client ID, a "client" payload only if
                // its ID equals this one, and a "sibling" payload only if its ID differs from this
                // one. Example: a "sibling" payload carrying this client's own ID is dropped, as
                // is any other or missing receiver_type.
                boolean isMyCommand =
                        receiverType.equals("user")
                        || (receiverType.equals("client") && mClientId.equals(clientId))
                        || (receiverType.equals("sibling") && !mClientId.equals(clientId));

                if (isMyCommand) {
                    if (command != null) {
                        mEventReceiver.onFcmPushMessageReceived(command);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    DirectCallLogListQuery createDirectCallLogListQuery(@Nullable DirectCallLogListQuery.Params params) {
        if (params == null) {
            params = new DirectCallLogListQuery.Params();
        }
        // Passes the current user's ID, or null when nobody is authenticated; the query is created
        // without any authentication check.
        return new DirectCallLogListQuery(mCommandSender, params, mCurrentUser != null ? mCurrentUser.getUserId() : null);
    }

    private void setSessionToken(String sessionToken) {
        mCommandSender.setSessionToken(sessionToken);
    }

    private void setCurrentUser(User user) {
        Logger.d("[SendBirdMain] setCurrentUser(" + (user != null ? user.getUserId() : "null") + ")");
        mCurrentUser = user;
    }

    /**
     * Both hosts are built by inserting the app ID into a fixed hostname pattern, https for REST
     * and wss for the websocket. init() uses them only when no custom host was given.
     */
    private String getApiHost(String appId) {
        return "https://api-" + appId + ".v2oip.sendbird.com";
    }

    private String getWsHost(String appId) {
        return "wss://ws-" + appId + ".v2oip.sendbird.com";
    }

    /**
     * This cast and the two below hold because init always assigns a CommandRouter to
     * mCommandSender.
     */
    void connectWebSocket(WebSocketClient.WebSocketOpenListener listener) {
        ((CommandRouter) mCommandSender).connectWebSocket(listener);
    }

    void disconnectWebSocket() {
        ((CommandRouter) mCommandSender).disconnectWebSocket();
    }

    void setApiOnlyMode(boolean enable) {
        ((CommandRouter) mCommandSender).setApiOnlyMode(enable);
    }

    void clearAllCalls() {
        mCallManager.clearAllCalls();
    }
}
