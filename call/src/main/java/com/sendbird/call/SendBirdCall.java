package com.sendbird.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sendbird.call.handler.AuthenticateHandler;
import com.sendbird.call.handler.CompletionHandler;
import com.sendbird.call.handler.CustomItemsHandler;
import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.SendBirdCallListener;

import java.util.Map;
import java.util.Set;

/**
 * Static facade over a single SendBirdCallMain. Every member that goes through getInstance()
 * throws until init has succeeded. That rules out only getSdkVersion, setLoggerLevel,
 * getApplicationId, the Options settings and init itself.
 */
public class SendBirdCall {
    private static final String VERSION = "0.8.1";

    private static String sAppId = "";
    private static SendBirdCallMain sInstance;

    /**
     * Bound to the main looper when the class loads, so posts reach the UI thread whichever thread
     * makes them.
     */
    private static final Handler sUIThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts the given Runnable using the thread option selected in {@link SendBirdCall.Options}.
     */
    static void runOnThreadOption(Runnable runnable) {
        // A null runnable is ignored, so callers may pass one without checking.
        if (runnable == null) {
            return;
        }

        // The option is read at post time. A change affects only callbacks posted after it.
        switch (Options.mThreadOption) {
            case HANDLER:
                // With HANDLER selected but no Handler supplied, the runnable is dropped rather
                // than sent to the UI thread.
                if (Options.mHandlerForThreadOption != null) {
                    Options.mHandlerForThreadOption.post(runnable);
                }
                break;
            case UI_THREAD:
            // Any option other than HANDLER falls back to the main thread.
            default:
                runOnUIThread(runnable);
                break;
        }
    }

    /**
     * Posts the given Runnable to the main thread of the app.
     * This method is used inside the SDK.
     */
    static void runOnUIThread(Runnable runnable) {
        // This always posts, even from the main thread, so the runnable runs after the current
        // message rather than inline.
        sUIThreadHandler.post(runnable);
    }

    /**
     * The logging levels to use.
     */
    public static final int LOGGER_NONE = 0x00;
    public static final int LOGGER_ERROR = 0x01;

    /**
     * This sets the logging level to use.
     *
     * @param loggerLevel the logging level to use.
     */
    public static void setLoggerLevel(@NonNull int loggerLevel) {
        // Stored with no range check; any int is accepted.
        Logger.sLevel = loggerLevel;
    }

    /**
     * Returns the SDK version.
     */
    @NonNull
    public static String getSdkVersion() {
        return VERSION;
    }

    /**
     * This initializes the SendBirdCall instance.
     * If an existing SendBirdCall object is already running
     * with a different app ID, the current user is deauthenticated and
     * the instance is re-initialized from the method arguments.
     *
     * @param context The Android application context.
     * @param appId   Your SendBird application id.
     * @return True if succeeded, False otherwise.
     */
    public synchronized static boolean init(@NonNull Context context, @NonNull String appId) {
        // The app ID is logged before validation, so a null shows as "null".
        Logger.d("[SendBirdCall] init(appId: " + appId + ")");

        // Invalid arguments return false and leave any existing instance untouched.
        if (context == null || appId == null || appId.length() == 0) {
            Logger.e("[SendBirdCall] init() failed.");
            return false;
        }

        // The first successful call creates the instance.
        if (sInstance == null) {
            sAppId = appId;
            sInstance = new SendBirdCallMain(context, appId);
            return true;
        } else {
            // A different app ID deauthenticates without a push token and re-initialises the same
            // object. That gives it a new client ID, command sender and call manager. sAppId
            // changes first so authenticate and getApplicationId see the new ID.
            if (!sAppId.equals(appId)) {
                sAppId = appId;
                sInstance.deauthenticate(null);
                sInstance.init(context, appId);
                return true;
            }
        }

        // Reached only when the same app ID is passed again. The running instance is kept and
        // false is returned.
        return false;
    }

    /**
     * Initializes the SendBirdCall instance against the given API and websocket hosts, such as
     * http://127.0.0.1:8080 and ws://127.0.0.1:8081. Otherwise it works as
     * {@link #init(Context, String)}: a different app ID deauthenticates the current user first.
     *
     * @param context The Android application context.
     * @param appId   Your application id.
     * @param apiHost The base URL of the API.
     * @param wsHost  The base URL of the websocket.
     * @return True if succeeded, False otherwise.
     */
    public synchronized static boolean init(@NonNull Context context, @NonNull String appId,
                                            @NonNull String apiHost, @NonNull String wsHost) {
        Logger.d("[SendBirdCall] init(appId: " + appId + ", apiHost: " + apiHost + ", wsHost: " + wsHost + ")");

        if (context == null || appId == null || appId.length() == 0 || apiHost == null || wsHost == null) {
            Logger.e("[SendBirdCall] init() failed.");
            return false;
        }

        if (sInstance != null && sAppId.equals(appId)) {
            return false;
        }

        if (sInstance != null) {
            sInstance.deauthenticate(null);
        }
        sAppId = appId;
        sInstance = new SendBirdCallMain(context, appId, apiHost, wsHost);
        return true;
    }

