/*
 * Marker for parsed API replies; it adds no members to Response.
 */
package com.sendbird.call;

interface ApiResponse extends Response {
}
