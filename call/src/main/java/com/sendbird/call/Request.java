/*
 * A command that can render itself as a payload string.
 */
package com.sendbird.call;

interface Request extends Command {

    String getPayload();

}
