/*
 * Marker type for received replies; it adds nothing to Command.
 */
package com.sendbird.call;

interface Response extends Command {}
