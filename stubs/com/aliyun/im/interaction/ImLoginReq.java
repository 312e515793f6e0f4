// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

public class ImLoginReq {
    public ImUser user = new ImUser(null);
    public ImAuth userAuth;
}
