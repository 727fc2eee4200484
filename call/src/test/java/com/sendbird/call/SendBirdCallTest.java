/*
 * Drives sign-in, push tokens, sign-out, dialing, FCM push handling, callback threads and logging
 * through the static SendBirdCall methods, against the server that ServerTest runs. Each async
 * call passes a handler that fills a Result, and the test waits on that Result before asserting
 * its value or its error. Tests that need a user sign in with the ServerTest helper; the others
 * check what happens when nobody is signed in.
 */
package com.sendbird.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.sendbird.call.handler.SendBirdCallListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sign-in, push tokens, sign-out and FCM pushes through the public entry points.
 */
public class SendBirdCallTest extends ServerTest {

    /**
     * init with the app id already in use returns false; switching to another app id returns true
     * and drops the signed-in user, and an empty app id returns false.
     */
    @Test
    public void initKeepsTheSameAppIdAndSwitchesToAnother() {
        assertFalse(SendBirdCall.init(mContext, mAppId, apiHost(), wsHost()));
        signIn("alice");

        assertTrue(SendBirdCall.init(mContext, "other-app", apiHost(), wsHost()));
        assertEquals("other-app", SendBirdCall.getApplicationId());
        assertNull(SendBirdCall.getCurrentUser());
        assertFalse(SendBirdCall.init(mContext, "", apiHost(), wsHost()));
    }

    @Test
    public void authenticateSignsInAndConnectsTheSocket() {
        User user = signIn("alice");

        assertEquals("alice", user.getUserId());
        assertEquals("alice", SendBirdCall.getCurrentUser().getUserId());
        // isSocketConnected is a ServerTest helper that inspects the instance's socket.
        assertTrue(isSocketConnected(SendBirdCall.getInstance()));

        // Authenticating again as the user already signed in still succeeds, with no error.
        Result<User> again = new Result<>();
        SendBirdCall.authenticate(new AuthenticateParams("alice"), again::set);
        assertEquals("alice", again.await().value.get().getUserId());
        assertNull(again.error.get());
    }

