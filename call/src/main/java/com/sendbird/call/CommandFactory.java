/*
 * Turns raw JSON text into typed Command objects. An API reply body that carries cmd goes through
 * the call-command path; otherwise the class of the originating request picks the Gson response
 * class. Call envelopes are routed by cmd and type to a reply, push or error class after
 * request_id and message_id are copied into the payload. Every failure path prints the stack trace
 * and returns null, so callers get null for malformed, unknown or unparseable input.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.Gson;
import com.sendbird.call.shadow.com.google.gson.JsonObject;
import com.sendbird.call.shadow.com.google.gson.JsonParser;

class CommandFactory {
    /**
     * Shared with request classes, which use it to turn their payload objects into strings.
     */
    static final Gson sGson = new Gson();

    // region Parse
    private static JsonObject parseJson(String json) {
        // Returns null when the text is not valid JSON or its top level is not an object, such as
        // an array or a bare string.
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The request argument matters only for bodies without cmd; a body with cmd is treated as a
     * call command whatever request produced it.
     */
    static Command parseApiCommand(Request request, String json) {
        JsonObject jsonObject = parseJson(json);
        if (jsonObject == null) {
            return null;
        }

        if (jsonObject.has("cmd")) {
            return parseCallCommand(jsonObject);
        }

        // A request type not listed here falls through and yields null, as does a Gson failure on
        // a mismatched body.
        try {
            if (request instanceof AuthenticateRequest) {
                return sGson.fromJson(json, AuthenticateResponse.class);
            } else if (request instanceof DirectCallLogListRequest) {
                return sGson.fromJson(json, DirectCallLogListResponse.class);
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
            } else if (request instanceof StatsLogRequest) {
                return sGson.fromJson(json, StatsLogResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * String form of the routing below; invalid JSON returns null before any routing.
     */
    static Command parseCallCommand(String json) {
        JsonObject jsonObject = parseJson(json);
        if (jsonObject == null) {
            return null;
        }

        return parseCallCommand(jsonObject);
    }

    /**
     * Routes one envelope to a Command class; for example
     * {"cmd":"CALL","type":"cancel_ack","request_id":"r1","payload":{...}} becomes a
     * CancelResponse parsed from the payload with request_id r1 added.
     */
    static Command parseCallCommand(JsonObject obj) {
        try {
            // An error flag set to true wins over cmd and type, and ErrorResponse is parsed from
            // the whole envelope rather than from its payload.
            boolean isError = obj.has("error") && obj.get("error").getAsBoolean();
            if (isError) {
                return sGson.fromJson(obj, ErrorResponse.class);
            }

            // Missing envelope fields default to empty strings, so an envelope without cmd reaches
            // the final else and returns null.
            String requestId = obj.has("request_id") ? obj.get("request_id").getAsString() : "";
            String command = obj.has("cmd") ? obj.get("cmd").getAsString() : "";
            String type = obj.has("type") ? obj.get("type").getAsString() : "";
            String messageId = obj.has("message_id") ? obj.get("message_id").getAsString() : "";
            // A missing payload becomes an empty object so the id copy below still has somewhere
            // to go.
            JsonObject data = obj.has("payload") ? obj.get("payload").getAsJsonObject() : new JsonObject();

            // The ids live on the envelope but the model classes read them from the payload, so
            // they are copied in; this changes the parsed payload and overwrites any payload keys
            // of the same name.
            data.addProperty("request_id", requestId);
            data.addProperty("message_id", messageId);

            // Each cmd has its own type table; cancel maps to a push while cancel_ack maps to the
            // reply, and an unknown type returns null.
            if (command.equals("CALL")) {
                switch (type) {
                    case "dial_ack":
                        return sGson.fromJson(data, DialResponse.class);
                    case "dial":
                        return sGson.fromJson(data, DialPushCommand.class);

                    case CancelResponse.TYPE:
                        return sGson.fromJson(data, CancelResponse.class);
                    case CancelPushCommand.TYPE:
                        return sGson.fromJson(data, CancelPushCommand.class);

                    case AcceptResponse.TYPE:
                        return sGson.fromJson(data, AcceptResponse.class);
                    case AcceptPushCommand.TYPE:
                        return sGson.fromJson(data, AcceptPushCommand.class);

                    case "other_device_accepted":
                        return sGson.fromJson(data, OtherDeviceAcceptedPushCommand.class);

                    case "decline_ack":
                        return sGson.fromJson(data, DeclineResponse.class);
                    case "decline":
                        return sGson.fromJson(data, DeclinePushCommand.class);

                    case "end_ack":
                        return sGson.fromJson(data, EndResponse.class);
                    case "end":
                        return sGson.fromJson(data, EndPushCommand.class);

                    case "no_answer_ack":
                        return sGson.fromJson(data, NoAnswerResponse.class);
                    case "no_answer":
                        return sGson.fromJson(data, NoAnswerPushCommand.class);

                    case "timeout_ack":
                        return sGson.fromJson(data, TimeoutResponse.class);
                    case "timeout":
                        return sGson.fromJson(data, TimeoutPushCommand.class);

                    case "connection_lost_ack":
                        return sGson.fromJson(data, ConnectionLostResponse.class);
                    case ConnectionLostPushCommand.TYPE:
                        return sGson.fromJson(data, ConnectionLostPushCommand.class);

                    case "unknown_end_ack":
                        return sGson.fromJson(data, UnknownEndResponse.class);
                    case "unknown_end":
                        return sGson.fromJson(data, UnknownEndPushCommand.class);

                    default:
                        return null;
                }
            } else if (command.equals("SGNL")) {
                switch (type) {
                    case "offer":
                        return sGson.fromJson(data, OfferPushCommand.class);
                    case AnswerPushCommand.TYPE:
                        return sGson.fromJson(data, AnswerPushCommand.class);
                    case CandidatePushCommand.TYPE:
                        return sGson.fromJson(data, CandidatePushCommand.class);
                    case "remove_candidates":
                        return sGson.fromJson(data, RemoveCandidatesPushCommand.class);

                    default:
                        return null;
                }
            } else if (command.equals("COMM")) {
                switch (type) {
                    case AudioStatusPushCommand.TYPE:
                        return sGson.fromJson(data, AudioStatusPushCommand.class);

                    case "video":
                        return sGson.fromJson(data, VideoStatusPushCommand.class);

                    case "custom_items_update":
                        return sGson.fromJson(data, UpdateCustomItemsPushCommand.class);

                    case "custom_items_delete":
                        return sGson.fromJson(data, DeleteCustomItemsPushCommand.class);

                    default:
                        return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any Gson or cast failure, such as a payload that is not an object, is logged here
            // and turned into null.
            e.printStackTrace();
            return null;
        }
    }
    // endregion
}
