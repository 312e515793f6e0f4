// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;

public interface ImSdkListener {
    void onConnectSuccess();

    void onConnectFailed(Error error);

    void onDisconnect(int code);

    void onTokenExpired(ImTokenCallback callback);
}
