/*
 * Gives each test its own SignallingServer and a SendBirdCall initialised against it, plus helpers
 * that sign users in and wait until the SDK is ready. The SDK reports back through handlers posted
 * on the main looper, so await drives that looper by hand, and Result stores a handler's arguments
 * so a test can wait for them and then assert on them. signIn and signInOther each wait twice:
 * first for the authenticate handler, then for the client's web socket to reach CONNECTED, which
 * isSocketConnected reads through reflection on private fields.
 */
package com.sendbird.call;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sendbird.call.server.SignallingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the signalling-service stand-in on free ports for each test and points SendBirdCall at it
 * under an app id of its own, so every test begins with a fresh instance.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected SignallingServer mServer;
    protected Context mContext;
    protected String mAppId;

    @Before
    public void startServer() {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = "app-" + UUID.randomUUID();
        mServer = new SignallingServer(mAppId);
        // The server is started with ports 0 and 0, so apiHost and wsHost can only read the real
        // ports from it afterwards; that is why init has to come after start.
        mServer.start(0, 0);
        SendBirdCall.init(mContext, mAppId, apiHost(), wsHost());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    String apiHost() {
        return "http://127.0.0.1:" + mServer.getApiPort();
    }

    String wsHost() {
        return "ws://127.0.0.1:" + mServer.getWsPort();
    }

    /**
     * Runs the main looper, where the SDK posts its callbacks, until the condition holds.
     */
    static void await(BooleanSupplier condition) {
        // The condition is tested before each round, so one that already holds returns at once
        // without running the looper. Otherwise each round drains the tasks queued on the main
        // looper, fails the test once 15 s have passed, and sleeps 10 ms so that network threads
        // can make progress.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so callers of await need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Holds what a handler was called with.
     */
    static class Result<T> {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<SendBirdException> error = new AtomicReference<>();
        /**
         * The handler thread writes done last, after value and error, and the polling thread reads
         * it through a volatile field. Once await sees done as true, both references are already
         * visible to it.
         */
        volatile boolean done;

        void set(T v, SendBirdException e) {
            value.set(v);
            error.set(e);
            done = true;
        }

        /**
         * Returns this, so a caller can wait and read the result in one expression.
         */
        Result<T> await() {
            ServerTest.await(() -> done);
            return this;
        }
    }

    static User signIn(String userId) {
        Result<User> result = new Result<>();
        SendBirdCall.authenticate(new AuthenticateParams(userId), result::set);
        result.await();
        assertNull(result.error.get());
        // A successful authenticate handler does not yet mean the web socket is up, so this waits
        // for CONNECTED before returning. Tests therefore start with the socket open.
        await(() -> isSocketConnected(SendBirdCall.getInstance()));
        return result.value.get();
    }

    /**
     * A second signed-in client beside the one behind SendBirdCall, as another user's phone.
     */
    SendBirdCallMain signInOther(String userId) {
        // A separate SendBirdCallMain with the same app id and hosts, independent of the shared
        // SendBirdCall instance. Its authenticate call takes the app id explicitly.
        SendBirdCallMain other = new SendBirdCallMain(mContext, mAppId, apiHost(), wsHost());
        Result<User> result = new Result<>();
        other.authenticate(mAppId, new AuthenticateParams(userId), result::set);
        result.await();
        assertNull(result.error.get());
        await(() -> isSocketConnected(other));
        return other;
    }

    static boolean isSocketConnected(SendBirdCallMain main) {
        try {
            // Reads the private field mCommandSender and casts its mWebSocketClient to
            // WebSocketClient. If either field is renamed, getDeclaredField throws
            // NoSuchFieldException, which surfaces as the AssertionError below, and only when a
            // test runs.
            Field sender = SendBirdCallMain.class.getDeclaredField("mCommandSender");
            sender.setAccessible(true);
            Field socket = CommandRouter.class.getDeclaredField("mWebSocketClient");
            socket.setAccessible(true);
            WebSocketClient client = (WebSocketClient) socket.get(sender.get(main));
            return client.getConnectionState() == WebSocketClient.ConnectionState.CONNECTED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
