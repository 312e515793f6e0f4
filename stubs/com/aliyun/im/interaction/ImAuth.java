// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

public class ImAuth {
    public String nonce;
    public String role;
    /** Expiry of the token, in seconds since the epoch. */
    public long timestamp;
    public String token;
}
