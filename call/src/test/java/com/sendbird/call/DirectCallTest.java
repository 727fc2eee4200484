/*
 * Runs direct calls end to end between "alice", driven through the static SendBirdCall API, and
 * "bob", a second client from signInOther, both connected to the server that ServerTest runs.
 * Before each test both users sign in, and bob's listener stores every incoming call in mBobCall
 * and attaches mBobEvents to it. dial and connect build on that setup so a test can start from a
 * ringing or a connected call. Events turns listener callbacks into strings, and each test waits
 * on those strings by name before asserting the call state on either side.
 */
package com.sendbird.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.sendbird.call.handler.DirectCallListener;

import org.junit.After;
import org.junit.Before;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Calls between alice (behind SendBirdCall) and bob (a second client) through the server stand-in.
 */
public class DirectCallTest extends ServerTest {
    /**
     * Bob's client, separate from the SendBirdCall instance that alice uses; signBothIn creates it
     * and signOutBob signs it out after each test.
     */
    private SendBirdCallMain mBob;
    /**
     * Written by bob's incoming-call listener and read by the test thread, so it is held in an
     * AtomicReference; it stays null until a call reaches bob.
     */
    private final AtomicReference<DirectCall> mBobCall = new AtomicReference<>();
    /**
     * Alice's listener is attached in dial or in the test itself; bob's listener is attached to
     * each call bob receives.
     */
    private final Events mAliceEvents = new Events();
    private final Events mBobEvents = new Events();

    /**
     * Records each event a call's listener gets, by name.
     */
    static class Events extends DirectCallListener {
        /**
         * The listener thread appends while the test thread checks contains, so the list is
         * copy-on-write; it is never cleared, so every event stays recorded for the whole test.
         */
        final List<String> names = new CopyOnWriteArrayList<>();
        /**
         * Holds the latest current device from onAudioDeviceChanged; volatile so the waiting test
         * thread sees the update.
         */
        volatile AudioDevice audioDevice;

        @Override public void onEstablished(DirectCall call) { names.add("established"); }
        @Override public void onConnected(DirectCall call) { names.add("connected"); }
        @Override public void onReconnecting(DirectCall call) { names.add("reconnecting"); }
        @Override public void onReconnected(DirectCall call) { names.add("reconnected"); }
        @Override public void onEnded(DirectCall call) { names.add("ended"); }
        @Override public void onRemoteAudioSettingsChanged(DirectCall call) {
            // The recorded name includes the state at callback time, so a test can wait for
            // "remote audio false" after a mute and for "remote audio true" after an unmute.
            names.add("remote audio " + call.isRemoteAudioEnabled());
        }
        @Override public void onRemoteVideoSettingsChanged(DirectCall call) {
            names.add("remote video " + call.isRemoteVideoEnabled());
        }
        @Override public void onCustomItemsUpdated(DirectCall call, List<String> updatedKeys) {
            // The key list is recorded through its toString, so an update of the key "mood" is
            // recorded as "updated [mood]".
            names.add("updated " + updatedKeys);
        }
        @Override public void onCustomItemsDeleted(DirectCall call, List<String> deletedKeys) {
            names.add("deleted " + deletedKeys);
        }
        @Override public void onAudioDeviceChanged(DirectCall call, AudioDevice current, Set<AudioDevice> available) {
            audioDevice = current;
        }

        /**
         * Returns once the event has been recorded at least once, including events recorded before
         * the call.
         */
        void await(String name) {
            ServerTest.await(() -> names.contains(name));
        }
    }

    /**
     * Alice signs in through the ServerTest helper and bob through a second client; bob's listener
     * is registered under the key "test".
     */
    @Before
    public void signInBoth() {
        signIn("alice");
        mBob = signInOther("bob");
        mBob.addListener("test", call -> {
            call.setListener(mBobEvents);
            mBobCall.set(call);
        });
    }

    @After
    public void signOutBob() {
        // Signs bob out without a push token and without a completion handler.
        mBob.deauthenticate(null);
    }

    /**
     * Returns the call once the dial handler has fired and bob's listener has seen the call, so
     * the call is ringing on both sides; the custom item topic=lunch goes out with the dial, and
     * alice's listener is attached before either wait.
     */
    private DirectCall dial(boolean isVideoCall) {
        Result<DirectCall> dialed = new Result<>();
        DirectCall call = SendBirdCall.dial(new DialParams("bob").setVideoCall(isVideoCall)
                .setCustomItems(Collections.singletonMap("topic", "lunch")), dialed::set);
        call.setListener(mAliceEvents);
        dialed.await();
        await(() -> mBobCall.get() != null);
        return call;
    }

