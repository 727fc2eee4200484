/*
 * Holds the CallOptions used when an incoming call is accepted; the setter returns this, so calls
 * can be chained.
 */
package com.sendbird.call;

/**
 * How an incoming call is accepted.
 */
public class AcceptParams {
    CallOptions mCallOptions;

    public AcceptParams setCallOptions(CallOptions callOptions) {
        mCallOptions = callOptions;
        return this;
    }
}
