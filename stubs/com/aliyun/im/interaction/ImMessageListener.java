// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

import com.aliyun.im.interaction.stream.ImStreamMessage;

public interface ImMessageListener {
    void onRecvC2cMessage(ImMessage msg);

    void onReceiveStreamMessage(ImStreamMessage message);

    void onStreamMessageEnd(String messageId, int endCode, int subCode, String subMsg);
}