    /**
     * Bob accepts, and the method returns only after both sides have recorded "connected".
     */
    private DirectCall connect(boolean isVideoCall) {
        DirectCall call = dial(isVideoCall);
        mBobCall.get().accept(new AcceptParams());
        mAliceEvents.await("connected");
        mBobEvents.await("connected");
        return call;
    }

    /**
     * Checks that bob's copy of the call matches alice's by call id, caller, callee role and
     * dial-time custom items, and that a completed call ends on both sides.
     */
    @Test
    public void aCallRingsConnectsAndEndsOnBothSides() throws InterruptedException {
        DirectCall call = dial(false);
        DirectCall bobCall = mBobCall.get();
        assertEquals(call.getCallId(), bobCall.getCallId());
        assertEquals("alice", bobCall.getCaller().getUserId());
        assertEquals(DirectCallUserRole.CALLEE, bobCall.getMyRole());
        assertEquals("lunch", bobCall.getCustomItems().get("topic"));

        bobCall.accept(new AcceptParams());
        mAliceEvents.await("connected");
        mBobEvents.await("connected");
        assertTrue(mAliceEvents.names.contains("established"));
        assertTrue(mBobEvents.names.contains("established"));
        // The short pause keeps the connected time above zero, which the duration check after the
        // end relies on.
        Thread.sleep(50);

        call.end();
        mAliceEvents.await("ended");
        mBobEvents.await("ended");
        for (DirectCall each : new DirectCall[]{call, bobCall}) {
            assertEquals(DirectCallEndResult.COMPLETED, each.getEndResult());
            assertEquals("alice", each.getEndedBy().getUserId());
            assertTrue(each.getDuration() > 0);
            assertTrue(each.isEnded());
        }
        // Once ended, the call can no longer be looked up by its id.
        assertNull(SendBirdCall.getCall(call.getCallId()));
    }

    /**
     * Bob ending a call he has not accepted ends it as DECLINED on both sides, with bob as the
     * user who ended it.
     */
    @Test
    public void theCalleeDeclines() {
        DirectCall call = dial(false);
        mBobCall.get().end();

        mAliceEvents.await("ended");
        mBobEvents.await("ended");
        assertEquals(DirectCallEndResult.DECLINED, call.getEndResult());
        assertEquals("bob", call.getEndedBy().getUserId());
        assertEquals(DirectCallEndResult.DECLINED, mBobCall.get().getEndResult());
    }

    /**
     * Alice ending after the dial has been acknowledged, but before bob accepts, gives CANCELED on
     * both sides and a zero duration for bob.
     */
    @Test
    public void theCallerCancelsWhileDialling() {
        DirectCall call = dial(false);
        call.end();

        mAliceEvents.await("ended");
        mBobEvents.await("ended");
        assertEquals(DirectCallEndResult.CANCELED, call.getEndResult());
        assertEquals(DirectCallEndResult.CANCELED, mBobCall.get().getEndResult());
        assertEquals(0, mBobCall.get().getDuration());
    }

    /**
     * Here end follows dial at once, without waiting for the dial acknowledgement.
     */
    @Test
    public void endingBeforeTheDialAckGivesDialCanceled() {
        Result<DirectCall> dialed = new Result<>();
        DirectCall call = SendBirdCall.dial(new DialParams("bob"), dialed::set);
        call.setListener(mAliceEvents);
        call.end();

        // The dial handler gets DIAL_CANCELED instead of a call, while the call object itself
        // still ends as CANCELED.
        assertEquals(SendBirdError.DIAL_CANCELED, dialed.await().error.get().getCode());
        mAliceEvents.await("ended");
        assertEquals(DirectCallEndResult.CANCELED, call.getEndResult());
        // The server was told: bob's phone rang and was canceled.
        await(() -> mBobCall.get() == null || mBobCall.get().isEnded());
    }

    /**
     * Mute and video changes reach bob as remote-settings events with the new state.
     */
    @Test
    public void muteAndVideoAreSeenByTheOtherSide() {
        DirectCall call = connect(true);

        call.muteMicrophone();
        mBobEvents.await("remote audio false");
        // The local audio state is checked right after muting, without waiting for the server.
        assertFalse(call.isLocalAudioEnabled());
        call.unmuteMicrophone();
        mBobEvents.await("remote audio true");

        call.stopVideo();
        mBobEvents.await("remote video false");
        call.startVideo();
        mBobEvents.await("remote video true");
    }

