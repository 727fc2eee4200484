/*
 * One page of call log results as Gson reads it. While hasNext is true, pass getNextToken into the
 * next DirectCallLogListRequest.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of call logs, newest first.
 */
class DirectCallLogListResponse implements ApiResponse {
    @SerializedName("calls")
    private List<DirectCallLog> mCallLogs;

    /**
     * Cursor for the next page; null on the last page.
     */
    @SerializedName("next")
    private String mNextToken;

    /**
     * False when has_next is absent.
     */
    @SerializedName("has_next")
    private boolean mHasNext;

    List<DirectCallLog> getCallLogs() {
        return mCallLogs;
    }

    String getNextToken() {
        return mNextToken;
    }

    boolean hasNext() {
        return mHasNext;
    }
}
