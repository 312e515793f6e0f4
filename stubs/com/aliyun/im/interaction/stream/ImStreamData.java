// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction.stream;

public class ImStreamData {
    private final byte[] byteData;

    public ImStreamData(byte[] byteData) {
        this.byteData = byteData;
    }

    public byte[] getByteData() {
        return byteData;
    }
}
