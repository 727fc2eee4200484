/*
 * Sign-in callback: one method gets the user or the exception.
 */
package com.sendbird.call.handler;

import com.sendbird.call.SendBirdException;
import com.sendbird.call.User;

/**
 * Result of SendBirdCall.authenticate: the signed-in user, or the error.
 */
public interface AuthenticateHandler {
    void onResult(User user, SendBirdException e);
}
