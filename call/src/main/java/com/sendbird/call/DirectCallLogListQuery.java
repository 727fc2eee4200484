/*
 * Pages through the signed-in user's direct call logs. Each next call sends one
 * DirectCallLogListRequest carrying the stored cursor token and the Params filters, then saves the
 * returned cursor and hasNext for the following call. The two atomic flags keep a single request
 * in flight and stop paging after the last page. Every result, error or empty list reaches the
 * handler through SendBirdCall.runOnThreadOption.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sendbird.call.handler.DirectCallLogListQueryResultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DirectCallLogListQuery {
    private Params mParams;
    private CommandSender mCommandSender;
    /**
     * Cursor for the next page; null for the first request.
     */
    private String mToken;
    private AtomicBoolean mIsLoading = new AtomicBoolean(false);
    /**
     * Starts true so the first next call sends a request; updated from each successful response.
     */
    private AtomicBoolean mHasNext = new AtomicBoolean(true);
    private String mMyUserId;

    DirectCallLogListQuery(@NonNull CommandSender commandRouter, @NonNull Params params, @Nullable String myUserId) {
        mCommandSender = commandRouter;
        mParams = params;
        mMyUserId = myUserId;
    }

    public boolean isLoading() {
        return mIsLoading.get();
    }

    public boolean hasNext() {
        return mHasNext.get();
    }

    public void next(DirectCallLogListQueryResultHandler resultHandler) {
        // A query made while no user was signed in has no user to ask for.
        if (mMyUserId == null) {
            if (resultHandler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    resultHandler.onResult(null, SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED));
                });
            }
            return;
        }

        // After the last page, the handler gets an empty list, not an error.
        if (!mHasNext.get()) {
            if (resultHandler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    resultHandler.onResult(new ArrayList<>(), null);
                });
            }
            return;
        }

        // compareAndSet claims the loading flag atomically, so of two overlapping next calls only
        // one sends; the other gets ERR_QUERY_IN_PROGRESS.
        if (!mIsLoading.compareAndSet(false, true)) {
            if (resultHandler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    resultHandler.onResult(null, SendBirdException.getSendBirdException(SendBirdError.ERR_QUERY_IN_PROGRESS));
                });
            }
            return;
        }

        DirectCallLogListRequest request = new DirectCallLogListRequest(mMyUserId,
            mParams.mMyRole, mParams.mEndResults, mParams.mLimit, mToken);
        mCommandSender.send(request, (command, e) -> {
            // Cleared after the new cursor is stored but before results are dispatched, so a
            // handler may call next() again from its callback.
            // A failed page leaves the cursor and hasNext unchanged, so the next call retries the
            // same page.
            if (e != null) {
                mIsLoading.set(false);
                if (resultHandler != null) {
                    SendBirdCall.runOnThreadOption(() -> {
                        resultHandler.onResult(null, e);
                    });
                }
                return;
            }

            if (command instanceof DirectCallLogListResponse) {
                DirectCallLogListResponse res = (DirectCallLogListResponse) command;

                mToken = res.getNextToken();
                mHasNext.set(res.hasNext());
                mIsLoading.set(false);

                if (resultHandler != null) {
                    SendBirdCall.runOnThreadOption(() -> {
                        resultHandler.onResult(res.getCallLogs(), null);
                    });
                }
            } else {
                // A reply of any other type clears the loading flag and reports
                // ERR_WRONG_RESPONSE, leaving the cursor and hasNext as they were.
                mIsLoading.set(false);
                if (resultHandler != null) {
                    SendBirdCall.runOnThreadOption(() -> {
                        resultHandler.onResult(null, SendBirdException.getSendBirdException(SendBirdError.ERR_WRONG_RESPONSE));
                    });
                }
            }
        });
    }

    public static class Params {
        /**
         * The role and end-result filters stay null unless set, and are passed to the request as
         * they are.
         */
        DirectCallUserRole mMyRole;
        List<DirectCallEndResult> mEndResults;
        /**
         * Page size sent with each request; defaults to 10.
         */
        int mLimit = 10;

        public Params setMyRole(DirectCallUserRole myRole) {
            mMyRole = myRole;
            return this;
        }

        public Params setEndResults(List<DirectCallEndResult> endResults) {
            mEndResults = endResults;
            return this;
        }

        public Params setLimit(int limit) {
            // Clamped: 0 or -5 gives 10, 150 gives 100, and 25 stays 25.
            if (limit <= 0) {
                mLimit = 10;
            } else if (limit > 100) {
                mLimit = 100;
            } else {
                mLimit = limit;
            }

            return this;
        }
    }
}
