// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.stream.ImStreamData;
import com.aliyun.im.interaction.stream.ImStreamMessage;
import com.aliyun.im.interaction.stream.ImStreamSender;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AgentServer;

/**
 * Streams and forwarded messages between the logged-in user and the agents. Outgoing streams and
 * forwarded messages go to the agent stand-in; its reply streams come back here and reach the
 * listeners on the main looper, in order.
 */
public class ImMessageManager {
    public static final int ERROR_NOT_LOGIN = 1001;
    public static final int ERROR_STREAM_NOT_OPEN = 1002;

    private final AliVCIMEngine engine;
    private final List<ImMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> openReplies = ConcurrentHashMap.newKeySet();

    public ImMessageManager(AliVCIMEngine engine) {
        this.engine = engine;
    }

    public void addMessageListener(ImMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(ImMessageListener listener) {
        listeners.remove(listener);
    }

    public void clear() {
        listeners.clear();
        openReplies.clear();
    }

    public void createStreamMessage(ImCreateStreamMessageReq req, ImSdkValueCallback<ImStreamSender> callback) {
        if (!engine.isLogin()) {
            engine.post(() -> callback.onFailure(new Error(ERROR_NOT_LOGIN, "not logged in")));
            return;
        }
        ImStreamSender sender = new ImStreamSender(UUID.randomUUID().toString(), req.listener,
                (s, frames, attachments) -> {
                    engine.post(() -> s.getListener().onStreamEnd(s.getStreamId(), 0, 0, ""));
                    AgentServer.instance().onStream(req.receiverId, frames, attachments);
                });
        engine.post(() -> callback.onSuccess(sender));
    }

    public void rejectStreamMessage(ImRejectStreamMessageReq req, ImSdkCallback callback) {
        boolean wasOpen = openReplies.remove(req.streamId);
        engine.post(() -> {
            if (wasOpen) {
                callback.onSuccess();
            } else {
                callback.onFailure(new Error(ERROR_STREAM_NOT_OPEN, "stream " + req.streamId + " is not open"));
            }
        });
    }

    public void forwardCustomMessage(ImForwardMessageReq req, ImSdkValueCallback<ImForwardMessageRsp> callback) {
        if (!engine.isLogin()) {
            engine.post(() -> callback.onFailure(new Error(ERROR_NOT_LOGIN, "not logged in")));
            return;
        }
        String answer = AgentServer.instance().onForward(req.receiverId, req.data);
        engine.post(() -> callback.onSuccess(new ImForwardMessageRsp(answer)));
    }

    /** The service side: opens a reply stream from an agent to the logged-in user. */
    public String openReplyStream() {
        String messageId = UUID.randomUUID().toString();
        openReplies.add(messageId);
        return messageId;
    }

    /** Sends one frame of a reply stream; false once the user has rejected it. */
    public boolean sendReplyFrame(String senderId, String messageId, byte[] frame) {
        if (!openReplies.contains(messageId)) {
            return false;
        }
        ImStreamMessage message = new ImStreamMessage(messageId, new ImUser(senderId), new ImStreamData(frame));
        engine.post(() -> {
            if (openReplies.contains(messageId)) {
                for (ImMessageListener listener : listeners) {
                    listener.onReceiveStreamMessage(message);
                }
            }
        });
        return true;
    }

    public void endReplyStream(String messageId) {
        engine.post(() -> {
            if (openReplies.remove(messageId)) {
                for (ImMessageListener listener : listeners) {
                    listener.onStreamMessageEnd(messageId, 0, 0, "");
                }
            }
        });
    }
}
