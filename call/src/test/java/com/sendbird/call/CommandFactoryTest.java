/*
 * Tests that CommandFactory turns JSON envelopes and HTTP reply bodies into the right Command
 * subclass and reads their fields. parseCallCommand chooses the class from the cmd and type pair,
 * returns an ErrorResponse when error is true, and returns null for an unknown pair.
 * parseApiCommand chooses from the request class unless the body has a cmd, in which case it is
 * read as a call envelope. The JSON is written with single quotes and turned into real JSON by q
 * before parsing.
 */
package com.sendbird.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Envelopes as the server sends them, turned into commands by CommandFactory.
 */
public class CommandFactoryTest {
    /**
     * USER_A has a nickname and USER_B does not, so tests read getNickname only from A.
     */
    private static final String USER_A = "{'user_id':'a','nickname':'A'}";
    private static final String USER_B = "{'user_id':'b'}";
    /**
     * A full ended-call log reused by several tests; its end_result word appears once, so a
     * replace of that word changes only the result.
     */
    private static final String ENDED_CALL = "{'call_id':'c1','is_video_call':true,'caller':" + USER_A
        + ",'callee':" + USER_B + ",'ended_by':" + USER_B + ",'duration':4200,'end_result':'completed'}";

    /** Test JSON is written with single quotes for readability. */
    private static String q(String json) {
        // Every single quote becomes a double quote, so a value in the test JSON cannot contain an
        // apostrophe.
        return json.replace('\'', '"');
    }

    @Test
    public void callAckBecomesResponseCarryingEnvelopeRequestId() {
        // The request_id sits on the envelope, not in the payload, yet the response exposes it
        // beside the payload fields.
        Command command = CommandFactory.parseCallCommand(q("{'request_id':'r1','cmd':'CALL','type':'dial_ack',"
            + "'payload':{'call_id':'c1','is_video_call':true,'caller':" + USER_A + ",'callee':" + USER_B + "}}"));

        DialResponse response = (DialResponse) command;
        assertEquals("r1", response.getRequestId());
        assertEquals("c1", response.getCallId());
        assertTrue(response.isVideoCall());
        assertEquals("A", response.getCaller().getNickname());
        assertEquals("b", response.getCallee().getUserId());
    }

    @Test
    public void callPushCopiesMessageIdIntoPayload() {
        // message_id is also on the envelope, outside payload, and still ends up on the push
        // command.
        Command command = CommandFactory.parseCallCommand(q("{'cmd':'CALL','type':'dial','message_id':'m1',"
            + "'payload':{'call_id':'c1','is_video_call':false,'caller':" + USER_A + ",'callee':" + USER_B + ","
            + "'custom_items':{'k':'v'},'constraints':{'audio':true,'video':false},"
            + "'turn_credential':{'turn_urls':['turn:h:3478'],'username':'u','password':'p'}}}"));

        DialPushCommand push = (DialPushCommand) command;
        assertEquals("m1", push.getMessageId());
        assertEquals("c1", push.getCallId());
        assertEquals("v", push.getCustomItems().get("k"));
        assertTrue(push.getConstraints().getAudioConstraints());
        assertFalse(push.getConstraints().getVideoConstraints());
        assertEquals(Collections.singletonList("turn:h:3478"), push.getTurnCredential().getTurnUrls());
    }

    @Test
    public void endingPushCarriesServerCallLog() {
        // duration 4200 is read as the long 4200, and end_result 'completed' as
        // DirectCallEndResult.COMPLETED.
        Command command = CommandFactory.parseCallCommand(q("{'cmd':'CALL','type':'end','message_id':'m2',"
            + "'payload':{'call_id':'c1','ended_call':" + ENDED_CALL + "}}"));

        DirectCallLog log = ((EndPushCommand) command).getEndedCallLog();
        assertEquals(DirectCallEndResult.COMPLETED, log.getEndResult());
        assertEquals("b", log.getEndedBy().getUserId());
        assertEquals(4200L, log.getDuration());
    }

