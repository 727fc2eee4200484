/*
 * Callback type passed along with requests to receive their outcome.
 */
package com.sendbird.call;

/**
 * Receives the reply to one request: the parsed response, or the error.
 */
interface ResponseHandler {
    void onResponse(Command response, SendBirdException e);
}