    /**
     * Rebuilds the current instance from its stored context and app ID. Before the first init it
     * does nothing.
     */
    private synchronized static void init() {
        Logger.d("[SendBirdCall] init()");

        if (sInstance != null) {
            sInstance.init();
        }
    }

    /**
     * Authenticates a user to the server. If an existing user is already authenticated with a different user ID,
     * that user is deauthenticated first and the provided user is then connected to the SendBird server.
     * If the access token is used for auth, you can add it to the {@code AuthenticateParams} parameter.
     *
     * @param authenticateParams Parameters to authenticate with the user ID and access token.
     * @param handler            A {@code AuthenticateHandler} callback which returns the {@code User} instance.
     */
    public static void authenticate(@Nullable AuthenticateParams authenticateParams,
                                    @Nullable AuthenticateHandler handler) {
        // Logs an empty user ID when params are null. The null params error itself is reported by
        // SendBirdCallMain.
        Logger.d("[SendBirdCall] authenticate(userId: " + (authenticateParams != null ? authenticateParams.mUserId : "") + ")");
        // The stored app ID is passed so an empty one is reported through the handler.
        getInstance().authenticate(sAppId, authenticateParams, handler);
    }

    /**
     * Ends all calls and deauthenticates the current user.
     * If a user doesn't want to receive push notifications even if the user not authenticated,
     * it's best to unregister all push tokens because the user is not able to unregister tokens after calling the {@code deauthenticate()} method.
     *
     * @param pushToken The push token to unregister.
     * @param handler   A {@code CompletionHandler} callback for getting the result of the unregistered push token.
     */
    public static void deauthenticate(@Nullable String pushToken,
                                      @Nullable CompletionHandler handler) {
        Logger.d("[SendBirdCall] deauthenticate()");
        getInstance().deauthenticate(pushToken, handler);
    }

    /**
     * This returns the {@code User} instance or null if the user has not authenticated the server.
     *
     * @return The {@code User} instance.
     */
    @Nullable
    public static User getCurrentUser() {
        return getInstance().getCurrentUser();
    }

    /**
     * Registers push tokens to receive push notifications.
     * If a user doesn't want to receive push notifications even if the user not authenticated,
     * it's best to unregister all push tokens because the user is not able to unregister tokens after calling the {@code deauthenticate()} method.
     *
     * @param pushToken A token to be registered to receive the push notifications.
     * @param unique    If it is true, the previous push tokens of the user are removed in the backend.
     * @param handler   A {@code CompletionHandler} callback for getting the result of the registered push token.
     */
    public static void registerPushToken(@NonNull String pushToken,
                                         @Nullable boolean unique,
                                         @Nullable CompletionHandler handler) {
        Logger.d("[SendBirdCall] registerPushToken(pushToken: " + pushToken + ", unique: " + unique + ")");
        getInstance().registerPushToken(pushToken, unique, handler);
    }

    /**
     * Unregisters push tokens to receive push notifications.
     * If a user doesn't want to receive push notifications even if the user not authenticated,
     * it's best to unregister all push tokens because the user is not able to unregister tokens after calling the {@code deauthenticate()} method.
     *
     * @param pushToken A push token to unregister.
     * @param handler   A {@code CompletionHandler} callback for getting the result of the unregistered push token.
     */
    public static void unregisterPushToken(@NonNull String pushToken,
                                           @Nullable CompletionHandler handler) {
        Logger.d("[SendBirdCall] unregisterPushToken(pushToken: " + pushToken + ")");
        getInstance().unregisterPushToken(pushToken, handler);
    }

    /**
     * Unregisters all push tokens of the user.
     * If a user doesn't want to receive push notifications even if the user not authenticated,
     * it's best to unregister all push tokens because the user is not able to unregister tokens after calling the deauthenticate method.
     *
     * @param handler A {@code CompletionHandler} callback for getting the result of the unregistered all push tokens.
     */
    public static void unregisterAllPushTokens(@Nullable CompletionHandler handler) {
        Logger.d("[SendBirdCall] unregisterAllPushTokens()");
        getInstance().unregisterAllPushTokens(handler);
    }

