// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

import java.util.function.Supplier;

/** Hands the SDK a fresh token after onTokenExpired. */
public interface ImTokenCallback {
    void onSuccess(Supplier<ImAuth> auth);
}
