/*
 * Holds the state of one SDK session behind the static facade: the app ID, a random client ID made
 * per init, the current user, and an event receiver, command sender and call manager that init
 * wires together. Public operations first check arguments and authentication locally and, when a
 * handler is given, post any failure to it through SendBirdCall.runOnThreadOption; otherwise they
 * send a request through the command sender, whose callback updates session state or forwards the
 * result. Server events flow from the receiver through the dispatcher to the call manager, and FCM
 * payloads are filtered by receiver type against the client ID before reaching the receiver.
 */
package com.sendbird.call;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sendbird.call.handler.AuthenticateHandler;
import com.sendbird.call.handler.CompletionHandler;
import com.sendbird.call.handler.CustomItemsHandler;
import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.SendBirdCallListener;
import com.sendbird.call.shadow.com.google.gson.JsonObject;
import com.sendbird.call.shadow.com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

class SendBirdCallMain {
    /**
     * Kept so the no-argument init() can rebuild the session without the caller passing the
     * context again.
     */
    private Context mContext;

    private String mAppId;
    /**
     * A new random UUID each time init runs; it is given to both the API and WebSocket clients and
     * compared against the client_id of incoming push payloads.
     */
    private String mClientId;
    /**
     * Null until authenticate succeeds and again after deauthenticate; the methods below use it as
     * their "is authenticated" check.
     */
    private User mCurrentUser;

    /**
     * Set only by the four-argument constructor; while null, each init derives the hosts from the
     * app ID.
     */
    private String mApiHost;
    private String mWsHost;

    /**
     * Assigned in init, which every constructor calls, so these three are set once construction
     * finishes.
     */
    @NonNull
    private EventReceiver mEventReceiver;
    @NonNull
    private CallManager mCallManager;
    @NonNull
    private CommandSender mCommandSender;

    SendBirdCallMain(Context context, String appId) {
        init(context, appId);
    }

    /**
     * Takes the API and WebSocket hosts directly instead of deriving them from the application ID,
     * and keeps them for init().
     */
    SendBirdCallMain(Context context, String appId, String host, String wsHost) {
        // Stored before init so a later no-argument init() reuses these hosts instead of the ones
        // derived from the app ID.
        mApiHost = host;
        mWsHost = wsHost;
        init(context, appId, host, wsHost);
    }

    /**
     * Rebuilds the whole session from the stored context and app ID, giving a new client ID,
     * receiver, sender and call manager.
     */
    void init() {
        init(mContext, mAppId, mApiHost != null ? mApiHost : getApiHost(mAppId), mWsHost != null ? mWsHost : getWsHost(mAppId));
    }

    void init(Context context, String appId) {
        init(context, appId, getApiHost(appId), getWsHost(appId));
    }

    /**
     * Construction order follows the dependencies: the receiver needs the dispatcher, the
     * WebSocket client needs the receiver, the call manager needs the sender, and only then does
     * the dispatcher start feeding events to the call manager.
     */
    private void init(Context context, String appId, String apiHost, String wsHost) {
        mContext = context;
        mAppId = appId;

        // A fresh ID means a push addressed to an earlier session's client with receiver type
        // "client" no longer matches this session.
        mClientId = UUID.randomUUID().toString();

        EventDispatcher eventDispatcher = new EventDispatcher();
        mEventReceiver = new EventReceiver(context, eventDispatcher);

        mCommandSender = new CommandRouter(
                new ApiClient(apiHost, mClientId),
                new WebSocketClient(mEventReceiver, wsHost, mClientId)
        );

        mCallManager = new CallManager(context, mCommandSender);
        eventDispatcher.listen(mCallManager);
    }

    User getCurrentUser() {
        return mCurrentUser;
    }
    
    DirectCall getCall(String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");
        return mCallManager.getCall(callId);
    }

