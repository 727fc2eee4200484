/*
 * Turns JSON text from the server into Command objects. parseApiCommand reads replies to API
 * requests and picks the response class from the runtime type of the request that was sent, unless
 * the body has a cmd field. parseCallCommand sorts messages by their cmd and type fields into
 * CALL, SGNL and COMM groups and maps each type to its own class. Before mapping, it copies
 * request_id and message_id into the payload. Every parse failure is printed and ends in null, so
 * callers must handle a null result.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.Gson;
import com.sendbird.call.shadow.com.google.gson.JsonObject;
import com.sendbird.call.shadow.com.google.gson.JsonParser;

class CommandFactory {
    /**
     * Shared with the request classes, which serialize their payloads with it; a Gson instance can
     * be used from several threads.
     */
    final static Gson sGson = new Gson();

    /**
     * Returns null, after printing the stack trace, when the text is not valid JSON or its top
     * level is not an object, for example a bare array.
     */
    private static JsonObject parseJson(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    static Command parseApiCommand(Request request, String json) {
        JsonObject jsonObject = parseJson(json);
        if (jsonObject == null) return null;

        // Any body with a cmd field is read as a call command, whatever request it answers, so the
        // instanceof chain below is never reached for it.
        if (jsonObject.has("cmd")) {
            return parseCallCommand(jsonObject);
        }

        // A request type not listed below falls through to null, as does a body that Gson cannot
        // map onto the chosen class.
        try {
            if (request instanceof AuthenticateRequest) {
                return sGson.fromJson(json, AuthenticateResponse.class);
            } else if (request instanceof DirectCallLogListRequest) {
                return sGson.fromJson(json,  DirectCallLogListResponse.class);
            } else if (request instanceof RegisterPushTokenRequest) {
                return sGson.fromJson(json, RegisterPushTokenResponse.class);
            } else if (request instanceof UnregisterPushTokenRequest) {
                return sGson.fromJson(json, UnregisterPushTokenResponse.class);
            } else if (request instanceof UnregisterAllPushTokensRequest) {
                return sGson.fromJson(json, UnregisterAllPushTokensResponse.class);
            } else if (request instanceof UpdateCustomItemsRequest) {
                return sGson.fromJson(json, UpdateCustomItemsResponse.class);
            } else if (request instanceof DeleteCustomItemsRequest) {
                return sGson.fromJson(json, DeleteCustomItemsResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    static Command parseCallCommand(String json) {
        JsonObject jsonObject = parseJson(json);
        if (jsonObject == null) return null;

        return parseCallCommand(jsonObject);
    }

    static Command parseCallCommand(JsonObject obj) {
        try {
            // Checked first: an object whose error field is true is read whole as an
            // ErrorResponse, so its ids stay at the top level instead of being copied into a
            // payload. An error field that is not a boolean throws, and the catch turns that into
            // null.
            boolean isError = obj.has("error") && obj.get("error").getAsBoolean();
            if (isError) {
                return sGson.fromJson(obj, ErrorResponse.class);
            }

            // Missing fields default to empty strings, which match no group below, so a message
            // without cmd or type returns null.
            String requestId = obj.has("request_id") ? obj.get("request_id").getAsString() : "";
            String cmd = obj.has("cmd") ? obj.get("cmd").getAsString() : "";
            String type = obj.has("type") ? obj.get("type").getAsString() : "";
            String messageId = obj.has("message_id") ? obj.get("message_id").getAsString() : "";
            // A missing payload becomes a new empty object so the two ids can still be added. A
            // payload that is not an object makes getAsJsonObject throw, and the catch returns
            // null.
            JsonObject payload = obj.has("payload") ? obj.get("payload").getAsJsonObject() : new JsonObject();

            // The ids are copied in because only the payload is mapped to the result class. This
            // changes the payload object held inside obj as well. For example, {cmd:CALL,
            // type:dial_ack, request_id:r1, payload:{...}} becomes a DialResponse read from the
            // payload plus request_id r1 and an empty message_id.
            payload.addProperty("request_id", requestId);
            payload.addProperty("message_id", messageId);

            // Most CALL events have a plain form mapped to a push command and an _ack form mapped
            // to a response; other_device_accepted has only the push form.
            if (cmd.equals("CALL")) {
                switch (type) {
                    case "dial_ack":
                        return sGson.fromJson(payload, DialResponse.class);
                    case "dial":
                        return sGson.fromJson(payload, DialPushCommand.class);
                    case "cancel_ack":
                        return sGson.fromJson(payload, CancelResponse.class);
                    case "cancel":
                        return sGson.fromJson(payload, CancelPushCommand.class);
                    case "accept_ack":
                        return sGson.fromJson(payload, AcceptResponse.class);
                    case "accept":
                        return sGson.fromJson(payload, AcceptPushCommand.class);
                    case "other_device_accepted":
                        return sGson.fromJson(payload, OtherDeviceAcceptedPushCommand.class);
                    case "decline_ack":
                        return sGson.fromJson(payload, DeclineResponse.class);
                    case "decline":
                        return sGson.fromJson(payload, DeclinePushCommand.class);
                    case "end_ack":
                        return sGson.fromJson(payload, EndResponse.class);
                    case "end":
                        return sGson.fromJson(payload, EndPushCommand.class);
                    case "no_answer_ack":
                        return sGson.fromJson(payload, NoAnswerResponse.class);
                    case "no_answer":
                        return sGson.fromJson(payload, NoAnswerPushCommand.class);
                    case "timeout_ack":
                        return sGson.fromJson(payload, TimeoutResponse.class);
                    case "timeout":
                        return sGson.fromJson(payload, TimeoutPushCommand.class);
                    case "connection_lost_ack":
                        return sGson.fromJson(payload, ConnectionLostResponse.class);
                    case "connection_lost":
                        return sGson.fromJson(payload, ConnectionLostPushCommand.class);
                    case "unknown_end_ack":
                        return sGson.fromJson(payload, UnknownEndResponse.class);
                    case "unknown_end":
                        return sGson.fromJson(payload, UnknownEndPushCommand.class);
                }
            } else if (cmd.equals("SGNL")) {
                switch (type) {
                    case "offer":
                        return sGson.fromJson(payload, OfferPushCommand.class);
                    case "answer":
                        return sGson.fromJson(payload, AnswerPushCommand.class);
                    case "candidate":
                        return sGson.fromJson(payload, CandidatePushCommand.class);
                    case "remove_candidates":
                        return sGson.fromJson(payload, RemoveCandidatesPushCommand.class);
                }
            } else if (cmd.equals("COMM")) {
                switch (type) {
                    case "audio":
                        return sGson.fromJson(payload, AudioStatusPushCommand.class);
                    case "video":
                        return sGson.fromJson(payload, VideoStatusPushCommand.class);
                    case "custom_items_update":
                        return sGson.fromJson(payload, UpdateCustomItemsPushCommand.class);
                    case "custom_items_delete":
                        return sGson.fromJson(payload, DeleteCustomItemsPushCommand.class);
                }
            }

            // Reached for a known cmd with an unlisted type, or for an unknown cmd.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
