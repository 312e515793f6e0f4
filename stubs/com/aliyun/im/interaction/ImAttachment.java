// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

/**
 * An uploaded attachment: its type is one of ImAttachmentReq's TYPE_ values.
 */
public class ImAttachment {
    private final String id;
    private final String name;
    private final int type;
    private final String url;
    private final long size;

    public ImAttachment(String id, String name, int type, String url, long size) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.url = url;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }
}
