package com.aliyun.auikits.aiagent.debug;

/**
 * Debug switches for the ARTC AI call engine.
 */
public class ARTCAICallEngineDebuger {

    private static final String TAG = "ARTCAICallEngineDebuger";

    /**
     * These are public, mutable static fields with no synchronization, so a change made on one
     * thread has no guaranteed visibility on another.
     */
    public static boolean enableDumpData = false;
    public static boolean enableUserSpecifiedAudioTips = false;
    public static boolean enableLabEnvironment = false;
    /**
     * This is the only switch that starts on; the other three default to off.
     */
    public static boolean enableAecPlugin = true;
}
