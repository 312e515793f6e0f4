// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

import com.aliyun.im.interaction.stream.ImStreamReceiverType;

public class ImRejectStreamMessageReq {
    public final String streamId;

    private ImRejectStreamMessageReq(String streamId) {
        this.streamId = streamId;
    }

    public static class Builder {
        private final String streamId;

        public Builder(String streamId, ImStreamReceiverType receiverType) {
            this.streamId = streamId;
        }

        /** The sender is told nothing beyond the stop, so code and text go nowhere. */
        public Builder rejectCode(byte code) {
            return this;
        }

        public Builder rejectMsg(String msg) {
            return this;
        }

        public ImRejectStreamMessageReq build() {
            return new ImRejectStreamMessageReq(streamId);
        }
    }
}
