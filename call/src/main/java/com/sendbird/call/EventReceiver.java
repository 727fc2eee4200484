/*
 * Socket commands go straight to dispatch, while FCM payloads are first parsed by CommandFactory.
 * Both paths meet in dispatch, which filters repeated FCM commands by message id and hands every
 * other command to the EventDispatcher.
 */
package com.sendbird.call;

import android.content.Context;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Takes pushed commands from the socket and from FCM and hands each on once: the same push can
 * arrive both ways, and its message id tells the copies apart.
 */
class EventReceiver {
    private Context mContext;
    private EventDispatcher mEventDispatcher;
    /**
     * Ids of FCM commands already dispatched. add is atomic on this synchronized set, so when two
     * copies arrive at once only one of them passes.
     */
    private Set<String> mHandledMessageIds = Collections.synchronizedSet(new HashSet<>());

    EventReceiver(Context context, EventDispatcher eventDispatcher) {
        mContext = context;
        mEventDispatcher = eventDispatcher;
    }

    void onWebSocketCommandReceived(WebSocketPushCommand command) {
        dispatch(command);
    }

    void onFcmPushMessageReceived(JsonObject push) {
        Command command = CommandFactory.parseCallCommand(push);
        // A null result or a parse result that isn't a push command is logged and dropped.
        if (command instanceof PushCommand) {
            dispatch(command);
        } else {
            Logger.e("[EventReceiver] Failed to parse the push message into a command.");
        }
    }

    void dispatch(Command command) {
        if (command instanceof FcmPushCommand) {
            String messageId = ((FcmPushCommand) command).getMessageId();
            // Commands with a null or empty id are never checked for repeats, so every copy of
            // them is dispatched.
            if (messageId != null && messageId.length() > 0 && !mHandledMessageIds.add(messageId)) {
                Logger.d("[EventReceiver] Already handled message: " + messageId);
                return;
            }
        }

        mEventDispatcher.dispatch(command);
    }
}
