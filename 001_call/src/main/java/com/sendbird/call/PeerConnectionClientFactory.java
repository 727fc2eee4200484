package com.sendbird.call;

import android.content.Context;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Builds a PeerConnectionClient. The constructor does all setup at once: it creates the peer
 * connection on the calling thread and posts view and audio-manager setup to the UI thread.
 */
class PeerConnectionClientFactory {
    static PeerConnectionClient create(Context context,
                                       boolean enableVideo,
                                       CallOptions callOptions,
                                       List<PeerConnection.IceServer> iceServers,
                                       _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents,
                                       _AppRTCAudioManager.AudioManagerEvents audioManagerEvents) {
        Logger.d("[PeerConnectionClientFactory] create()");

        return new PeerConnectionClient(
                context,
                enableVideo,
                callOptions,
                iceServers,
                peerConnectionEvents,
                audioManagerEvents
        );
    }
}
