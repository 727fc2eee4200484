/*
 * Builds the HTTP GET request that lists a user's direct call logs one page at a time. The user id
 * goes into the path, the filters and page size go into a query string, and a session token is
 * required. To page through results, pass the next token from the previous reply back in.
 */
package com.sendbird.call;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

class DirectCallLogListRequest implements ApiRequest {
    private String mUserId;
    private DirectCallUserRole mMyRole;
    private List<DirectCallEndResult> mEndResults;
    private int mLimit;
    private String mToken;

    /**
     * token is the cursor from the previous page's reply; null or empty asks for the first page.
     */
    DirectCallLogListRequest(String userId, DirectCallUserRole myRole,
                             List<DirectCallEndResult> endResults, int limit, String token) {
        mUserId = userId;
        mMyRole = myRole;
        mEndResults = endResults;
        mLimit = limit;
        mToken = token;
    }

    @Override
    public String getUrl() {
        // Uri.encode escapes characters such as spaces and slashes so the user id stays a single
        // path segment; for example, "a b" becomes "a%20b" and "a/b" becomes "a%2Fb".
        return "/v1/users/" + Uri.encode(mUserId) + "/direct_calls";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.GET;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return true;
    }

    @Override
    public boolean isInternalApi() {
        return false;
    }

    /**
     * ApiClient appends this after "?", so it is the query string, not JSON, e.g.
     * limit=10&my_role=caller&end_results=completed,canceled&token=abc. limit is always sent; the
     * other parameters only when set.
     */
    @Override
    public String getPayload() {
        StringBuilder builder = new StringBuilder();
        // limit is not checked, so 0 or a negative number is sent as given.
        builder.append("limit=").append(mLimit);

        if (mMyRole != null) {
            // Locale.ROOT keeps the lowercase letters the same on every device locale, including
            // ones with special case rules such as Turkish.
            builder.append("&my_role=").append(encode(mMyRole.name().toLowerCase(Locale.ROOT)));
        }

        // An empty list is treated like null, so no end_results parameter is sent.
        if (mEndResults != null && mEndResults.size() > 0) {
            builder.append("&end_results=");
            for (int i = 0; i < mEndResults.size(); i++) {
                // The commas stay literal; only each name is encoded.
                if (i > 0) {
                    builder.append(",");
                }
                builder.append(encode(mEndResults.get(i).name().toLowerCase(Locale.ROOT)));
            }
        }

        if (mToken != null && mToken.length() > 0) {
            // URLEncoder turns spaces into + and escapes reserved characters, so a token that
            // contains & or = cannot split the query.
            builder.append("&token=").append(encode(mToken));
        }

        return builder.toString();
    }

    /**
     * Form-encodes a value as UTF-8 for use in the query string.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached.
            return value;
        }
    }
}
