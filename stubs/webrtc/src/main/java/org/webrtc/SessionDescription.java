// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** An SDP text and whether it is an offer or an answer. */
public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        /** The lowercase name SDP uses, such as "offer". */
        public String canonicalForm() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