    /**
     * Updates and deletes made by alice on a connected call are returned to her handler and show
     * up in bob's copy of the call.
     */
    @Test
    public void customItemsOnACallReachTheOtherSide() {
        DirectCall call = connect(false);

        Result<Map<String, String>> updated = new Result<>();
        // The handler also receives the updated keys; only the items and the error are kept.
        call.updateCustomItems(Collections.singletonMap("mood", "good"), (items, keys, e) -> updated.set(items, e));
        assertEquals("good", updated.await().value.get().get("mood"));
        mBobEvents.await("updated [mood]");
        assertEquals("good", mBobCall.get().getCustomItems().get("mood"));

        Result<Map<String, String>> deleted = new Result<>();
        call.deleteAllCustomItems((items, keys, e) -> deleted.set(items, e));
        assertTrue(deleted.await().value.get().isEmpty());
        // Bob has no deleted event to wait on here, so the test waits until his custom item map is
        // empty.
        await(() -> mBobCall.get().getCustomItems().isEmpty());

        Result<Map<String, String>> rejected = new Result<>();
        // A null map is rejected with INVALID_PARAMETER_VALUE through the handler.
        call.updateCustomItems(null, (items, keys, e) -> rejected.set(items, e));
        assertEquals(SendBirdError.INVALID_PARAMETER_VALUE, rejected.await().error.get().getCode());
    }

    @Test
    public void theAudioDeviceCanBeSelected() {
        // A phone with an earpiece, which a voice call starts on.
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The telephony feature must be set before connecting, because the voice call picks its
        // starting device when it connects.
        DirectCall call = connect(false);
        assertEquals(AudioDevice.EARPIECE, call.getCurrentAudioDevice());

        assertTrue(call.getAvailableAudioDevices().contains(AudioDevice.SPEAKER_PHONE));
        // selectAudioDevice returns true, and the change then reaches the listener through
        // onAudioDeviceChanged.
        assertTrue(call.selectAudioDevice(AudioDevice.SPEAKER_PHONE));
        await(() -> mAliceEvents.audioDevice == AudioDevice.SPEAKER_PHONE);
        assertEquals(AudioDevice.SPEAKER_PHONE, call.getCurrentAudioDevice());
    }

    /**
     * A connected call sends stats logs; the first log received must name the call id and carry a
     * "codec" key.
     */
    @Test
    public void statsLogsReachTheServer() {
        DirectCall call = connect(false);

        await(() -> !mServer.getStatsLogs().isEmpty());
        String log = mServer.getStatsLogs().get(0);
        // The log text is passed as the assertion message, so a failure shows the whole log.
        assertTrue(log, log.contains(call.getCallId()));
        assertTrue(log, log.contains("\"codec\""));
    }

    @Test
    public void iceLossIsReportedAsReconnectingThenReconnected() {
        DirectCall call = connect(false);

        // Calls the peer-connection callbacks directly: disconnected is reported as reconnecting,
        // and connected is then reported as reconnected.
        call.getPeerConnectionEvents().onIceDisconnected();
        mAliceEvents.await("reconnecting");
        call.getPeerConnectionEvents().onIceConnected();
        mAliceEvents.await("reconnected");

        // A failed ICE state ends the call on both sides, and bob records CONNECTION_LOST.
        call.getPeerConnectionEvents().onIceFailed();
        mAliceEvents.await("ended");
        mBobEvents.await("ended");
        assertEquals(DirectCallEndResult.CONNECTION_LOST, mBobCall.get().getEndResult());
    }

