// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

public class ImAttachmentProgress {
    /** Percent uploaded, 0 to 100. */
    public int progress;

    public ImAttachmentProgress(int progress) {
        this.progress = progress;
    }
}
