// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection without a network. It writes an SDP text for createOffer/createAnswer, gives
 * one relay candidate per configured TURN url once it has a local description, reports ICE and
 * the connection as connected once it holds a local and a remote description, answers getStats
 * with audio counters that grow with the time since it was made, and reports closed on close.
 * All work and every callback runs on one thread of this connection, in call order.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum PeerConnectionState {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public interface Observer {
        /**
         * The library's observer also has signaling, gathering, stream, data channel and
         * renegotiation callbacks; this stub neither declares nor calls them.
         */
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        /** A remote track; the stand-in adds one for each kind of media the remote side sends. */
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final List<String> mUrls;
            private String mUsername = "";
            private String mPassword = "";

            private Builder(List<String> urls) {
                mUrls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                mUsername = username;
                return this;
            }

            public Builder setPassword(String password) {
                mPassword = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.unmodifiableList(mUrls), mUsername, mPassword);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final AtomicInteger sCount = new AtomicInteger();

    private final Observer mObserver;
    private final ExecutorService mSignalingThread;
    private final long mCreatedAtMs = System.currentTimeMillis();
    private final String mUfrag = randomToken(4);
    private final String mPwd = randomToken(22);

    // Read and written on mSignalingThread only.
    private List<IceServer> mIceServers;
    private final List<MediaStreamTrack> mLocalTracks = new ArrayList<>();
    private final List<IceCandidate> mRemoteCandidates = new ArrayList<>();
    private final Set<String> mGatheredUrls = new LinkedHashSet<>();
    private SessionDescription mLocalDescription;
    private SessionDescription mRemoteDescription;
    private boolean mConnected;
    private volatile boolean mClosed;

    PeerConnection(RTCConfiguration rtcConfig, Observer observer) {
        mObserver = observer;
        mIceServers = rtcConfig != null && rtcConfig.iceServers != null ? rtcConfig.iceServers : Collections.emptyList();
        final String name = "PeerConnection-" + sCount.incrementAndGet();
        mSignalingThread = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Returns nothing here, while the library returns the RtpSender it creates for the track.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        post(() -> mLocalTracks.add(track));
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        post(() -> {
            List<String> sections = new ArrayList<>();
            if (hasLocal(MediaStreamTrack.AUDIO_TRACK_KIND) || constraints.isTrue("OfferToReceiveAudio")) {
                sections.add(mediaSection(MediaStreamTrack.AUDIO_TRACK_KIND, sections.size(),
                        hasLocal(MediaStreamTrack.AUDIO_TRACK_KIND) ? "sendrecv" : "recvonly"));
            }
            if (hasLocal(MediaStreamTrack.VIDEO_TRACK_KIND) || constraints.isTrue("OfferToReceiveVideo")) {
                sections.add(mediaSection(MediaStreamTrack.VIDEO_TRACK_KIND, sections.size(),
                        hasLocal(MediaStreamTrack.VIDEO_TRACK_KIND) ? "sendrecv" : "recvonly"));
            }
            observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(sections)));
        });
    }

    /** Answers the remote offer's media sections in its order. */
    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        post(() -> {
            if (mRemoteDescription == null || mRemoteDescription.type != SessionDescription.Type.OFFER) {
                observer.onCreateFailure("CreateAnswer called without a remote offer.");
                return;
            }
            List<String> sections = new ArrayList<>();
            for (String kind : mediaKinds(mRemoteDescription.description)) {
                boolean send = hasLocal(kind);
                boolean receive = remoteSends(kind);
                String direction = send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
                sections.add(mediaSection(kind, sections.size(), direction));
            }
            observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(sections)));
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        post(() -> {
            // Always succeeds without parsing the text; the library calls onSetFailure for a
            // malformed or out-of-order description.
            mLocalDescription = sdp;
            observer.onSetSuccess();
            gatherCandidates();
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        post(() -> {
            boolean first = mRemoteDescription == null;
            mRemoteDescription = sdp;
            observer.onSetSuccess();
            // The library raises onAddTrack for each new remote track on any description, with the
            // stream ids the SDP names; here only the first remote description does, under one
            // stream named remote.
            if (first) {
                MediaStream[] streams = {new MediaStream("remote")};
                if (remoteSends(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                    mObserver.onAddTrack(new RtpReceiver(new AudioTrack("remote-audio")), streams);
                }
                if (remoteSends(MediaStreamTrack.VIDEO_TRACK_KIND)) {
                    mObserver.onAddTrack(new RtpReceiver(new VideoTrack("remote-video")), streams);
                }
            }
            connectIfReady();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        post(() -> mRemoteCandidates.add(candidate));
        // True while open, even before any remote description, and remote candidates never affect
        // connecting; the library's call fails without a remote description.
        return !mClosed;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        post(() -> {
            for (IceCandidate candidate : candidates) {
                mRemoteCandidates.removeIf(c -> c.sdp != null && c.sdp.equals(candidate.sdp));
            }
        });
        return !mClosed;
    }

    /** Takes the new ICE servers; with a local description, gathers for TURN urls not yet seen. */
    public boolean setConfiguration(RTCConfiguration config) {
        post(() -> {
            mIceServers = config.iceServers != null ? config.iceServers : Collections.emptyList();
            if (mLocalDescription != null) {
                gatherCandidates();
            }
        });
        return !mClosed;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> callback.onStatsDelivered(statsReport()));
    }

    /** Reports CLOSED to the observer; later calls do nothing. */
    public void close() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        mSignalingThread.execute(() -> {
            mObserver.onIceConnectionChange(IceConnectionState.CLOSED);
            mObserver.onConnectionChange(PeerConnectionState.CLOSED);
        });
        mSignalingThread.shutdown();
    }

    private void post(Runnable task) {
        try {
            mSignalingThread.execute(() -> {
                if (!mClosed) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // Closed.
        }
    }

    /**
     * Only relay candidates from TURN urls come out, with no network contact; the library also
     * gathers host and server-reflexive candidates and reports gathering state.
     */
    private void gatherCandidates() {
        for (IceServer server : mIceServers) {
            for (String url : server.urls) {
                if ((url.startsWith("turn:") || url.startsWith("turns:")) && mGatheredUrls.add(url)) {
                    int n = mGatheredUrls.size();
                    String candidate = "candidate:" + (1000 + n) + " 1 udp 41885439 " + host(url) + " " + (50000 + n)
                            + " typ relay raddr 0.0.0.0 rport 0 generation 0 ufrag " + mUfrag;
                    mObserver.onIceCandidate(new IceCandidate("0", 0, candidate));
                }
            }
        }
    }

    private void connectIfReady() {
        // The library connects only after connectivity checks with the remote candidates succeed;
        // here having both descriptions is enough.
        if (!mConnected && mLocalDescription != null && mRemoteDescription != null) {
            mConnected = true;
            mObserver.onIceConnectionChange(IceConnectionState.CHECKING);
            mObserver.onIceConnectionChange(IceConnectionState.CONNECTED);
            mObserver.onConnectionChange(PeerConnectionState.CONNECTING);
            mObserver.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }

    private boolean hasLocal(String kind) {
        for (MediaStreamTrack track : mLocalTracks) {
            if (track.kind().equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /** True when the remote description has a section of that kind that sends. */
    private boolean remoteSends(String kind) {
        if (mRemoteDescription == null) {
            return false;
        }
        String current = null;
        for (String line : mRemoteDescription.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = line.substring(2).split(" ")[0];
            } else if (kind.equals(current) && (line.equals("a=sendrecv") || line.equals("a=sendonly"))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2).split(" ")[0]);
            }
        }
        return kinds;
    }

    private String mediaSection(String kind, int mid, String direction) {
        boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind);
        return "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + (audio ? "111" : "96") + "\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + mUfrag + "\r\n"
                + "a=ice-pwd:" + mPwd + "\r\n"
                + "a=mid:" + mid + "\r\n"
                + "a=" + direction + "\r\n"
                + "a=rtcp-mux\r\n"
                + (audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
    }

    private static String sdp(List<String> sections) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n")
                .append("o=- ").append(Math.abs(new Random().nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        if (!sections.isEmpty()) {
            sb.append("a=group:BUNDLE");
            for (int i = 0; i < sections.size(); i++) {
                sb.append(' ').append(i);
            }
            sb.append("\r\n");
        }
        for (String section : sections) {
            sb.append(section);
        }
        return sb.toString();
    }

    /** "turn:host:port?transport=udp" gives "host". */
    private static String host(String url) {
        String rest = url.substring(url.indexOf(':') + 1);
        int query = rest.indexOf('?');
        if (query >= 0) {
            rest = rest.substring(0, query);
        }
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            rest = rest.substring(at + 1);
        }
        int colon = rest.lastIndexOf(':');
        if (colon > 0 && !rest.endsWith("]")) {
            rest = rest.substring(0, colon);
        }
        return rest.isEmpty() ? "0.0.0.0" : rest;
    }

    private static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** Counters as if one audio packet went each way every 20 ms since creation, 1 in 100 lost. */
    private RTCStatsReport statsReport() {
        long nowMs = System.currentTimeMillis();
        long nowUs = nowMs * 1000;
        // The library reads counters from live media; here, 5000 ms after creation gives 250
        // packets each way, 20000 bytes each way and 2 lost.
        long packets = (nowMs - mCreatedAtMs) / 20;
        Map<String, RTCStats> stats = new LinkedHashMap<>();

        put(stats, nowUs, "codec", "CIT01_111",
                "payloadType", 111L, "mimeType", "audio/opus", "clockRate", 48000L, "channels", 2L);
        put(stats, nowUs, "inbound-rtp", "IT01A1",
                "ssrc", 1L, "kind", "audio", "mediaType", "audio", "codecId", "CIT01_111",
                "packetsReceived", packets, "bytesReceived", packets * 80, "packetsLost", (int) (packets / 100),
                "jitter", 0.003);
        put(stats, nowUs, "outbound-rtp", "OT01A2",
                "ssrc", 2L, "kind", "audio", "mediaType", "audio", "codecId", "CIT01_111",
                "packetsSent", packets, "bytesSent", packets * 80);
        put(stats, nowUs, "local-candidate", "I1",
                "candidateType", "relay", "protocol", "udp", "networkType", "wifi");
        put(stats, nowUs, "candidate-pair", "CP1",
                "localCandidateId", "I1", "state", mConnected ? "succeeded" : "in-progress",
                "nominated", mConnected, "currentRoundTripTime", 0.04,
                "bytesSent", packets * 80, "bytesReceived", packets * 80);
        return new RTCStatsReport(nowUs, stats);
    }

    private static void put(Map<String, RTCStats> stats, long timestampUs, String type, String id, Object... members) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) {
            map.put((String) members[i], members[i + 1]);
        }
        stats.put(id, new RTCStats(timestampUs, type, id, map));
    }
}
