/*
 * Marker subtype of PushCommand; it adds no members.
 */
package com.sendbird.call;

interface WebSocketPushCommand extends PushCommand {}