    @Test
    public void signallingAndCommunicationTypesHaveTheirOwnClasses() {
        // SGNL and COMM envelopes map to their own classes too; sdp is read as a plain string.
        OfferPushCommand offer = (OfferPushCommand) CommandFactory.parseCallCommand(
            q("{'cmd':'SGNL','type':'offer','message_id':'m3','payload':{'call_id':'c1','sdp':'xyz'}}"));
        assertEquals("xyz", offer.getSdp());

        DeleteCustomItemsPushCommand deleted = (DeleteCustomItemsPushCommand) CommandFactory.parseCallCommand(
            q("{'cmd':'COMM','type':'custom_items_delete','message_id':'m4','payload':{'call_id':'c1',"
                + "'custom_items':{'keep':'1'},'deleted':['gone'],'affected_at':1700}}"));
        assertEquals(Collections.singletonList("gone"), deleted.getDeletedKeys());
        assertEquals("1", deleted.getCustomItems().get("keep"));
        assertEquals(1700L, deleted.getAffectedAt());
    }

    @Test
    public void errorEnvelopeBecomesErrorResponseWhateverItsType() {
        // error true wins over cmd and type: even a dial_ack type gives an ErrorResponse carrying
        // code, message and request_id.
        Command command = CommandFactory.parseCallCommand(q("{'error':true,'code':400108,"
            + "'message':'Call not found.','request_id':'r9','cmd':'CALL','type':'dial_ack'}"));

        ErrorResponse error = (ErrorResponse) command;
        assertEquals("r9", error.getRequestId());
        assertEquals(400108, error.getCode());
        assertEquals("Call not found.", error.getMessage());
    }

    @Test
    public void unknownTypeOrCommandGivesNull() {
        assertNull(CommandFactory.parseCallCommand(q("{'cmd':'CALL','type':'teleport','payload':{}}")));
        // A type is only known under its own cmd.
        assertNull(CommandFactory.parseCallCommand(q("{'cmd':'SGNL','type':'audio','payload':{}}")));
        // An unknown cmd also gives null, even with a type that CALL knows.
        assertNull(CommandFactory.parseCallCommand(q("{'cmd':'XYZ','type':'dial','payload':{}}")));
    }

    @Test
    public void apiReplyIsPickedByRequestClass() {
        // The body has no cmd, so the request's class alone decides that an AuthenticateResponse
        // is built.
        Command command = CommandFactory.parseApiCommand(new AuthenticateRequest("app", "a", "t", null, false),
            q("{'user':" + USER_A + ",'sbcall_session_token':'s1'}"));

        AuthenticateResponse response = (AuthenticateResponse) command;
        assertEquals("s1", response.getSessionToken());
        assertEquals("a", response.getCurrentUser().getUserId());
    }

    @Test
    public void callLogListReplyDecodesLogsAndEndResults() {
        DirectCallLogListRequest request = new DirectCallLogListRequest("a", null, null, 10, null);
        // ended_by null gives a null getEndedBy, and end_result 'no_answer' becomes NO_ANSWER.
        String otherLog = "{'call_id':'c0','caller':" + USER_B + ",'callee':" + USER_A
            + ",'ended_by':null,'duration':0,'end_result':'no_answer'}";

        Command command = CommandFactory.parseApiCommand(request,
            q("{'calls':[" + ENDED_CALL + "," + otherLog + "],'next':'n1','has_next':true}"));

        DirectCallLogListResponse response = (DirectCallLogListResponse) command;
        List<DirectCallLog> logs = response.getCallLogs();
        // Logs keep the order of the calls array.
        assertEquals(Arrays.asList("c1", "c0"), Arrays.asList(logs.get(0).getCallId(), logs.get(1).getCallId()));
        assertEquals(DirectCallEndResult.COMPLETED, logs.get(0).getEndResult());
        assertEquals(DirectCallEndResult.NO_ANSWER, logs.get(1).getEndResult());
        assertTrue(logs.get(0).isVideoCall());
        assertNull(logs.get(1).getEndedBy());
        assertEquals("n1", response.getNextToken());
        assertTrue(response.hasNext());
    }

    @Test
    public void apiReplyWithCmdIsParsedAsCallEnvelope() {
        // A call request sent over HTTP gets its ack as the reply body.
        Command command = CommandFactory.parseApiCommand(new DeclineRequest("c1"),
            q("{'request_id':'r2','cmd':'CALL','type':'decline_ack','payload':{'call_id':'c1','ended_call':"
                + ENDED_CALL.replace("completed", "declined") + "}}"));

        DeclineResponse response = (DeclineResponse) command;
        assertEquals("r2", response.getRequestId());
        assertEquals(DirectCallEndResult.DECLINED, response.getEndedCallLog().getEndResult());
    }
}
