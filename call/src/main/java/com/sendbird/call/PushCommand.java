package com.sendbird.call;

/**
 * A command the server sends without being asked, over the socket or as a push message.
 */
interface PushCommand extends Command {
}
