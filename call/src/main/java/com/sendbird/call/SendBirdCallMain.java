/*
 * Holds the SDK state behind the static SendBirdCall facade: the context, the app ID, a random
 * client ID, the signed-in user and optional host overrides. Every init path rebuilds the whole
 * pipeline. An EventReceiver feeds an EventDispatcher, a CommandRouter sends requests over an
 * ApiClient and a WebSocketClient that share the client ID, and a CallManager is registered with
 * the dispatcher. The entry methods check their arguments and the signed-in user, and report
 * failures to handlers posted through SendBirdCall.runOnThreadOption. Otherwise they send a
 * request through the command sender or delegate to CallManager. The push-token and dial methods
 * act only after authenticate has set mCurrentUser.
 */
package com.sendbird.call;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
    private Context mContext;
    private String mAppId;
    /**
     * Regenerated on every init and given to both the HTTP and websocket clients;
     * handleFirebaseMessageData compares push payloads' client_id against it, so a re-init changes
     * which client-targeted pushes this instance accepts.
     */
    private String mClientId;
    private User mCurrentUser;

    /**
     * Set only by the four-argument constructor; while null, the no-argument init derives both
     * hosts from the app ID.
     */
    private String mApiHost;
    private String mWsHost;

    @NonNull
    private CallManager mCallManager;

    @NonNull
    private CommandSender mCommandSender;

    @NonNull
    private EventReceiver mEventReceiver;

    SendBirdCallMain(Context context, String appId) {
        init(context, appId);
    }

    /**
     * The overrides are stored before init so that a later no-argument init rebuilds against the
     * same hosts instead of the derived ones.
     */
    SendBirdCallMain(Context context, String appId, String host, String webSocketHost) {
        mApiHost = host;
        mWsHost = webSocketHost;

        init(context, appId, host, webSocketHost);
    }

    /**
     * Rebuilds every component for the current app ID, keeping any host overrides; authenticate
     * calls it after deauthenticate has destroyed the previous command sender.
     */
    void init() {
        String host = mApiHost != null ? mApiHost : getApiHost(mAppId);
        String webSocketHost = mWsHost != null ? mWsHost : getWsHost(mAppId);

        init(mContext, mAppId, host, webSocketHost);
    }

    void init(Context context, String appId) {
        init(context, appId, getApiHost(appId), getWsHost(appId));
    }

    /**
     * Order matters here: the EventReceiver must exist before the WebSocketClient that delivers
     * into it, the command sender before the CallManager that uses it, and the CallManager before
     * the dispatcher can listen to it.
     */
    private void init(Context context, String appId, String host, String webSocketHost) {
        mContext = context;
        mAppId = appId;
        mClientId = UUID.randomUUID().toString();

        EventDispatcher eventDispatcher = new EventDispatcher();

        mEventReceiver = new EventReceiver(context, eventDispatcher);
        mCommandSender = new CommandRouter(
                new ApiClient(host, mClientId),
                new WebSocketClient(mEventReceiver, webSocketHost, mClientId));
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

    /**
     * Reports an error through the handler and sends nothing when the app ID is empty, the params
     * are null or the user ID is null; an empty user ID passes these checks and reaches the
     * server.
     */
    void authenticate(String appId, AuthenticateParams authenticateParams, AuthenticateHandler handler) {
        if (TextUtils.isEmpty(appId)) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(
                            null, SendBirdException.getSendBirdException("APP ID")
                    );
                });
            }
            return;
        }

        if (authenticateParams == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(
                            null, SendBirdException.getSendBirdException("AuthenticateParams")
                    );
                });
            }
            return;
        }

        if (authenticateParams.mUserId == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(
                            null, SendBirdException.getSendBirdException("User ID")
                    );
                });
            }
            return;
        }

        // Wrapped in a Runnable so the same request can be sent either at once or after
        // deauthentication has finished.
        Runnable sendingAuthenticateRequest = () -> {
            AuthenticateRequest request = new AuthenticateRequest(appId, authenticateParams.mUserId,
                    authenticateParams.mAccessToken, authenticateParams.mPushToken, authenticateParams.mIsUnique);

            mCommandSender.send(request, (response, e) -> {
                if (e != null) {
                    if (handler != null) {
                        SendBirdCall.runOnThreadOption(() -> {
                            handler.onResult(null, e);
                        });
                    }

                    return;
                }

                // The session token is handed to the command sender and the user is recorded
                // before the handler is posted, so the handler sees getCurrentUser() already set.
                setSessionToken(((AuthenticateResponse) response).getSessionToken());
                setCurrentUser(((AuthenticateResponse) response).getCurrentUser());

                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> {
                        handler.onResult(mCurrentUser, null);
                    });
                }
            });
        };

        // if currentUser exist and userId is different, then deauthenticate first
        if (getCurrentUser() == null || getCurrentUser().getUserId() == null) {
            // No user is signed in, or the signed-in user has no ID, so nothing needs tearing down
            // first.
            sendingAuthenticateRequest.run();
        } else {
            if (!TextUtils.equals(getCurrentUser().getUserId(), authenticateParams.mUserId)) {
                // Example: user "a" is signed in and authenticate is called for "b". Calls are
                // ended, the sender is destroyed and the user is cleared on a background thread.
                // This callback is then posted via runOnThreadOption, rebuilds the components and
                // sends the request for "b". The deauthentication error argument is ignored.
                deauthenticate(auth_e -> {
                    // Needed because deauthenticate destroyed mCommandSender; sending through it
                    // without a rebuild would use the destroyed instance.
                    init();

                    sendingAuthenticateRequest.run();
                });
            } else {
                // The same user authenticates again on the components it already has.
                sendingAuthenticateRequest.run();
            }
        }
    }

    /**
     * Fails with USER_NOT_AUTHENTICATED when nobody is signed in. With a non-empty token, the
     * token is unregistered first and the user is signed out only if that succeeds; on failure the
     * user stays signed in and the error goes to the handler. A null or empty token skips straight
     * to sign-out.
     */
    void deauthenticate(String pushToken, CompletionHandler handler) {
        if(getCurrentUser() == null) {
            if(handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED));
                });
            }
            return;
        }

        if (!TextUtils.isEmpty(pushToken)) {
            unregisterPushToken(pushToken, e -> {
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
     * Performs no signed-in check of its own. It runs on a new maximum-priority thread, so the
     * caller is not blocked while calls end. Calls are ended while the sender still exists; the
     * sender is destroyed next, and the user is cleared last before the handler receives a null
     * error.
     */
    void deauthenticate(CompletionHandler handler) {
        Thread deauthenticateThread = new Thread(() -> {
            mCallManager.endAllCalls();
            mCommandSender.destroy();
            setCurrentUser(null);

            SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(null);
                        }
                    }
            );
        });
        deauthenticateThread.setPriority(Thread.MAX_PRIORITY);
        deauthenticateThread.start();
    }

    /**
     * A null token or no signed-in user is reported without a request; an empty token is sent as
     * is. The handler receives the request's error, which is null on success.
     */
    void registerPushToken(String pushToken, boolean unique, CompletionHandler handler) {
        if (pushToken == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(SendBirdException.getSendBirdException("Push Token"));
                });
            }
            return;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED));
                });
            }
            return;
        }

        RegisterPushTokenRequest registerPushTokenRequest = new RegisterPushTokenRequest(
                getCurrentUser().getUserId(), pushToken, unique
        );
        mCommandSender.send(registerPushTokenRequest, (response, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(e);
                });
            }
        });
    }

    /**
     * Same checks and reporting as registerPushToken; deauthenticate relies on a null error here
     * to continue signing out.
     */
    void unregisterPushToken(String pushToken, CompletionHandler handler) {
        if (pushToken == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(SendBirdException.getSendBirdException("Push Token"));
                });
            }
            return;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED));
                });

            }
            return;
        }

        UnregisterPushTokenRequest unregisterPushTokenRequest = new UnregisterPushTokenRequest(
                getCurrentUser().getUserId(), pushToken
        );
        mCommandSender.send(unregisterPushTokenRequest, (response, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(e);
                });
            }
        });
    }

    /**
     * Needs only a signed-in user; the request carries that user's ID and no token.
     */
    void unregisterAllPushTokens(CompletionHandler handler) {
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED));
                });
            }
            return;
        }

        UnregisterAllPushTokensRequest unregisterAllPushTokensRequest = new UnregisterAllPushTokensRequest(
                getCurrentUser().getUserId()
        );
        mCommandSender.send(unregisterAllPushTokensRequest, (response, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(e);
                });
            }
        });
    }

    /**
     * Convenience form that packs the arguments into DialParams and applies the same checks as the
     * DialParams overload.
     */
    @Nullable
    DirectCall dial(@NonNull String userId,
                    @Nullable boolean isVideoCall,
                    @Nullable CallOptions callOptions,
                    @Nullable DialHandler callback) {
        DialParams dialParams = new DialParams(userId)
                .setVideoCall(isVideoCall)
                .setCallOptions(callOptions);

        return dial(dialParams, callback);
    }

    /**
     * Checks run in this order: params null, callee ID null, no signed-in user, then calling
     * yourself. Each failure returns null and reports through the handler. Otherwise CallManager
     * creates the call.
     */
    @Nullable
    DirectCall dial(@NonNull DialParams dialParams, @Nullable DialHandler handler) {
        if (dialParams == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(null, SendBirdException.getSendBirdException("DialParams"));
                });
            }

            return null;
        }

        if (dialParams.mCalleeId == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(null, SendBirdException.getSendBirdException("Callee ID"));
                });
            }

            return null;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(null, SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED));
                });
            }

            return null;
        }

        // Exact, case-sensitive comparison, so "Alice" may dial "alice".
        if (dialParams.mCalleeId.equals(getCurrentUser().getUserId())) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(null, SendBirdException.getSendBirdException(SendBirdError.MY_USER_ID_NOT_ALLOWED));
                });
            }

            return null;
        }

        // Fills in default options on the caller's own DialParams object, so CallManager never
        // receives null options.
        if (dialParams.mCallOptions == null) {
            dialParams.mCallOptions = new CallOptions();
        }

        return mCallManager.dial(dialParams, handler);
    }

    void addListener(String key, SendBirdCallListener listener) {
        // An empty key or null listener is ignored silently rather than reported.
        if (key == null || key.length() == 0 || listener == null) return;
        mCallManager.addSendBirdCallListener(key, listener);
    }

    SendBirdCallListener removeListener(String key) {
        if (key == null || key.length() == 0) return null;

        return mCallManager.removeSendBirdCallListener(key);
    }

    void removeAllListener() {
        mCallManager.removeAllSendBirdCallListeners();
    }

    /**
     * Returns true whenever the "sendbird_call" key is present, even if parsing fails or the
     * message is filtered out; returns false only when the key is absent. A null map throws at
     * containsKey.
     */
    boolean handleFirebaseMessageData(Map<String, String> data) {
        if (data.containsKey("sendbird_call")) {
            String rawData = data.get("sendbird_call");
            try {
                JsonObject pushPayload = JsonParser.parseString(rawData).getAsJsonObject();

                JsonObject push = pushPayload.has("command") ? pushPayload.get("command").getAsJsonObject() : null;
                String senderId = pushPayload.has("client_id") ? pushPayload.get("client_id").getAsString() : "";
                String receiverType = pushPayload.has("receiver_type") ? pushPayload.get("receiver_type").getAsString() : "";

                // "user" pushes are always accepted, "client" pushes only when client_id equals
                // this instance's ID, and "sibling" pushes only when it differs. Example:
                // receiver_type "sibling" with our own client_id is dropped. Missing fields
                // default to "", which matches no case.
                boolean canHandle = receiverType.equals("user") ||
                        (receiverType.equals("client") && mClientId.equals(senderId)) ||
                        (receiverType.equals("sibling") && (!mClientId.equals(senderId)));

                if(canHandle && push != null) {
                    mEventReceiver.onFcmPushMessageReceived(push);
                }
            } catch (Exception e) {
                // Malformed JSON or wrongly typed fields are printed and swallowed; the method
                // still returns true.
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    @NonNull
    DirectCallLogListQuery createDirectCallLogListQuery(@Nullable DirectCallLogListQuery.Params params) {
        // A null params argument is replaced with default params.
        if (params == null) {
            params = new DirectCallLogListQuery.Params();
        }

        // Without a signed-in user the query's next() reports USER_NOT_AUTHENTICATED.
        return new DirectCallLogListQuery(mCommandSender, params, mCurrentUser != null ? mCurrentUser.getUserId() : null);
    }

    void updateCustomItems(String callId, Map<String, String> customItems, CustomItemsHandler handler) {
        // A null map is reported as an invalid parameter without contacting the server.
        if (customItems == null) {
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(null, null, SendBirdException.getSendBirdException("customItems"));
                }
            });

            return;
        }

        // A call known to CallManager updates through its DirectCall; for any other ID the update
        // is sent as a request by call ID alone.
        DirectCall call = mCallManager.getCall(callId);

        if (call != null) {
            call.updateCustomItems(customItems, handler);
        } else {
            UpdateCustomItemsRequest updateCustomItemsRequest = new UpdateCustomItemsRequest(callId, customItems);
            mCommandSender.send(updateCustomItemsRequest, (response, e) -> {
                // A failed request reports its error; a response of another type is reported as
                // ERR_MALFORMED_DATA.
                if (response instanceof UpdateCustomItemsResponse) {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            // The response's custom items and updated keys are passed together
                            // with e.
                            handler.onResult(((UpdateCustomItemsResponse) response).getCustomItems(), ((UpdateCustomItemsResponse) response).getUpdatedKeys(), e);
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
     * Has no null checks: null keys are forwarded unchanged, and deleteAllCustomItems depends on
     * that.
     */
    void deleteCustomItems(String callId, Set<String> customItemKeys, CustomItemsHandler handler) {
        DirectCall call = mCallManager.getCall(callId);
        if (call != null) {
            call.deleteCustomItems(customItemKeys, handler);
        } else {
            DeleteCustomItemsRequest deleteCustomItemsRequest = new DeleteCustomItemsRequest(callId, customItemKeys);
            mCommandSender.send(deleteCustomItemsRequest, (response, e) -> {
                if (response instanceof DeleteCustomItemsResponse) {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(((DeleteCustomItemsResponse) response).getCustomItems(), ((DeleteCustomItemsResponse) response).getDeletedKeys(), e);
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
     * Deleting all items is deleteCustomItems with a null key set.
     */
    void deleteAllCustomItems(String callId, CustomItemsHandler handler) {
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
     * Derives the default API host by inserting the app ID into a fixed host template; used only
     * when no override was given.
     */
    private String getApiHost(String appId) {
        return "https://api-" + appId + ".v2oip.sendbird.com";
    }

    private String getWsHost(String appId) {
        return "wss://ws-" + appId + ".v2oip.sendbird.com";
    }

    /**
     * The cast holds because every init path assigns a CommandRouter to mCommandSender.
     */
    void connectWebSocket(WebSocketClient.WebSocketOpenListener listener) {
        ((CommandRouter) mCommandSender).connectWebSocket(listener);
    }

    void disconnectWebSocket() {
        ((CommandRouter) mCommandSender).disconnectWebSocket();
    }

    void setApiOnlyMode(boolean isApiOnlyMode) {
        ((CommandRouter) mCommandSender).setApiOnlyMode(isApiOnlyMode);
    }

    void clearAllCalls() {
        mCallManager.clearAllCalls();
    }

    /**
     * Feeds the command straight to the EventReceiver, bypassing the push parsing and receiver
     * filtering in handleFirebaseMessageData.
     */
    void simulateReceivingCancelPushCommand(CancelPushCommand command) {
        mEventReceiver.dispatch(command);
    }
}
