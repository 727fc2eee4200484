package com.sendbird.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.call.handler.AuthenticateHandler;
import com.sendbird.call.handler.CompletionHandler;
import com.sendbird.call.handler.CustomItemsHandler;
import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.SendBirdCallListener;

import java.util.Map;
import java.util.Set;

/**
 * Provides basic interfaces to initialize/configure VoIP features of Sendbird, and other primary operations.
 *
 * <p> How to configure Sendbird Calls SDK options.
 * <pre>
 * SendBirdCall.Options.setThreadOption(SendBirdCall.Options.ThreadOption.HANDLER, handler);
 * </pre>
 * See {@link Options}.
 * How to initialize Sendbird Calls SDK.
 * <pre>
 * SendBirdCall.init(context, APP_ID);
 * </pre>
 * See {@link SendBirdCall#init(Context, String)}.
 * How to authenticate user to Sendbird Server.
 * <pre>
 * SendBirdCall.authenticate(authenticateParams, handler);
 * </pre>
 * See {@link SendBirdCall#authenticate(AuthenticateParams, AuthenticateHandler)}
 * How to add a {@link SendBirdCallListener} to receive Sendbird Calls SDK related callbacks.
 * <pre>
 * SendBirdCall.addListener(LISTENER_KEY, sendBirdCallListener);
 * </pre>
 * See {@link #addListener}.
 * How to make/dial voice call to callee
 * <pre>
 * DirectCall call = SendBirdCall.dial(new DialParams(CALLEE_ID).setVideoCall(false), dialHandler);
 * </pre>
 * DirectCall instance will be returned if {@link SendBirdCall#dial(DialParams, DialHandler)} succeed.
 */
public class SendBirdCall {
    /**
     * Returned unchanged by getSdkVersion(); nothing else in this class reads it.
     */
    private static final String VERSION = "0.7.0";

    /**
     * Process-wide settings read by runOnThreadOption() each time a callback is posted, so a
     * change applies only to callbacks posted after it.
     */
    public static class Options {

        /**
         * Selects the thread on which callbacks of SendBirdCall are notified.
         *
         * @see #setThreadOption(ThreadOption, Handler)
         */
        public enum ThreadOption {
            /**
             * Notifies all callbacks of SendBirdCall to main thread.
             */
            UI_THREAD,
            /**
             * Notifies callbacks of SendBirdCall to the Handler.
             * Not suitable for UI updating.
             */
            HANDLER
        }

        /**
         * UI_THREAD is the default, so callbacks reach the main thread until setThreadOption()
         * selects HANDLER.
         */
        static ThreadOption mThreadOption = ThreadOption.UI_THREAD;
        /**
         * Written only when HANDLER is selected. Switching back to UI_THREAD leaves it in place
         * but unread.
         */
        static Handler mHandlerForThreadOption;

        /**
         * Configures option to notify callbacks of SendBirdCall according to the given {@link ThreadOption}.
         * A null threadOption is ignored.
         *
         * <p> How to use.
         * <pre>
         * SendBirdCall.Options.setThreadOption(ThreadOption.UI_THREAD, null);
         * </pre>
         *
         * @param threadOption  enum type of {@link ThreadOption}
         * @param handler You must set {@link Handler} if {@link ThreadOption} is set to {@link ThreadOption#HANDLER}
         * @see ThreadOption
         */
        public static void setThreadOption(ThreadOption threadOption, Handler handler) {
            // A null option leaves both the option and any stored handler unchanged.
            if (threadOption != null) {
                mThreadOption = threadOption;
                // The handler is stored only for HANDLER, so one passed with UI_THREAD has no
                // effect. Passing null with HANDLER replaces any earlier handler.
                if (threadOption == ThreadOption.HANDLER) {
                    mHandlerForThreadOption = handler;
                }
            }
        }
    }

    /**
     * Levels for setLoggerLevel(), which stores the value in Logger.sLevel without checking its
     * range.
     */
    public static final int LOGGER_NONE = 0;
    public static final int LOGGER_ERROR = 1;

