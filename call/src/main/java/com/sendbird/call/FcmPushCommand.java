/*
 * Push commands with a message id, which EventReceiver.dispatch checks for repeats.
 */
package com.sendbird.call;

interface FcmPushCommand extends PushCommand {
    /**
     * Unique per push, so a command that arrives both over the socket and as a push message can
     * be recognised as the same one.
     */
    String getMessageId();
}
