package com.sendbird.call;

/**
 * A party of a direct call; same fields as User.
 */
public class DirectCallUser extends User {
}
