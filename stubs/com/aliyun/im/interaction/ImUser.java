// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

public class ImUser {
    public String userId;

    public ImUser(String userId) {
        this.userId = userId;
    }
}
