// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

public class ImSdkConfig {
    public String deviceId;
    public String appId;
    public String appSign;
    public ImAreaCode areaCode = ImAreaCode.DEFAULT;
}