    /**
     * Bound to the main looper when the class loads, so a task posted from any thread runs on the
     * UI thread.
     */
    private static final Handler sUIThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Every user callback is routed through here so the Options choice is applied in one place. A
     * null task is ignored. Tasks are always posted, never run inline, even when the caller is
     * already on the target thread.
     */
    static void runOnThreadOption(Runnable task) {
        if (task == null) {
            return;
        }
        switch (Options.mThreadOption) {
            case HANDLER:
                // With HANDLER selected, the task runs only if a handler was supplied. Nothing
                // falls back to the UI thread.
                if (Options.mHandlerForThreadOption != null) {
                    Options.mHandlerForThreadOption.post(task);
                }
                break;
            // UI_THREAD is handled here.
            default:
                runOnUIThread(task);
                break;
        }
    }
    static void runOnUIThread(Runnable action) {
        sUIThreadHandler.post(action);
    }

    /**
     * One instance per process, created by the first successful init() and reused after that;
     * nothing here sets it back to null.
     */
    private static SendBirdCallMain sInstance;
    /**
     * Stays empty until init() succeeds. authenticate() forwards it, and SendBirdCallMain rejects
     * an empty ID through the handler.
     */
    private static String sAppId = "";

    /**
     * Synchronized like init(), so it never reads sInstance while init() is assigning it. Entry
     * points that reach this before init() throw a RuntimeException instead of reporting through
     * their handler.
     */
    static synchronized SendBirdCallMain getInstance() {
        if (sInstance == null) {
            Logger.e("[SendBirdCall] SendBirdCall instance hasn't been initialized. Try init().");
            throw SendBirdException.getInitRuntimeException();
        }
        return sInstance;
    }

    /**
     * Returns SDK version.
     *
     * @return String object representation of SDK version.
     *
     */
    public static String getSdkVersion() {
        return VERSION;
    }

    /**
     * Returns a unique ID of the current application.
     *
     * @return String object representation of a unique ID of the current application.
     *
     */
    public static String getApplicationId() {
        return sAppId;
    }

    /**
     * You can change the level of logger to get log with detail or less.
     *
     * @param level Level to set for log.
     */
    public static void setLoggerLevel(int level) {
        Logger.sLevel = level;
    }

