package com.sendbird.call;

import android.content.Context;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Builds a PeerConnectionClient. The constructor creates the peer connection on the calling thread
 * and posts view setup to the UI thread; the caller starts the audio manager.
 */
class PeerConnectionClientFactory {
    static PeerConnectionClient create(Context context,
                                       boolean enableVideo,
                                       CallOptions callOptions,
                                       List<PeerConnection.IceServer> iceServers,
                                       _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        Logger.d("[PeerConnectionClientFactory] create()");

        return new PeerConnectionClient(
                context,
                enableVideo,
                callOptions,
                iceServers,
                peerConnectionEvents
        );
    }
}
