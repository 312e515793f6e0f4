// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction.stream;

import com.aliyun.im.interaction.ImUser;

/** One frame of a stream that another user sends to this one. */
public class ImStreamMessage {
    private final String messageId;
    private final ImUser sender;
    private final ImStreamData data;

    public ImStreamMessage(String messageId, ImUser sender, ImStreamData data) {
        this.messageId = messageId;
        this.sender = sender;
        this.data = data;
    }

    public String getMessageId() {
        return messageId;
    }

    public ImUser getSender() {
        return sender;
    }

    public ImStreamData getData() {
        return data;
    }
}
