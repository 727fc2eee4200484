/*
 * Tests how WebSocketClient reconnects and fails pending acks, against Peer, a java-websocket
 * server that records every connection it accepts and never answers. Before each test the peer is
 * started and its onStart awaited. Then a client is built with the peer's port and a session
 * token, and the test thread polls until the client reports CONNECTED. After each test the client
 * disconnects before the peer stops.
 */
package com.sendbird.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The socket client against a peer of the test's own, which counts connections and acks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {
    private Peer mPeer;
    private WebSocketClient mClient;

    static class Peer extends WebSocketServer {
        /**
         * onOpen runs on the server's thread while the test thread reads size and get(0), hence a
         * list that is safe to read and write concurrently.
         */
        final List<WebSocket> opened = new CopyOnWriteArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);

        Peer() {
            // Binding to port 0 lets the system choose a free loopback port, which getPort reports
            // once the server is running.
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { opened.add(conn); }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
        @Override public void onMessage(WebSocket conn, String message) { }
        @Override public void onError(WebSocket conn, Exception ex) { }
        @Override public void onStart() { started.countDown(); }
    }

    @Before
    public void connect() throws InterruptedException {
        mPeer = new Peer();
        mPeer.start();
        // start() returns before the server is bound, so the port is read only after onStart has
        // counted the latch down. Setup fails if that takes more than 10 s.
        assertTrue(mPeer.started.await(10, TimeUnit.SECONDS));
        mClient = new WebSocketClient(new EventReceiver(RuntimeEnvironment.getApplication(), new EventDispatcher()),
                "ws://127.0.0.1:" + mPeer.getPort(), "client-1");
        mClient.setSessionToken("token");
        mClient.connect();
        ServerTest.await(() -> mClient.getConnectionState() == WebSocketClient.ConnectionState.CONNECTED);
    }

    @After
    public void stop() throws InterruptedException {
        mClient.disconnect();
        mPeer.stop(500);
    }

    @Test
    public void aConnectionThePeerClosesIsOpenedAgainOnce() throws InterruptedException {
        // The peer closes its side with GOING_AWAY. The client has to reconnect on its own, which
        // shows up as a second entry in opened.
        mPeer.opened.get(0).close(CloseFrame.GOING_AWAY);

        ServerTest.await(() -> mPeer.opened.size() == 2
                && mClient.getConnectionState() == WebSocketClient.ConnectionState.CONNECTED);
        // The old socket's last callbacks come after the new one is open, and leave it alone.
        Thread.sleep(3000);
        // Exactly two entries: a third would mean that the one close caused more than one
        // reconnect.
        assertEquals(2, mPeer.opened.size());
        assertEquals(WebSocketClient.ConnectionState.CONNECTED, mClient.getConnectionState());
    }

    @Test
    public void aDisconnectFailsAPendingAckOnce() throws InterruptedException {
        List<SendBirdException> errors = new CopyOnWriteArrayList<>();
        // The peer never acks, so this request is still waiting for its ack when disconnect runs
        // right after.
        mClient.send(new EndRequest("call-1"), (response, e) -> errors.add(e));
        mClient.disconnect();

        ServerTest.await(() -> !errors.isEmpty());
        // The first error must name the lost connection, not the ack timeout.
        assertEquals(SendBirdError.ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST, errors.get(0).getCode());
        // Past the 30 s ack timeout no second error comes.
        Thread.sleep(31_000);
        assertEquals(1, errors.size());
    }
}
