// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

public class ImForwardMessageReq {
    public final String receiverId;
    public final String data;

    private ImForwardMessageReq(String receiverId, String data) {
        this.receiverId = receiverId;
        this.data = data;
    }

    public static class Builder {
        private final String receiverId;
        private final String data;

        public Builder(String receiverId, String data) {
            this.receiverId = receiverId;
            this.data = data;
        }

        public ImForwardMessageReq build() {
            return new ImForwardMessageReq(receiverId, data);
        }
    }
}
