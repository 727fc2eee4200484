/*
 * Callback for one page of a paged call-log query, with the logs or the exception.
 */
package com.sendbird.call.handler;

import com.sendbird.call.DirectCallLog;
import com.sendbird.call.SendBirdException;

import java.util.List;

/**
 * One page of call logs from DirectCallLogListQuery.next, or the error.
 */
public interface DirectCallLogListQueryResultHandler {
    void onResult(List<DirectCallLog> callLogs, SendBirdException e);
}
