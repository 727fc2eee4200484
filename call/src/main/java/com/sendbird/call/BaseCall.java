package com.sendbird.call;

/**
 * Base of the SDK's call types.
 */
public abstract class BaseCall {
}
