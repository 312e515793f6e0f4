package com.aliyun.auikits.aiagent;

import org.json.JSONObject;

public class ARTCAICallBase {

    public enum ARTCAICallSDKEnv {
        /**
         * 自动判断。
         */
        AUTO,
        /**
         * 中国环境。
         */
        CN,
        /**
         * 海外环境。
         */
        OVERSEA
    }

    /**
     * Process-wide static settings shared by every call. AUTO leaves the environment choice to
     * automatic detection.
     */
    public static ARTCAICallSDKEnv sdkEnv = ARTCAICallSDKEnv.AUTO;
    public static boolean isEnableBurst = false;
    /**
     * 自定义的数据
     */
    public static JSONObject artcDefaultExtras = null;
    /**
     * The app server that generateShareAgentChat asks for a shared agent's token.
     */
    public static String appServerHost = "https://backend.example";

}