    /**
     * Initializes Sendbird Calls SDK. This method must be called before
     * {@link #authenticate(AuthenticateParams, AuthenticateHandler)}.<br/>
     * Calling it again with a different application ID deauthenticates and reinitializes the SDK.
     *
     * @param context A {@link Context} used to initialize Sendbird Calls SDK.
     * @param appId   Sendbird application ID, which uniquely identifies your application.
     * @return true if the SDK was initialized or reinitialized with the given application ID.
     * @see Context
     */
    public static synchronized boolean init(Context context, String appId) {
        // Logged before validation, so rejected calls also appear in the log.
        Logger.d("[SendBirdCall] init(appId: " + appId + ")");

        // Rejected input changes no state: an existing instance and application ID are kept as
        // they are.
        if (context == null || appId == null || appId.length() == 0) {
            Logger.e("[SendBirdCall] init() failed.");
            return false;
        }

        // The ID is stored before the instance is built, so getApplicationId() already matches it.
        if (sInstance == null) {
            sAppId = appId;
            sInstance = new SendBirdCallMain(context, appId);
            return true;
        } else {
            // Calling again with the same ID returns false and leaves the session, calls and
            // listeners untouched. A different ID starts sign-out of the previous user, then
            // rebuilds the clients and call manager for the new ID.
            if (!sAppId.equals(appId)) {
                sAppId = appId;
                sInstance.deauthenticate(null);
                sInstance.init(context, appId);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Rebuilds the instance's clients with the stored application ID. It does nothing before the
     * first init().
     */
    private static synchronized void init() {
        Logger.d("[SendBirdCall] init()");
        if (sInstance != null) {
            sInstance.init();
        }
    }

    /**
     * Authenticates API request and creates an user instance for current
     * Sendbird application. To use most features of Sendbird Calls SDK, authentication is required.<br/>
     * You can verify the result of authentication through the handler.
     *
     * @param params AuthenticateParams instance
     * which has an user ID and options.
     * @param handler Authenticate handler which is called after authentication request is succeeded or failed.
     * @see AuthenticateParams
     * @see AuthenticateHandler
     */
    public static void authenticate(AuthenticateParams params, AuthenticateHandler handler) {
        // Null params are logged with an empty user ID. The null itself is reported through the
        // handler by SendBirdCallMain.
        Logger.d("[SendBirdCall] authenticate(userId: " + (params != null ? params.mUserId : "") + ")");
        // The application ID comes from sAppId, not from params.
        getInstance().authenticate(sAppId, params, handler);
    }

    /**
     * Unauthenticates API request.
     *
     * @param pushToken The push token you want to unregister. If this param is null or empty, push token won't be unregistered from the user.
     * @param handler Deauthenticate handler which is called when deauthentication is successful or failed.
     */
    public static void deauthenticate(String pushToken, CompletionHandler handler) {
        Logger.d("[SendBirdCall] deauthenticate()");
        getInstance().deauthenticate(pushToken, handler);
    }

    /**
     * Returns a current user in Sendbird application.
     *
     * @return A {@link User} indicating the current user.
     */
    public static User getCurrentUser() {
        return getInstance().getCurrentUser();
    }

    /**
     * Register Firebase Cloud Messaging (FCM) service app token to Sendbird<br/>
     * You can verify the result through CompletionHandler.
     * The user must be authenticated with {@link #authenticate(AuthenticateParams, AuthenticateHandler)}
     * before calling this method.
     *
     * @param pushToken Token of Firebase Cloud Messaging.
     * @param unique Whether the token is registered as unique.
     * @param handler Completion handler which is called when registering push token is successful or failed.
     */
    public static void registerPushToken(String pushToken, boolean unique, CompletionHandler handler) {
        Logger.d("[SendBirdCall] registerPushToken(pushToken: " + pushToken + ", unique: " + unique + ")");
        getInstance().registerPushToken(pushToken, unique, handler);
    }

    /**
     * Unregister Firebase Cloud Messaging (FCM) service app token from Sendbird<br/>
     * You can verify the result through CompletionHandler.
     *
     * @param pushToken Token of Firebase Cloud Messaging.
     * @param handler Completion handler which is called when unregistering push token is successful or failed.
     */
    public static void unregisterPushToken(String pushToken, CompletionHandler handler) {
        Logger.d("[SendBirdCall] unregisterPushToken(pushToken: " + pushToken + ")");
        getInstance().unregisterPushToken(pushToken, handler);
    }

    /**
     * Unregisters all Firebase Cloud Messaging (FCM) service app tokens from Sendbird<br/>
     * You can verify the result through CompletionHandler.
     *
     * @param handler Completion handler which is called when unregistering push tokens is successful or failed.
     */
    public static void unregisterAllPushTokens(CompletionHandler handler) {
        Logger.d("[SendBirdCall] unregisterAllPushTokens()");
        getInstance().unregisterAllPushTokens(handler);
    }

    /**
     * Adds a key-scoped SendbirdCallListener.
     * A null or empty key, or a null listener, is ignored.
     *
     * @param key      The key of a listener to add.
     * @param listener A listener to add.
     */
    public static void addListener(String key, SendBirdCallListener listener) {
        Logger.d("[SendBirdCall] addListener(" + key + ")");
        getInstance().addListener(key, listener);
    }
    /**
     * Removes a SendbirdCallListener registered using the specified key.
     *
     * @param key The key of a listener to remove.
     * @return The SendbirdCall listener removed using the key.
     *         null will be returned if the key is null or empty.
     */
    public static SendBirdCallListener removeListener(String key) {
        Logger.d("[SendBirdCall] removeListener(" + key + ")");
        // Checked here as well as in SendBirdCallMain, so a null or empty key returns null even
        // before init() instead of throwing.
        if (key == null || key.length() == 0) {
            return null;
        }

        return getInstance().removeListener(key);
    }

    /**
     * Removes all SendbirdCall listeners.
     */
    public static void removeAllListeners() {
        Logger.d("[SendBirdCall] removeAllListeners()");
        getInstance().removeAllListener();
    }

    /**
     * Initiates the caller to dial to the callee with the callee ID. <br/>
     *
     * @param calleeId ID of callee to be called. It is referenced from
     * {@link User#getUserId() User.getUserId()}. <br/>
     * @param isVideoCall boolean value with video call. Video calls are not supported and fail.
     * @param callOptions Call options. Default options are used if null. <br/>
     *
     * @param handler Call handler which is called when dial(calling to callee) is
     * successful or failed.
     * @return {@link DirectCall} instance for making a direct call which can connect caller and
     * callee without other entities.
     * @see DialHandler
     * @see User#getUserId() User.getUserId()
     */
    public static DirectCall dial(String calleeId, boolean isVideoCall, CallOptions callOptions, DialHandler handler) {
        // SendBirdCallMain wraps these arguments into DialParams, so both dial overloads go
        // through the same checks.
        return getInstance().dial(calleeId, isVideoCall, callOptions, handler);
    }

    /**
     * Initiates the caller to dial to the callee with the callee ID. <br/>
     *
     * @param dialParams DialParams instance that has required and optional parameters. <br/>
     * For user Id of the callee, refer to {@link User#getUserId() User.getUserId()}. <br/>
     *
     * @param handler Call handler which is called when dial(calling to callee) is
     * successful or failed.
     * @return {@link DirectCall} instance for making a direct call which can connect caller and
     * callee without other entities.
     * @see DialParams
     * @see DialHandler
     */
    public static DirectCall dial(DialParams dialParams, DialHandler handler) {
        Logger.d("[SendBirdCall] dial()");
        // Returns null when any precondition fails. The reason is then delivered only through the
        // handler.
        return  getInstance().dial(dialParams, handler);
    }

    /**
     * Handle FCM data message and forwarded payload.
     *
     * <pre>
     * {@code
     *      SendBirdCall.handleFirebaseMessageData(remoteMessage.getData());
     * }
     * </pre>
     *
     * @param data Payload data of remote message. It should be key - value string map. <br/>
     * If the message is not a Sendbird Calls SDK push message, it return false value.
     * @return Sendbird Calls SDK push message(true) or not(false).
     */
    public static boolean handleFirebaseMessageData(Map<String, String> data) {
        Logger.d("[SendBirdCall] handleFirebaseMessageData()");
        // Before init() this throws instead of returning false, even for a message that is not a
        // Sendbird Calls SDK push message.
        return getInstance().handleFirebaseMessageData(data);
    }

    /**
     * Returns a {@link DirectCall} instance with the given unique ID.
     *
     * @param callId Unique ID of a {@link DirectCall} that corresponding call.
     * @return DirectCall object.
     * @see DirectCall
     */
    public static DirectCall getCall(String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");
        return getInstance().getCall(callId);
    }

    /**
     * Creates {@link DirectCallLog} list query based on the input params.
     *
     * @param params DirectCallLogListQuery params. Default params are used if null.
     * @return {@link DirectCallLog} list query object.
     * @see DirectCallLogListQuery
     */
    public static DirectCallLogListQuery createDirectCallLogListQuery(DirectCallLogListQuery.Params params) {
        Logger.d("[SendBirdCall] createDirectCallLogListQuery()");
        return getInstance().createDirectCallLogListQuery(params);
    }

    /**
     * Update custom items for this call.
     *
     * <p>How to get updated custom items.
     * <pre>
     * SendBirdCall.updateCustomItems(call.getCallId(), customItems, new CustomItemsHandler() {
     *     {@literal @}Override
     *     public void onResult(Map<String, String> customItems, Set<String> updatedKeys, SendBirdException e) {
     *
     *     }
     * });
     * </pre>
     *
     * @param callId ID of the call.
     * @param customItems Custom items containing key-value elements.
     * @param handler  CustomItemsHandler which receives the result. If null, the result is not delivered.
     */
    public static void updateCustomItems(String callId, Map<String, String> customItems, CustomItemsHandler handler) {
        getInstance().updateCustomItems(callId, customItems, handler);
    }

    /**
     * Delete custom items for this call.
     *
     * @param callId ID of the call.
     * @param customItemKeys keys of custom items you want to delete
     * @param handler CustomItemsHandler which receives the result. If null, the result is not delivered.
     * @see #updateCustomItems(String, Map, CustomItemsHandler)
     */
    public static void deleteCustomItems(String callId, Set<String> customItemKeys, CustomItemsHandler handler) {
        getInstance().deleteCustomItems(callId, customItemKeys, handler);
    }

    /**
     * Delete all custom items for this call.
     *
     * @param callId ID of the call.
     * @param handler CustomItemsHandler which receives the result. If null, the result is not delivered.
     */
    public static void deleteAllCustomItems(String callId, CustomItemsHandler handler) {
        getInstance().deleteAllCustomItems(callId, handler);
    }

    /**
     * Does not rebuild the instance. Its API and WebSocket hosts stay bound to the ID it was built
     * with, while authenticate() and the comparison in init() use this new value.
     */
    static void setAppId(String appId) {
        sAppId = appId;
    }
}
