/*
 * Static helpers for the audio code. They cover a sample-rate setting kept behind the class lock,
 * Android API-level checks, permission and AudioManager lookups, readable names for Bluetooth and
 * audio-focus constants in logs, and a thread join that keeps going when interrupted. The
 * sample-rate fields are the only mutable state, and every method that reads or writes them is
 * synchronized on the class. The other methods are stateless and can be called from any thread in
 * any order.
 */
package com.aliyun.auikits.aiagent.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.SystemClock;

/**
 * Utility class for ARTC audio related operations.
 */
public final class ARTCAudioUtils {

    private static final String TAG = "ARTCAudioUtils";

    /**
     * 16000 Hz is the starting value for both the default rate and the manual rate until
     * setManualConfigSampleRate changes the manual one.
     */
    private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;
    private static int defaultSampleRateHz = DEFAULT_SAMPLE_RATE_HZ;
    private static boolean isDefaultSampleRateOverridden = false;
    private static boolean useManualConfigSampleRate = false;
    private static int manualConfigSampleRate = DEFAULT_SAMPLE_RATE_HZ;

    /**
     * Both fields are written under the class lock, so a caller that goes through the synchronized
     * getters never sees a flag from one call and a rate from another. The rate is stored even
     * when isManualConfig is false, and it is not range-checked.
     */
    public static synchronized void setManualConfigSampleRate(boolean isManualConfig, int sampleRate) {
        useManualConfigSampleRate = isManualConfig;
        manualConfigSampleRate = sampleRate;
    }

    public static synchronized boolean isUseManualConfigSampleRate() {
        return useManualConfigSampleRate;
    }

    /**
     * Returns the last stored rate whether or not the manual flag is set, so callers should check
     * isUseManualConfigSampleRate first.
     */
    public static synchronized int getManualConfigSampleRate() {
        return manualConfigSampleRate;
    }

    public static synchronized boolean isDefaultSampleRateOverridden() {
        return isDefaultSampleRateOverridden;
    }

    public static synchronized int getDefaultSampleRateHz() {
        return defaultSampleRateHz;
    }

    /**
     * SDK_INT is read once when the class initializes, and every running...OrHigher check compares
     * against this cached value.
     */
    private static final int BUILD_VERSION_SDK_INT = Build.VERSION.SDK_INT;

    public static boolean runningOnJellyBeanMR1OrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean runningOnJellyBeanMR2OrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean runningOnLollipopOrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean runningOnMarshmallowOrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean runningOnNougatOrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns text such as "@[name=main, id=1]" for tagging log lines with the calling thread.
     */
    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    /**
     * Checks the permission for this process's own pid and uid. Anything other than
     * PERMISSION_GRANTED, including a denial, gives false.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Throws IllegalStateException rather than using a Java assert, so the check runs whether or
     * not assertions are enabled.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Expected condition to be true");
        }
    }

    /**
     * An interrupt ends the sleep early and sets the thread's interrupt flag again, so callers can
     * still detect it.
     */
    public static void threadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * AcousticEchoCanceler exists only from API 18 (JELLY_BEAN_MR2), so older devices return false
     * without touching the class. Any exception thrown by the availability query also gives false.
     */
    public static boolean BuiltInAECIsAvailable() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return false;
            } else {
                return AcousticEchoCanceler.isAvailable();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unrecognised state values map to "INVALID" instead of throwing.
     */
    public static String bluetoothStateToString(int state) {
        switch(state) {
            case BluetoothAdapter.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothAdapter.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothAdapter.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothAdapter.STATE_DISCONNECTING:
                return "DISCONNECTING";
            case BluetoothAdapter.STATE_OFF:
                return "OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "TURNING_OFF";
            default:
                return "INVALID";
        }
    }

    /**
     * Unrecognised focus values map to "AUDIOFOCUS_INVALID".
     */
    public static String audioFocusToString(int audioFocus) {
        switch(audioFocus) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";
            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";
            case AudioManager.AUDIOFOCUS_GAIN:
                return "AUDIOFOCUS_GAIN";
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                return "AUDIOFOCUS_GAIN_TRANSIENT";
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                return "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                return "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
            default:
                return "AUDIOFOCUS_INVALID";
        }
    }

    /**
     * Unrecognised request results map to "UNKNOWN".
     */
    public static String audioFocusResultToString(int audioFocusResult) {
        switch(audioFocusResult) {
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                return "FAILED";
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                return "GRANTED";
            case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                return "DELAYED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Waits up to timeoutMs in total for the thread to end, and keeps waiting through interrupts.
     * For example, with a 1000 ms timeout and an interrupt at 300 ms, it joins again for about 700
     * ms. A timeout of zero or less skips the join and only reports whether the thread has already
     * ended.
     */
    public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
        long startTimeMs = SystemClock.elapsedRealtime();
        long timeRemainingMs = timeoutMs;
        boolean wasInterrupted = false;

        while(timeRemainingMs > 0L) {
            try {
                // join returns both when the thread ends and when the time runs out, so the loop
                // breaks either way and isAlive decides the result.
                thread.join(timeRemainingMs);
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
                long elapsedTimeMs = SystemClock.elapsedRealtime() - startTimeMs;
                timeRemainingMs = timeoutMs - elapsedTimeMs;
            }
        }

        // The interrupt flag is set again only after the loop. Setting it inside the loop would
        // make the next join throw at once.
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }

        return !thread.isAlive();
    }
}
