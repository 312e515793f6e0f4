// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

/** Group state handed over after a reconnect; in-process there are no groups. */
public class ImGroupInfo {
}
