/*
 * Marker type for every parsed reply or push that CommandFactory returns.
 */
package com.sendbird.call;

interface Command {
}
