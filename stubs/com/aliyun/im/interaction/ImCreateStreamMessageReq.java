// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

import com.aliyun.im.interaction.stream.ImStreamDataType;
import com.aliyun.im.interaction.stream.ImStreamReceiverType;
import com.aliyun.im.interaction.stream.ImStreamSender;

public class ImCreateStreamMessageReq {
    public final String receiverId;
    public final ImStreamSender.OnStreamListener listener;

    private ImCreateStreamMessageReq(Builder builder) {
        receiverId = builder.receiverId;
        listener = builder.listener;
    }

    public static class Builder {
        private final String receiverId;
        private ImStreamSender.OnStreamListener listener;

        public Builder(String receiverId) {
            this.receiverId = receiverId;
        }

        /** Streams always go to the receiver's registered address here. */
        public Builder receiverType(ImStreamReceiverType receiverType) {
            return this;
        }

        /** Frames are carried as given, whatever the type. */
        public Builder dataType(ImStreamDataType dataType) {
            return this;
        }

        public Builder listener(ImStreamSender.OnStreamListener listener) {
            this.listener = listener;
            return this;
        }

        public ImCreateStreamMessageReq build() {
            return new ImCreateStreamMessageReq(this);
        }
    }
}