    @Test
    public void callLogsArePagedAndFiltered() {
        // Makes three calls: bob declines the first and alice cancels the other two, so there are
        // one DECLINED and two CANCELED logs, all with alice as caller.
        for (int i = 0; i < 3; i++) {
            // Cleared so that dial waits for this round's call instead of returning at once on the
            // previous one.
            mBobCall.set(null);
            DirectCall call = dial(false);
            DirectCall bobCall = mBobCall.get();
            (i == 0 ? bobCall : call).end();
            await(() -> call.isEnded() && bobCall.isEnded());
        }

        DirectCallLogListQuery query = SendBirdCall.createDirectCallLogListQuery(
                new DirectCallLogListQuery.Params().setLimit(2));
        Result<List<DirectCallLog>> first = new Result<>();
        // The first page asks for two logs with a limit of 2.
        query.next(first::set);
        Result<List<DirectCallLog>> busy = new Result<>();
        // A second next issued while the first is still pending fails at once with
        // ERR_QUERY_IN_PROGRESS.
        query.next(busy::set);
        assertEquals(SendBirdError.ERR_QUERY_IN_PROGRESS, busy.await().error.get().getCode());
        assertEquals(2, first.await().value.get().size());
        // The first page is expected to start with a CANCELED call, which puts the newest log
        // first; the declined first call comes last, on the second page.
        assertEquals(DirectCallEndResult.CANCELED, first.value.get().get(0).getEndResult());
        assertTrue(query.hasNext());

        Result<List<DirectCallLog>> second = new Result<>();
        query.next(second::set);
        List<DirectCallLog> last = second.await().value.get();
        assertEquals(1, last.size());
        assertEquals(DirectCallEndResult.DECLINED, last.get(0).getEndResult());
        assertEquals("bob", last.get(0).getEndedBy().getUserId());
        // The second page holds the last single log, and after it hasNext is false.
        assertFalse(query.hasNext());

        // Alice was the caller in all three calls, so filtering on the callee role returns none.
        Result<List<DirectCallLog>> asCallee = new Result<>();
        SendBirdCall.createDirectCallLogListQuery(new DirectCallLogListQuery.Params()
                .setMyRole(DirectCallUserRole.CALLEE)).next(asCallee::set);
        assertTrue(asCallee.await().value.get().isEmpty());

        // Filtering on DECLINED returns only the first call.
        Result<List<DirectCallLog>> declined = new Result<>();
        SendBirdCall.createDirectCallLogListQuery(new DirectCallLogListQuery.Params()
                .setEndResults(Collections.singletonList(DirectCallEndResult.DECLINED))).next(declined::set);
        assertEquals(1, declined.await().value.get().size());
    }

    /**
     * Video views attached to a connected video call are initialized with a shared EGL context;
     * the local view is mirrored and the remote view is not.
     */
    @Test
    public void videoViewsAreAttachedToACall() {
        DirectCall call = connect(true);
        RecordingView local = new RecordingView();
        RecordingView remote = new RecordingView();

        call.setLocalVideoView(local);
        call.setRemoteVideoView(remote);

        // mirrored stays null until setMirror runs, so waiting for it to be non-null on both views
        // means both views were set up.
        await(() -> local.mirrored != null && remote.mirrored != null);
        assertTrue(local.initialized && remote.initialized);
        assertTrue(local.mirrored);
        assertFalse(remote.mirrored);
    }

    /**
     * Records what the SDK does to a view; the engine stand-in draws nothing.
     */
    static class RecordingView extends SendBirdVideoView {
        /**
         * Volatile because the SDK may call the overrides from a thread other than the test's.
         */
        volatile boolean initialized;
        volatile Boolean mirrored;

        RecordingView() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
            // Records only whether a non-null shared context was passed; the super implementation
            // is not called.
            initialized = sharedContext != null;
        }

        @Override
        public void setMirror(boolean mirror) {
            mirrored = mirror;
        }
    }

    /**
     * Once a call has ended, its custom items can still be changed through the static methods that
     * take a call id.
     */
    @Test
    public void customItemsOfACallNoLongerHeldGoByCallId() {
        DirectCall call = dial(false);
        call.end();
        await(call::isEnded);

        Result<Map<String, String>> updated = new Result<>();
        SendBirdCall.updateCustomItems(call.getCallId(), Collections.singletonMap("note", "missed"),
                (items, keys, e) -> updated.set(items, e));
        assertEquals("missed", updated.await().value.get().get("note"));

        Result<List<String>> deleted = new Result<>();
        SendBirdCall.deleteCustomItems(call.getCallId(), Collections.singleton("topic"),
                (items, keys, e) -> deleted.set(keys, e));
        // The delete handler reports the keys that were deleted, here only "topic", one of the
        // items sent with the dial.
        assertEquals(Collections.singletonList("topic"), deleted.await().value.get());
    }

    /**
     * Mutes straight after dial, with no handler, before the call id is known; bob must still see
     * remote audio disabled on a call with the same id.
     */
    @Test
    public void aMuteBeforeTheDialAckIsSentOnceTheCallIdIsKnown() {
        DirectCall call = SendBirdCall.dial(new DialParams("bob"), null);
        call.muteMicrophone();

        await(() -> mBobCall.get() != null && !mBobCall.get().isRemoteAudioEnabled());
        assertEquals(call.getCallId(), mBobCall.get().getCallId());
    }
}
