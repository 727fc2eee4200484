/*
 * Single-method callback that takes the DirectCall onRinging reports.
 */
package com.sendbird.call;

interface RingingListener {
    void onRinging(DirectCall call);
}
