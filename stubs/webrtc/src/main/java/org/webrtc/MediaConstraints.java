// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Key/value options. The stand-in peer connection reads "OfferToReceiveAudio" and
 * "OfferToReceiveVideo" from an offer's constraints.
 */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String mKey;
        private final String mValue;

        public KeyValuePair(String key, String value) {
            mKey = key;
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * The library also has an optional list; this stub keeps only mandatory, which isTrue reads.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) {
                return "true".equalsIgnoreCase(pair.getValue());
            }
        }
        return false;
    }
}
