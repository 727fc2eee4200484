/*
 * Exposes the SDK's static entry points. init creates a single SendBirdCallMain held in a static
 * field, and every other public call fetches it through getInstance and delegates to it, so init
 * must succeed first or those calls throw a RuntimeException. Options chooses the thread that
 * callbacks run on, and runOnThreadOption is the helper the instance uses to post each result
 * there. The app ID is also kept here and passed into authenticate, so changing it through init
 * also tears down and rebuilds the instance's session.
 */
package com.sendbird.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sendbird.call.handler.AuthenticateHandler;
import com.sendbird.call.handler.CompletionHandler;
import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.SendBirdCallListener;

import java.util.Map;

public class SendBirdCall {
    private static final String VERSION = "0.6.10";

    public static final int LOGGER_NONE = 0;
    public static final int LOGGER_ERROR = 1;

    // to be used internally only
    enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }

    public static class Options {
        public enum ThreadOption {
            UI_THREAD, HANDLER
        }

        /**
         * Static and shared by every caller. Results are posted on the main looper until
         * setThreadOption changes this.
         */
        static ThreadOption mThreadOption = ThreadOption.UI_THREAD;
        static Handler mHandlerForThreadOption;

        /**
         * A null option is ignored and keeps the current setting. The handler is stored only when
         * HANDLER is chosen; switching to UI_THREAD keeps any earlier handler, which goes unused
         * while UI_THREAD is active.
         */
        public static void setThreadOption(ThreadOption threadOption, Handler handler) {
            if (threadOption != null) {
                mThreadOption = threadOption;
                if (threadOption == ThreadOption.HANDLER) {
                    mHandlerForThreadOption = handler;
                }
            }
        }
    }

    private static String sAppId = "";
    /**
     * Bound to the main looper when the class loads, so posting to it works from any thread.
     */
    private static final Handler sUIThreadHandler = new Handler(Looper.getMainLooper());
    private static SendBirdCallMain sInstance;

    /**
     * Null runnables are ignored. Under HANDLER with no handler stored, the runnable is not posted
     * anywhere and never runs.
     */
    static void runOnThreadOption(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        switch (Options.mThreadOption) {
            case HANDLER: {
                if (Options.mHandlerForThreadOption != null) {
                    Options.mHandlerForThreadOption.post(runnable);
                }
                break;
            }
            case UI_THREAD:
            default: {
                runOnUIThread(runnable);
                break;
            }
        }
    }

    static void runOnUIThread(Runnable runnable) {
        sUIThreadHandler.post(runnable);
    }

    /**
     * Synchronized like init, so callers see the instance that init assigned. Before a successful
     * init this throws instead of returning null, so every delegating method below fails
     * immediately with the INSTANCE_NOT_INITIALIZED text.
     */
    static synchronized SendBirdCallMain getInstance() {
        if (sInstance == null) {
            Logger.e("[SendBirdCall] SendBirdCall instance hasn't been initialized. Try init().");
            throw SendBirdException.getInitRuntimeException();
        }
        return sInstance;
    }

    @NonNull
    public static String getSdkVersion() {
        return VERSION;
    }

    @NonNull
    public static String getApplicationId() {
        return sAppId;
    }

    /**
     * The value goes straight into Logger.sLevel with no range check; LOGGER_NONE and LOGGER_ERROR
     * are the named values.
     */
    public static void setLoggerLevel(int level){
        Logger.sLevel = level;
    }

    /**
     * Returns true only when it creates the instance or switches to a new app ID. A null context
     * or a null or empty ID returns false and changes nothing. Example: init(ctx, "A") creates the
     * instance; calling init(ctx, "A") again returns false and leaves the session alone; init(ctx,
     * "B") then deauthenticates, rebuilds the instance for B and returns true.
     */
    public static synchronized boolean init(Context context, @NonNull String appId) {
        Logger.d("[SendBirdCall] init(appId: " + appId + ")");

        if (context == null || appId == null || appId.length() == 0) {
            Logger.e("[SendBirdCall] init() failed.");
            return false;
        }

        if (sInstance == null) {
            sAppId = appId;
            sInstance = new SendBirdCallMain(context, appId);
            return true;
        }

        // To authenticate again when there is a change in APP ID.
        if (!sAppId.equals(appId)) {
            sAppId = appId;

            // The old user's calls are ended and its sender destroyed before init replaces every
            // component with ones built for the new app ID.
            sInstance.deauthenticate();
            sInstance.init(context, appId);

            return true;
        }

        return false;
    }
    /* init w/o APP ID */
    private static synchronized void init() {
        Logger.d("[SendBirdCall] init()");

        if (sInstance != null) {
            sInstance.init();
        }
    }

    public static void authenticate(@Nullable AuthenticateParams params, @Nullable AuthenticateHandler handler) {
        Logger.d("[SendBirdCall] authenticate(userId: " + (params != null ? params.mUserId : "") + ")");

        // The app ID stored here, not anything in params, is what gets checked and sent; an empty
        // one produces an INVALID_PARAMETER_VALUE result.
        getInstance().authenticate(sAppId, params, handler);
    }

    public static void deauthenticate(@Nullable String pushToken, @Nullable CompletionHandler handler) {
        Logger.d("[SendBirdCall] deauthenticate()");

        getInstance().deauthenticate(pushToken, handler);
    }

    @Nullable
    public static User getCurrentUser() {
        return getInstance().getCurrentUser();
    }

    public static void registerPushToken(@NonNull String pushToken, boolean unique, @Nullable CompletionHandler handler) {
        Logger.d("[SendBirdCall] registerPushToken(pushToken: " + pushToken + ", unique: " + unique + ")");

        getInstance().registerPushToken(pushToken, unique, handler);
    }

    public static void unregisterPushToken(@NonNull String pushToken, @Nullable CompletionHandler handler) {
        Logger.d("[SendBirdCall] unregisterPushToken(pushToken: " + pushToken + ")");

        getInstance().unregisterPushToken(pushToken, handler);
    }

    public static void unregisterAllPushTokens(@Nullable CompletionHandler handler) {
        Logger.d("[SendBirdCall] unregisterAllPushTokens()");

        getInstance().unregisterAllPushTokens(handler);
    }

    public static void addListener(@NonNull String key, @NonNull SendBirdCallListener listener) {
        Logger.d("[SendBirdCall] addListener(" + key + ")");

        getInstance().addListener(key, listener);
    }

    public static SendBirdCallListener removeListener(@NonNull String key) {
        Logger.d("[SendBirdCall] removeListener(" + key + ")");

        // An empty key returns null here without reaching getInstance, so this path works even
        // before init.
        if (key == null || key.length() == 0) {
            return null;
        }
        return getInstance().removeListener(key);
    }

    public static void removeAllListeners() {
        Logger.d("[SendBirdCall] removeAllListeners()");

        getInstance().removeAllListener();
    }

    public static DirectCall dial(@NonNull String calleeId,
                                  boolean isVideoCall,
                                  @Nullable CallOptions callOptions,
                                  @Nullable DialHandler handler
                                  ) {
        Logger.d("[SendBirdCall] dial()");

        return getInstance().dial(calleeId, isVideoCall, callOptions, handler);
    }

    public static boolean handleFirebaseMessageData(Map<String, String> data) {
        Logger.d("[SendBirdCall] handleFirebaseMessageData()");

        return getInstance().handleFirebaseMessageData(data);
    }

    public static DirectCall getCall(@Nullable String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");

        return getInstance().getCall(callId);
    }

    public static DirectCallLogListQuery createDirectCallLogListQuery(@Nullable DirectCallLogListQuery.Params params) {
        Logger.d("[SendBirdCall] createDirectCallLogListQuery()");

        return getInstance().createDirectCallLogListQuery(params);
    }

    /**
     * Overwrites only the stored app ID, not the instance, so the ID that authenticate sends can
     * differ from the one the instance was built with.
     */
    static void setAppId(String appId) {
        sAppId = appId;
    }
}
