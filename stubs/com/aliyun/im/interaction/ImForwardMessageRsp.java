// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

public class ImForwardMessageRsp {
    private final String data;

    public ImForwardMessageRsp(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
