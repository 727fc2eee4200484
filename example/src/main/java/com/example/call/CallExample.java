/*
 * Runs one party of a one-to-one voice call and prints each step with its role. main runs the test
 * method through JUnit and turns the outcome into the exit code. The test thread initialises the
 * SDK, signs in, then either dials bob and drives the call (mute, update custom items, end) or
 * registers a listener that accepts the incoming call. Both ends then wait for onEnded and sign
 * out. Latches carry the listener's events back to the test thread, and each wait fails after 60
 * s.
 */
package com.example.call;

import android.os.Handler;
import android.os.HandlerThread;

import com.sendbird.call.AcceptParams;
import com.sendbird.call.AuthenticateParams;
import com.sendbird.call.CallOptions;
import com.sendbird.call.DialParams;
import com.sendbird.call.DirectCall;
import com.sendbird.call.SendBirdCall;
import com.sendbird.call.handler.DirectCallListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One end of a voice call: the caller (alice) or the callee (bob), chosen by -Drole=caller|callee.
 * Robolectric is its Android host, so main runs this class as a JUnit test.
 * Also reads -DappId, -DapiHost (http://127.0.0.1:PORT) and -DwsHost (ws://127.0.0.1:PORT).
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    /**
     * A missing property means callee, and so does any value other than exactly "caller": for
     * example, -Drole=Caller gives a callee, because equals is case-sensitive.
     */
    private static final String ROLE = System.getProperty("role", "callee");
    private static final boolean CALLER = ROLE.equals("caller");

    /**
     * Instance latches shared by every listener() this object creates. The first onConnected and
     * the first onEnded release them.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    private final CountDownLatch ended = new CountDownLatch(1);

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(CallExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[" + ROLE + "] failed: " + failure.getTrace());
        }
        // 0 only when the test passed, so whatever launched this end can read the outcome from the
        // exit status.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The SDK's callbacks run on this thread while the test thread waits on latches.
        HandlerThread callbacks = new HandlerThread("callbacks");
        callbacks.start();
        SendBirdCall.Options.setThreadOption(SendBirdCall.Options.ThreadOption.HANDLER,
                new Handler(callbacks.getLooper()));
        SendBirdCall.init(RuntimeEnvironment.getApplication(), System.getProperty("appId"),
                System.getProperty("apiHost"), System.getProperty("wsHost"));

        CountDownLatch signedIn = new CountDownLatch(1);
        // On failure the latch is never counted down, so the wait below fails after 60 s rather
        // than at once. user is dereferenced only when e is null.
        SendBirdCall.authenticate(new AuthenticateParams(CALLER ? "alice" : "bob"), (user, e) -> {
            say(e != null ? "sign-in failed: " + e.getMessage() : "signed in as " + user.getUserId());
            if (e == null) signedIn.countDown();
        });
        await(signedIn, "sign-in");

        // The same voice-only options serve the caller's dial and the callee's accept.
        CallOptions voice = new CallOptions().setVideoEnabled(false);
        if (CALLER) {
            DialParams params = new DialParams("bob").setVideoCall(false).setCallOptions(voice)
                    .setCustomItems(Map.of("topic", "weekly sync"));
            // dial hands back the call object before its handler reports. If the dial fails,
            // onConnected never comes and the wait for connected fails after 60 s.
            DirectCall call = SendBirdCall.dial(params, (c, e) ->
                    say(e != null ? "dial failed: " + e.getMessage() : "dialed bob, call " + c.getCallId()));
            call.setListener(listener());
            await(connected, "connected");

            say("muting the microphone");
            call.muteMicrophone();
            // The 1 s pauses leave time for the other end to print its remote-audio and
            // custom-items events before the next step.
            Thread.sleep(1000);
            CountDownLatch updated = new CountDownLatch(1);
            // The latch is counted down on error as well, so a failed update is printed and the
            // call still ends instead of waiting out the 60 s.
            call.updateCustomItems(Map.of("note", "muted for a moment"), (items, keys, e) -> {
                say(e != null ? "update failed: " + e.getMessage() : "updated " + keys + ": " + items);
                updated.countDown();
            });
            await(updated, "custom items update");
            Thread.sleep(1000);
            say("ending the call");
            // Ending releases the ended latch through onEnded on this end, and the callee waits
            // for the same event on its side.
            call.end();
        } else {
            // Registered under the key "example". Any incoming call is accepted without checking
            // the caller, and the listener is set before accept so that connected and ended reach
            // this object's latches.
            SendBirdCall.addListener("example", call -> {
                say("ringing: " + call.getCaller().getUserId() + " calls, items " + call.getCustomItems());
                call.setListener(listener());
                call.accept(new AcceptParams().setCallOptions(voice));
            });
            say("waiting for a call");
        }
        // Both roles wait here. The callee's 60 s starts at "waiting for a call", so the caller
        // must dial, talk and end within that time.
        await(ended, "end of the call");

        CountDownLatch signedOut = new CountDownLatch(1);
        // Counted down on error as well: a failed sign-out is printed but does not fail the run.
        SendBirdCall.deauthenticate(null, e -> {
            say(e != null ? "sign-out failed: " + e.getMessage() : "signed out");
            signedOut.countDown();
        });
        await(signedOut, "sign-out");
        // Reached only when every wait succeeded. quitSafely lets messages that are already due
        // run before the thread stops.
        callbacks.quitSafely();
    }

    /** Prints every call event this end gets. */
    private DirectCallListener listener() {
        return new DirectCallListener() {
            @Override
            public void onEstablished(DirectCall call) {
                say("established");
            }

            @Override
            public void onConnected(DirectCall call) {
                say("connected");
                connected.countDown();
            }

            @Override
            public void onRemoteAudioSettingsChanged(DirectCall call) {
                say("remote audio " + (call.isRemoteAudioEnabled() ? "on" : "muted"));
            }

            @Override
            public void onCustomItemsUpdated(DirectCall call, List<String> updatedKeys) {
                say("custom items updated " + updatedKeys + ": " + call.getCustomItems());
            }

            @Override
            public void onEnded(DirectCall call) {
                say("ended: " + call.getEndResult() + " after " + call.getDuration() + " ms");
                ended.countDown();
            }
        };
    }

    private static void await(CountDownLatch latch, String what) throws InterruptedException {
        // The AssertionError fails the JUnit test; main prints its trace and exits with 1.
        if (!latch.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("no " + what + " within 60 s");
        }
    }

    private static void say(String line) {
        // The role prefix tells the two processes apart when their output is interleaved.
        System.out.println("[" + ROLE + "] " + line);
    }
}