    /**
     * Registers the listener to SendBirdCall. If the same key already exists in the map,
     * the value will be updated to the new one
     *
     * @param key      The key to identify the SendBirdCallListener.
     * @param listener The {@code SendBirdCallListener} instance to add.
     */
    public static void addListener(@NonNull String key, @NonNull SendBirdCallListener listener) {
        Logger.d("[SendBirdCall] addListener(" + key + ")");
        getInstance().addListener(key, listener);
    }

    /**
     * Unregisters the listener with the given key.
     *
     * @param key The key to identify the SendBirdCallListener.
     * @return The {@code SendBirdCallListener} instance to remove if the key is matched, null otherwise.
     */
    @Nullable
    public static SendBirdCallListener removeListener(String key) {
        Logger.d("[SendBirdCall] removeListener(" + key + ")");
        // A null or empty key returns null before getInstance(), so this does not throw even
        // before init.
        if (key == null || key.length() == 0) return null;
        return getInstance().removeListener(key);
    }

    /**
     * Clears all {@code SendBirdCallListener}s.
     */
    public static void removeAllListeners() {
        Logger.d("[SendBirdCall] removeAllListeners()");
        getInstance().removeAllListener();
    }

    /**
     * This starts a {@code DirectCall} by using the callee's user id. After the callee receives new {@code DirectCall} via
     * the {@link SendBirdCallListener#onRinging(DirectCall)} callback, the response affects the state of the call after the ringing timer is over.
     * If {@code accept()} is not called during the timer, the {@code DirectCall} is timed-out and ended.
     *
     * @param calleeId    A user ID of the user that you request a call session.
     * @param isVideoCall True if a user wants video call, False for voice call.
     * @param callOptions The {@code CallOptions} object which is used to configure various options to be sent to the server.
     *                    If this parameter is null, the default value is used.
     * @param handler     A {@code DialHandler} callback for getting the result of the session request.
     * @return Returns a new {@link DirectCall} instance.
     */
    @Nullable
    public static DirectCall dial(@NonNull String calleeId,
                                  @Nullable boolean isVideoCall,
                                  @Nullable CallOptions callOptions,
                                  @Nullable DialHandler handler) {
        // A null CallOptions is replaced with a default in SendBirdCallMain before the call
        // manager sees it.
        return getInstance().dial(calleeId, isVideoCall, callOptions, handler);
    }

    /**
     * This starts a {@code DirectCall} by using the dial parameters. After the callee receives new {@code DirectCall} via
     * the {@link SendBirdCallListener#onRinging(DirectCall)} callback, the response affects the state of the call after the ringing timer is over.
     * If {@code accept()} is not called during the timer, the {@code DirectCall} is timed-out and ended.
     *
     * @param dialParams A {@code DialParams} object which is used to configure various attributes of dial.
     * @param handler    A {@code DialHandler} callback for getting the result of the session request.
     * @return Returns a new {@link DirectCall} instance.
     */
    @Nullable
    public static DirectCall dial(@NonNull DialParams dialParams,
                                  @Nullable DialHandler handler) {
        Logger.d("[SendBirdCall] dial()");
        return getInstance().dial(dialParams, handler);
    }

    /**
     * This receives Firebase data messages then dispatches them.
     * Also filters non-SendBird messages and drops them.
     *
     * @param data The {@code RemoteMessage.getData()} result.
     * @return True if SendBird call message, False if non-SendBird call message.
     */
    public static boolean handleFirebaseMessageData(Map<String, String> data) {
        Logger.d("[SendBirdCall] handleFirebaseMessageData()");
        // Returns true for any payload carrying the SendBird key, even one that fails to parse.
        return getInstance().handleFirebaseMessageData(data);
    }

    /**
     * Returns the {@code DirectCall} instance with the given call ID.
     *
     * @param callId The ID of the call.
     * @return The {@link DirectCall} instance if the call is valid, null if it cannot find the call in the {@link CallManager}
     */
    @Nullable
    public static DirectCall getCall(@Nullable String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");
        return getInstance().getCall(callId);
    }