    @Test
    public void aCallLogQueryNeedsASignedInUser() {
        Result<List<DirectCallLog>> result = new Result<>();
        // Null params are accepted when the query is created, and the missing sign-in is reported
        // to the next handler.
        SendBirdCall.createDirectCallLogListQuery(null).next(result::set);
        assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, result.await().error.get().getCode());
    }

    @Test
    public void authenticateRejectsMissingParams() {
        Result<User> noParams = new Result<>();
        SendBirdCall.authenticate(null, noParams::set);
        assertEquals(SendBirdError.INVALID_PARAMETER_VALUE, noParams.await().error.get().getCode());

        Result<User> noUserId = new Result<>();
        SendBirdCall.authenticate(new AuthenticateParams(null), noUserId::set);
        // A missing user id is rejected with this exact message, and no user is signed in
        // afterwards.
        assertEquals("User ID is an invalid or empty value.", noUserId.await().error.get().getMessage());
        assertNull(SendBirdCall.getCurrentUser());
    }

    @Test
    public void anHttpErrorReachesTheHandler() {
        // Points the SDK at an app id that the server does not know, so the sign-in request fails
        // over HTTP.
        SendBirdCall.init(mContext, "not-this-server", apiHost(), wsHost());

        Result<User> result = new Result<>();
        SendBirdCall.authenticate(new AuthenticateParams("alice"), result::set);

        SendBirdException e = result.await().error.get();
        assertEquals(SendBirdError.ERR_REQUEST_FAILED, e.getCode());
        // The error message is expected to contain "[", and the message text is used as the
        // assertion message.
        assertTrue(e.getMessage(), e.getMessage().contains("["));
        assertNull(SendBirdCall.getCurrentUser());
    }

    @Test
    public void callsBeforeInitThrow() throws Exception {
        // Clears the private static sInstance by reflection so that the next call runs as if init
        // had never been called.
        Field instance = SendBirdCall.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            SendBirdCall.authenticate(new AuthenticateParams("alice"), null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("SendBirdCall instance not initialized.", e.getMessage());
        }
    }

    @Test
    public void pushTokensAreRegisteredAndUnregistered() {
        // Push-token handlers report only an error, so each one fills its Result with a null
        // value.
        Result<Void> beforeSignIn = new Result<>();
        SendBirdCall.registerPushToken("token-1", false, e -> beforeSignIn.set(null, e));
        assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, beforeSignIn.await().error.get().getCode());

        signIn("alice");
        Result<Void> registered = new Result<>();
        // Once signed in, a token registers, unregisters alone, and then all tokens unregister,
        // each without error.
        SendBirdCall.registerPushToken("token-1", true, e -> registered.set(null, e));
        assertNull(registered.await().error.get());

        Result<Void> unregistered = new Result<>();
        SendBirdCall.unregisterPushToken("token-1", e -> unregistered.set(null, e));
        assertNull(unregistered.await().error.get());

        Result<Void> unregisteredAll = new Result<>();
        SendBirdCall.unregisterAllPushTokens(e -> unregisteredAll.set(null, e));
        assertNull(unregisteredAll.await().error.get());
    }

    @Test
    public void deauthenticateSignsOutWithAndWithoutAPushToken() {
        signIn("alice");
        Result<Void> registered = new Result<>();
        SendBirdCall.registerPushToken("token-1", false, e -> registered.set(null, e));
        registered.await();

        Result<Void> withToken = new Result<>();
        // Signing out with a registered token succeeds and clears the current user.
        SendBirdCall.deauthenticate("token-1", e -> withToken.set(null, e));
        assertNull(withToken.await().error.get());
        assertNull(SendBirdCall.getCurrentUser());

        Result<Void> notSignedIn = new Result<>();
        // A second sign-out, with nobody signed in, fails with USER_NOT_AUTHENTICATED.
        SendBirdCall.deauthenticate(null, e -> notSignedIn.set(null, e));
        assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, notSignedIn.await().error.get().getCode());

        signIn("alice");
        Result<Void> withoutToken = new Result<>();
        SendBirdCall.deauthenticate(null, e -> withoutToken.set(null, e));
        assertNull(withoutToken.await().error.get());
        assertNull(SendBirdCall.getCurrentUser());
    }

    @Test
    public void firebaseMessagesGoToTheirReceivers() {
        signIn("bob");
        List<DirectCall> rung = new CopyOnWriteArrayList<>();
        SendBirdCallListener listener = rung::add;
        SendBirdCall.addListener("test", listener);

        // Data without a "sendbird_call" entry is not handled, and the method returns false.
        assertFalse(SendBirdCall.handleFirebaseMessageData(Collections.singletonMap("other", "{}")));
        // A push for the user rings; a client push for another client id is handled but creates no
        // call, while a sibling push with the same client id does create one.
        assertTrue(SendBirdCall.handleFirebaseMessageData(dialPush("call-1", "user", "")));
        assertTrue(SendBirdCall.handleFirebaseMessageData(dialPush("call-2", "client", "another-client")));
        assertTrue(SendBirdCall.handleFirebaseMessageData(dialPush("call-3", "sibling", "another-client")));

        // At least two calls ring: call-1 and call-3.
        await(() -> rung.size() >= 2);
        assertNotNull(SendBirdCall.getCall("call-1"));
        assertNull(SendBirdCall.getCall("call-2"));
        assertEquals("call-3", SendBirdCall.getCall("call-3").getCallId());
        assertEquals("alice", rung.get(0).getCaller().getUserId());
        // removeListener returns the listener that was stored under that key.
        assertEquals(listener, SendBirdCall.removeListener("test"));
    }

    /**
     * Builds FCM data holding one "sendbird_call" entry, which wraps a dial command from alice to
     * bob with receiver_type and client_id; the values are concatenated into the JSON unescaped,
     * so they must not contain quotes.
     */
    private static Map<String, String> dialPush(String callId, String receiverType, String clientId) {
        String command = "{\"cmd\":\"CALL\",\"type\":\"dial\",\"message_id\":\"m-" + callId + "\","
                + "\"payload\":{\"call_id\":\"" + callId + "\",\"is_video_call\":false,"
                + "\"caller\":{\"user_id\":\"alice\"},\"callee\":{\"user_id\":\"bob\"},"
                + "\"constraints\":{\"audio\":true,\"video\":false}}}";
        Map<String, String> data = new HashMap<>();
        data.put("sendbird_call", "{\"command\":" + command + ",\"receiver_type\":\"" + receiverType
                + "\",\"client_id\":\"" + clientId + "\"}");
        return data;
    }

    @Test
    public void dialRejectsBadArguments() {
        Result<DirectCall> beforeSignIn = new Result<>();
        // Each rejected dial returns null and reports the reason through the handler.
        assertNull(SendBirdCall.dial(new DialParams("bob"), beforeSignIn::set));
        assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, beforeSignIn.await().error.get().getCode());

        signIn("alice");
        Result<DirectCall> noParams = new Result<>();
        assertNull(SendBirdCall.dial(null, noParams::set));
        assertEquals("DialParams is an invalid or empty value.", noParams.await().error.get().getMessage());

        Result<DirectCall> noCallee = new Result<>();
        // The four-argument form with a null callee id fails with its own message.
        assertNull(SendBirdCall.dial(null, false, null, noCallee::set));
        assertEquals("Callee ID is an invalid or empty value.", noCallee.await().error.get().getMessage());

        Result<DirectCall> myself = new Result<>();
        // Dialing your own user id fails with MY_USER_ID_NOT_ALLOWED.
        assertNull(SendBirdCall.dial("alice", false, null, myself::set));
        assertEquals(SendBirdError.MY_USER_ID_NOT_ALLOWED, myself.await().error.get().getCode());
    }

    @Test
    public void aCancelForACallNeverSeenIsAMissedCall() {
        signIn("bob");
        List<DirectCall> rung = new CopyOnWriteArrayList<>();
        SendBirdCall.addListener("test", rung::add);

        // The cancel payload carries the ended call's log, which is what the missed call is built
        // from.
        String log = "{\"call_id\":\"call-9\",\"is_video_call\":false,\"caller\":{\"user_id\":\"alice\"},"
                + "\"callee\":{\"user_id\":\"bob\"},\"ended_by\":{\"user_id\":\"alice\"},"
                + "\"duration\":0,\"end_result\":\"canceled\"}";
        String command = "{\"cmd\":\"CALL\",\"type\":\"cancel\",\"message_id\":\"m-9\","
                + "\"payload\":{\"call_id\":\"call-9\",\"ended_call\":" + log + "}}";
        Map<String, String> data = Collections.singletonMap("sendbird_call",
                "{\"command\":" + command + ",\"receiver_type\":\"user\"}");
        SendBirdCall.handleFirebaseMessageData(data);
        // The same push again, as if it came by socket too, is handled once.
        SendBirdCall.handleFirebaseMessageData(data);

        await(() -> rung.size() == 1);
        // Runs any work still queued on the main looper, so a late second delivery would show up
        // in the size check that follows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rung.size());
        DirectCall missed = rung.get(0);
        // The missed call arrives already ended, as CANCELED and ended by alice, as the log says.
        assertTrue(missed.isEnded());
        assertEquals(DirectCallEndResult.CANCELED, missed.getEndResult());
        assertEquals("alice", missed.getEndedBy().getUserId());
    }

    @Test
    public void callbacksRunOnTheChosenThread() throws InterruptedException {
        HandlerThread thread = new HandlerThread("callbacks");
        thread.start();
        // With the HANDLER option, callbacks run on that handler's looper thread.
        SendBirdCall.Options.setThreadOption(SendBirdCall.Options.ThreadOption.HANDLER,
                new Handler(thread.getLooper()));
        try {
            Result<Thread> result = new Result<>();
            // A null-params sign-in fails, but its callback still runs on the chosen thread.
            SendBirdCall.authenticate(null, (user, e) -> result.set(Thread.currentThread(), e));
            assertEquals(thread, result.await().value.get());
        } finally {
            // Restores the UI_THREAD option in finally so that later tests get their callbacks on
            // the default thread.
            SendBirdCall.Options.setThreadOption(SendBirdCall.Options.ThreadOption.UI_THREAD, null);
            thread.quit();
        }
    }

    @Test
    public void theLoggerLevelDecidesWhatIsLogged() {
        SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_NONE);
        // The empty app id makes init log one error; at LOGGER_NONE nothing is logged under the
        // "SendBirdCall" tag.
        SendBirdCall.init(mContext, "", apiHost(), wsHost());
        assertTrue(ShadowLog.getLogsForTag("SendBirdCall").isEmpty());

        SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_ERROR);
        SendBirdCall.init(mContext, "", apiHost(), wsHost());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SendBirdCall");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);

        // A level above LOGGER_ERROR also logs debug entries; ShadowLog keeps the earlier error at
        // index 0, so index 1 is the first entry from this init.
        SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_ERROR + 1);
        SendBirdCall.init(mContext, "", apiHost(), wsHost());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("SendBirdCall").get(1).type);
        SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_ERROR);
    }
}
