/*
 * The callback a DirectCall uses to report that it has ended; CallManager implements it to drop
 * the call.
 */
package com.sendbird.call;

interface DirectCallEndListener {
    void onEnded(DirectCall call);
}
