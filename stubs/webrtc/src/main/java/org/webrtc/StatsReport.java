// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** An entry of the older stats form; the SDK only names the type. The stand-in makes none. */
public class StatsReport {
}
