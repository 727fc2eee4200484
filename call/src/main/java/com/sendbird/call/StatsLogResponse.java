/*
 * Empty response type: no field of the log endpoint's reply is read.
 */
package com.sendbird.call;

class StatsLogResponse implements ApiResponse {}
