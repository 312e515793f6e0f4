// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

public class ImAttachmentReq {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_FILE = 4;

    public final String id;
    public final String name;
    public final String path;
    public final int type;
    public String extra;

    private ImAttachmentReq(String id, String name, String path, int type) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.type = type;
    }

    public static ImAttachmentReq CreateImageAttachment(String id, String name, String path) {
        return new ImAttachmentReq(id, name, path, TYPE_IMAGE);
    }

    public static ImAttachmentReq CreateAudioAttachment(String id, String name, String path) {
        return new ImAttachmentReq(id, name, path, TYPE_AUDIO);
    }

    public static ImAttachmentReq CreateVideoAttachment(String id, String name, String path) {
        return new ImAttachmentReq(id, name, path, TYPE_VIDEO);
    }

    public static ImAttachmentReq CreateFileAttachment(String id, String name, String path) {
        return new ImAttachmentReq(id, name, path, TYPE_FILE);
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
