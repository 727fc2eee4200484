/*
 * Which side of a direct call a user is on.
 */
package com.sendbird.call;

/**
 * Sent in lowercase ("caller", "callee") where the protocol names a role.
 */
public enum DirectCallUserRole {
    CALLER,
    CALLEE
}
