/*
 * Builds request objects directly and checks the JSON or query string that each one produces, with
 * no server involved. Most checks parse both sides into JsonObject, so key order does not matter;
 * where the payload is compared as a raw string, the exact text matters, key order included.
 */
package com.sendbird.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sendbird.call.shadow.com.google.gson.JsonObject;
import com.sendbird.call.shadow.com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Test;

/**
 * What each request puts on the wire.
 */
public class RequestPayloadTest {
    /**
     * Parses JSON text into a JsonObject so that two payloads compare by content.
     */
    private static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void authenticateSendsPushTokenBlockOnlyWithToken() {
        // With a push token, the payload carries a push_token object with type fcm_voip, the token
        // and is_unique taken from the last argument.
        JsonObject withToken = parse(new AuthenticateRequest("app", "a", "t", "push1", true).getPayload());
        assertEquals(parse("{\"type\":\"fcm_voip\",\"token\":\"push1\",\"is_unique\":true}"),
            withToken.get("push_token"));
        assertEquals("app", withToken.get("app_id").getAsString());

        // Without a token, the payload holds only app_id and access_token; the user id "a" is not
        // sent.
        assertEquals(parse("{\"app_id\":\"app\",\"access_token\":\"t\"}"),
            parse(new AuthenticateRequest("app", "a", "t", null, true).getPayload()));
        // An empty token is treated like null, and the push_token block is left out.
        assertFalse(parse(new AuthenticateRequest("app", "a", "t", "", true).getPayload()).has("push_token"));
    }

    @Test
    public void updateCustomItemsWithoutItemsSendsOnlyMode() {
        // A null map and an empty map both give the bare mode field, compared as exact text.
        assertEquals("{\"mode\":\"upsert\"}", new UpdateCustomItemsRequest("c1", null).getPayload());
        assertEquals("{\"mode\":\"upsert\"}",
            new UpdateCustomItemsRequest("c1", Collections.emptyMap()).getPayload());
    }

    @Test
    public void deleteCustomItemsWithoutKeysSendsEmptyObject() {
        assertEquals("{}", new DeleteCustomItemsRequest("c1", null).getPayload());
        assertEquals("{}", new DeleteCustomItemsRequest("c1", Collections.emptySet()).getPayload());
        // Keys are written in the set's iteration order, so the LinkedHashSet fixes the expected
        // order as a then b.
        assertEquals("{\"keys\":[\"a\",\"b\"]}",
            new DeleteCustomItemsRequest("c1", new LinkedHashSet<>(Arrays.asList("a", "b"))).getPayload());
    }

    @Test
    public void statsLogLeavesOutAbsentAndNegativeAudioValues() {
        // Of the ten constructor values, only -3, 10L and 4.2 reach the audio object; the nulls,
        // the empty string and the -1 are all left out.
        AudioStreamStat stat = new AudioStreamStat("", -1, null, -3, null, 10L, null, null, null, 4.2);
        JsonObject payload = parse(new StatsLogRequest("app", "c1", DirectCallUserRole.CALLER, false,
            1.5, "wifi", stat).getPayload());

        // Only rtt and jitter drop negatives; a negative packet count is still sent.
        assertEquals(parse("{\"packets_lost\":-3,\"total_packets_received\":10,\"mos\":4.2}"),
            payload.getAsJsonObject("log_data").getAsJsonObject("audio"));
    }

    @Test
    public void timeoutReasonIsLowercased() {
        // The enum constant ANSWER_NOT_RECEIVED is sent lowercased, under payload.reason.
        JsonObject envelope = parse(new TimeoutRequest("c1", TimeoutRequest.Reason.ANSWER_NOT_RECEIVED).getPayload());
        assertEquals("answer_not_received", envelope.getAsJsonObject("payload").get("reason").getAsString());
    }

    @Test
    public void dialSendsConstraintsAndCustomItemsOnlyWhenPresent() {
        // Arguments ("b", true, true, false, empty map) give is_video_call true and constraints
        // audio true, video false; an empty map adds no custom_items.
        JsonObject payload = parse(new DialRequest("b", true, true, false, Collections.emptyMap()).getPayload())
            .getAsJsonObject("payload");
        assertEquals(parse("{\"callee_id\":\"b\",\"is_video_call\":true,"
            + "\"constraints\":{\"audio\":true,\"video\":false}}"), payload);

        JsonObject withItems = parse(new DialRequest("b", false, true, true,
            Collections.singletonMap("k", "v")).getPayload()).getAsJsonObject("payload");
        assertEquals(parse("{\"k\":\"v\"}"), withItems.get("custom_items"));
    }

    @Test
    public void callLogQueryStringHasLimitAndOnlyTheFiltersSet() {
        // limit is always sent; a null or empty role, end-result list or token adds nothing.
        assertEquals("limit=10", new DirectCallLogListRequest("a", null, null, 10, null).getPayload());
        assertEquals("limit=10",
            new DirectCallLogListRequest("a", null, Collections.emptyList(), 10, "").getPayload());

        DirectCallLogListRequest full = new DirectCallLogListRequest("a", DirectCallUserRole.CALLEE,
            Arrays.asList(DirectCallEndResult.COMPLETED, DirectCallEndResult.NO_ANSWER), 5, "x+y=/z");
        // The role and end results are lowercased, the results are joined by commas, and the token
        // is URL-encoded, so x+y=/z becomes x%2By%3D%2Fz.
        assertEquals("limit=5&my_role=callee&end_results=completed,no_answer&token=x%2By%3D%2Fz",
            full.getPayload());
    }
}