    /**
     * Checks run in order app ID, params, then user ID, and the first failure posts an
     * INVALID_PARAMETER_VALUE error naming that field and returns without sending anything; only a
     * null user ID is rejected here.
     */
    void authenticate(String appId, AuthenticateParams params, AuthenticateHandler handler) {
        if (TextUtils.isEmpty(appId)) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException("APP ID")));
            }
            return;
        }

        if (params == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException("AuthenticateParams")));
            }
            return;
        }

        if (params.mUserId == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException("User ID")));
            }
            return;
        }

        // For example, with "alice" signed in and params for "bob", alice's calls end and the
        // session is rebuilt before the request goes out; the same ID, or no current user, keeps
        // the existing session.
        if (getCurrentUser() != null && getCurrentUser().getUserId() != null
                && !TextUtils.equals(getCurrentUser().getUserId(), params.mUserId)) {
            // A different user is authenticating: end the old user's calls, close its connection and
            // start over with a fresh session.
            mCallManager.endAllCalls();
            mCommandSender.destroy();
            init();
        }

        // Created after any reset, so it is sent through the newly built command sender rather
        // than the destroyed one.
        AuthenticateRequest request = new AuthenticateRequest(appId, params.mUserId, params.mAccessToken, params.mPushToken, params.mIsUnique);
        mCommandSender.send(request, (commandResponse, e) -> {
            if (e != null) {
                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> handler.onResult(null, e));
                }
                return;
            }

            // The session token is set on the sender before the user is stored, and both are set
            // before the handler runs, so requests made from inside the handler already carry the
            // new session.
            setSessionToken(((AuthenticateResponse) commandResponse).getSessionToken());
            setCurrentUser(((AuthenticateResponse) commandResponse).getCurrentUser());
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(mCurrentUser, null));
            }
        });
    }

    /**
     * Fails with USER_NOT_AUTHENTICATED when no user is set. A non-empty push token is
     * unregistered first, while the current user is still set, because unregisterPushToken needs
     * that user; if unregistering fails, teardown is skipped and the user stays authenticated.
     */
    void deauthenticate(String pushToken, CompletionHandler handler) {
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED)));
            }
            return;
        }

        if (!TextUtils.isEmpty(pushToken)) {
            unregisterPushToken(pushToken, (e) -> {
                if (e == null) {
                    deauthenticate(handler);
                } else {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(e);
                        }
                    });
                }
            });
        } else {
            deauthenticate(handler);
        }
    }

    /**
     * Teardown runs on a new maximum-priority thread so the caller is not blocked by ending calls
     * and destroying the sender; the user is cleared only after both steps, and the handler then
     * gets a null error.
     */
    void deauthenticate(CompletionHandler handler) {
        Thread thread = new Thread(() -> {
            mCallManager.endAllCalls();
            mCommandSender.destroy();
            setCurrentUser(null);
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(null);
                }
            });
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * A null token is rejected before authentication is checked; an empty string passes and is
     * sent as is.
     */
    void registerPushToken(String token, boolean isUnique, CompletionHandler handler) {
        if (token == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException("Push Token")));
            }
            return;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED)));
            }
            return;
        }

        RegisterPushTokenRequest request = new RegisterPushTokenRequest(getCurrentUser().getUserId(), token, isUnique);
        mCommandSender.send(request, (commandResponse, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(e));
            }
        });
    }

    void unregisterPushToken(String token, CompletionHandler handler) {
        if (token == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException("Push Token")));
            }
            return;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED)));
            }
            return;
        }

        UnregisterPushTokenRequest request = new UnregisterPushTokenRequest(getCurrentUser().getUserId(), token);
        mCommandSender.send(request, (commandResponse, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(e));
            }
        });
    }

    void unregisterAllPushTokens(CompletionHandler handler) {
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED)));
            }
            return;
        }

        UnregisterAllPushTokensRequest request = new UnregisterAllPushTokensRequest(getCurrentUser().getUserId());
        mCommandSender.send(request, (commandResponse, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(e));
            }
        });
    }

    /**
     * Turns the separate arguments into DialParams so both dial overloads share one validation
     * path.
     */
    DirectCall dial(String calleeId, boolean isVideoCall, CallOptions callOptions, DialHandler handler) {
        return dial(new DialParams(calleeId).setVideoCall(isVideoCall).setCallOptions(callOptions), handler);
    }

    /**
     * Checks run in order params, callee ID, video flag, authentication, then self-dial; each
     * failure posts its error and returns null, so only a request that passes all five reaches the
     * call manager. For example, "alice" dialing "alice" gets MY_USER_ID_NOT_ALLOWED.
     */
    DirectCall dial(DialParams dialParams, DialHandler handler) {
        if (dialParams == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException("DialParams")));
            }
            return null;
        }

        if (dialParams.mCalleeId == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException("Callee ID")));
            }
            return null;
        }

        if (dialParams.mIsVideoCall) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.INVALID_PARAMETER_VALUE, "Video call is not supported.")));
            }
            return null;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED)));
            }
            return null;
        }

        if (dialParams.mCalleeId.equals(getCurrentUser().getUserId())) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException(SendBirdError.MY_USER_ID_NOT_ALLOWED)));
            }
            return null;
        }

        // Fills in default options on the caller's own DialParams object, so the call manager
        // never receives null options.
        if (dialParams.mCallOptions == null) {
            dialParams.mCallOptions = new CallOptions();
        }

        return mCallManager.dial(dialParams, handler);
    }

    /**
     * A null or empty key or a null listener returns without any error or callback.
     */
    void addListener(String key, SendBirdCallListener listener) {
        if (key == null || key.length() == 0 || listener == null) {
            return;
        }

        mCallManager.addSendBirdCallListener(key, listener);
    }

    SendBirdCallListener removeListener(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }

        return mCallManager.removeSendBirdCallListener(key);
    }

    void removeAllListener() {
        mCallManager.removeAllSendBirdCallListeners();
    }

    /**
     * Returns true whenever the "sendbird_call" key is present, even if the payload then fails to
     * parse or is addressed to another client; null data throws NullPointerException from
     * containsKey.
     */
    boolean handleFirebaseMessageData(Map<String, String> data) {
        boolean isCallProviderMessage = false;
        if (data.containsKey("sendbird_call")) {
            isCallProviderMessage = true;
            String message = data.get("sendbird_call");
            try {
                JsonObject payload = JsonParser.parseString(message).getAsJsonObject();
                // Missing fields fall back to null or empty values, so a payload with no
                // receiver_type is never treated as addressed here.
                JsonObject command = payload.has("command") ? payload.get("command").getAsJsonObject() : null;
                String clientId = payload.has("client_id") ? payload.get("client_id").getAsString() : "";
                String receiverType = payload.has("receiver_type") ? payload.get("receiver_type").getAsString() : "";
                // Since && binds tighter than ||: "user" always matches, "client" matches only
                // this client ID, and "sibling" matches only a different client ID, meaning
                // another client of the same user.
                boolean isMine = receiverType.equals("user") ||
                        receiverType.equals("client") && mClientId.equals(clientId) ||
                        receiverType.equals("sibling") && !mClientId.equals(clientId);

                if (isMine && command != null) {
                    mEventReceiver.onFcmPushMessageReceived(command);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isCallProviderMessage;
    }

    /**
     * Null params fall back to defaults; the query gets a null user ID when nobody is
     * authenticated.
     */
    DirectCallLogListQuery createDirectCallLogListQuery(DirectCallLogListQuery.Params params) {
        if (params == null) {
            params = new DirectCallLogListQuery.Params();
        }
        return new DirectCallLogListQuery(mCommandSender, params, mCurrentUser != null ? mCurrentUser.getUserId() : null);
    }

    /**
     * Null customItems posts an INVALID_PARAMETER_VALUE error, with the handler checked for null
     * inside the posted task; other arguments are passed on unchecked.
     */
    void updateCustomItems(String callId, Map<String, String> customItems, CustomItemsHandler handler) {
        if (customItems == null) {
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(null, null, SendBirdException.getSendBirdException("customItems"));
                }
            });
            return;
        }

        // A call known locally applies the update itself. Otherwise the request is sent by ID. A
        // failed request reports its error; a response of another type is reported with ERR_MALFORMED_DATA.
        DirectCall call = mCallManager.getCall(callId);
        if (call != null){
            call.updateCustomItems(customItems, handler);
        } else {
            UpdateCustomItemsRequest request = new UpdateCustomItemsRequest(callId, customItems);
            mCommandSender.send(request, (commandResponse, e) -> {
                // On a response of the expected type, the items, the updated keys and the
                // callback's error are all passed to the handler together.
                if (commandResponse instanceof UpdateCustomItemsResponse) {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(((UpdateCustomItemsResponse) commandResponse).getCustomItems(), ((UpdateCustomItemsResponse) commandResponse).getUpdatedKeys(), e);
                        }
                    });
                } else {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(null, null, e != null ? e : SendBirdException.getSendBirdException(SendBirdError.ERR_MALFORMED_DATA));
                        }
                    });
                }
            });
        }
    }

    /**
     * Uses the same local-or-remote split as updateCustomItems, but the key set is not checked and
     * may be null.
     */
    void deleteCustomItems(String callId, Set<String> customItemKeys, CustomItemsHandler handler) {
        DirectCall call = mCallManager.getCall(callId);
        if (call != null){
            call.deleteCustomItems(customItemKeys, handler);
        } else {
            DeleteCustomItemsRequest request = new DeleteCustomItemsRequest(callId, customItemKeys);
            mCommandSender.send(request, (commandResponse, e) -> {
                if (commandResponse instanceof DeleteCustomItemsResponse) {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(((DeleteCustomItemsResponse) commandResponse).getCustomItems(), ((DeleteCustomItemsResponse) commandResponse).getDeletedKeys(), e);
                        }
                    });
                } else {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(null, null, e != null ? e : SendBirdException.getSendBirdException(SendBirdError.ERR_MALFORMED_DATA));
                        }
                    });
                }
            });
        }
    }

    void deleteAllCustomItems(String callId, CustomItemsHandler handler) {
        // Passes null as the key set, so deleting all items takes the same path as deleting
        // selected keys.
        deleteCustomItems(callId, null, handler);
    }

    private void setSessionToken(String sessionToken) {
        mCommandSender.setSessionToken(sessionToken);
    }

    private void setCurrentUser(User user) {
        Logger.d("[SendBirdMain] setCurrentUser(" + (user != null ? user.getUserId() : "null") + ")");
        mCurrentUser = user;
    }

    /**
     * Both hosts put the app ID between a fixed prefix and suffix; the API host uses https and the
     * WebSocket host wss.
     */
    private String getApiHost(String appId) {
        return "https://api-" + appId + ".v2oip.sendbird.com";
    }

    private String getWsHost(String appId) {
        return "wss://ws-" + appId + ".v2oip.sendbird.com";
    }

    /**
     * The cast holds because init always assigns a CommandRouter to mCommandSender.
     */
    void connectWebSocket(WebSocketClient.WebSocketOpenListener listener) {
        ((CommandRouter) mCommandSender).connectWebSocket(listener);
    }

    void disconnectWebSocket() {
        ((CommandRouter) mCommandSender).disconnectWebSocket();
    }

    void setApiOnlyMode(boolean on) {
        ((CommandRouter) mCommandSender).setApiOnlyMode(on);
    }

    void clearAllCalls() {
        mCallManager.clearAllCalls();
    }
}