    /**
     * Provides the list of {@link DirectCallLog} conforming to the params set in {@link DirectCallLogListQuery.Params}. This includes
     * any call logs stored for the current user using either a Voice or Video {@link DirectCall} type.
     *
     * @see DirectCallLogListQuery
     * @param params Parameters for {@link DirectCallLogListQuery}. The default params will be set if null.
     * @return The {@link DirectCallLogListQuery} instance.
     */
    @NonNull
    public static DirectCallLogListQuery createDirectCallLogListQuery(@Nullable DirectCallLogListQuery.Params params) {
        Logger.d("[SendBirdCall] createDirectCallLogListQuery()");
        return getInstance().createDirectCallLogListQuery(params);
    }

    /**
     * Updates custom items. Writes call information as key-value strings and saves in the Sendbird server.
     *
     * @param callId      The call ID of the call for which you want to update custom items.
     * @param customItems The key-value pair of items whose value you want to update.
     * @param handler     The {@code CustomItemHandler} callback which returns an updated map of custom items.
     */
    public static void updateCustomItems(@Nullable String callId,
                                         @Nullable Map<String, String> customItems,
                                         @Nullable CustomItemsHandler handler) {
        getInstance().updateCustomItems(callId, customItems, handler);
    }

    /**
     * Deletes custom items. Deletes information of Custom Items that are key-value strings saved in the Sendbird server.
     *
     * @param callId         The call ID of the call for which you want to delete custom items.
     * @param customItemKeys The keys of custom items to be deleted.
     * @param handler        The {@code CustomItemHandler} callback which returns an updated map of custom items.
     */
    public static void deleteCustomItems(@Nullable String callId,
                                         @Nullable Set<String> customItemKeys,
                                         @Nullable CustomItemsHandler handler) {
        getInstance().deleteCustomItems(callId, customItemKeys, handler);
    }

    /**
     * Deletes custom items. Deletes information of Custom Items that are key-value strings saved in the Sendbird server.
     *
     * @param callId  The call ID of the call for which you want to delete custom items.
     * @param handler The {@code CustomItemHandler} callback which returns an updated map of custom items.
     */
    public static void deleteAllCustomItems(@Nullable String callId,
                                            @Nullable CustomItemsHandler handler) {
        getInstance().deleteAllCustomItems(callId, handler);
    }

    /**
     * Sets various internal options for this SDK.
     */
    public static class Options {
        public enum ThreadOption {
            /**
             * If you specified this option, all handlers will be called in the main thread.
             */
            UI_THREAD,

            /**
             * If you specified this option, all handlers will be called in the thread where an instance of the {@code android.os.Handler} class is created.
             * This option is used with the setThreadOption(Options.ThreadOption threadOption, Handler handler) method.
             */
            HANDLER
        }


        /**
         * Callbacks go to the main thread until setThreadOption changes this.
         */
        static ThreadOption mThreadOption = ThreadOption.UI_THREAD;
        /**
         * Kept after switching back to UI_THREAD. It is replaced only when HANDLER is set again.
         */
        static Handler mHandlerForThreadOption;

        /**
         * Sets the thread option to designate in which thread you want the handler to be called.
         * In the case that you specify {@code HANDLER} option, you should provide an instance of the
         * {@code android.os.Handler} class which represents the thread to be called.
         *
         * @param option  If UI_THREAD is set, the handler will be called in the main thread. If HANDLER is set,
         *                the handler will be called in the thread which was used to instantiate a given Handler instance.
         * @param handler If UI_THREAD is set, it is ignored.
         */
        public static void setThreadOption(@NonNull ThreadOption option, @Nullable Handler handler) {
            // A null option leaves both settings unchanged.
            if (option == null) {
                return;
            }

            mThreadOption = option;
            if (option == ThreadOption.HANDLER) {
                // May be null here. See runOnThreadOption for what happens then.
                mHandlerForThreadOption = handler;
            }
        }
    }

    /**
     * Needs no init. Before the first successful init it returns the field's initial value.
     */
    @NonNull
    public static String getApplicationId() {
        return sAppId;
    }

    /**
     * This returns the {@code SendBirdCallMain} instance.
     * If an existing SendBirdCall object is not initialized, it throws a runtime exception.
     *
     * @return {@code SendBirdCallMain} instance
     */
    @NonNull
    static synchronized SendBirdCallMain getInstance() {
        // Shares the class lock with init, so other threads see the instance init assigned.
        if (sInstance == null) {
            Logger.e("[SendBirdCall] SendBirdCall instance hasn't been initialized. Try init().");
            throw SendBirdException.getInitRuntimeException();
        }

        return sInstance;
    }

    /**
     * Only the stored ID changes. The running instance keeps its own app ID until it is
     * re-initialised.
     */
    static void setAppId(String appId) {
        sAppId = appId;
    }
}
