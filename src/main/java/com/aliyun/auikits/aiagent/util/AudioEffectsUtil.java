package com.aliyun.auikits.aiagent.util;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;

/**
 * Attaches the platform's echo canceller and noise suppressor to a recording session. Each effect
 * is attached only when its flag is on and the platform has it.
 */
public class AudioEffectsUtil {

    private boolean shouldEnableAec = true;
    private boolean shouldEnableNs = true;
    private AcousticEchoCanceler aec = null;
    private NoiseSuppressor ns = null;

    /**
     * Returns null when the platform has neither effect, which the recorder reports as not
     * supported.
     */
    public static AudioEffectsUtil create() {
        if (!ARTCAudioUtils.BuiltInAECIsAvailable() && !isNSAvailable()) {
            return null;
        }
        return new AudioEffectsUtil();
    }

    private static boolean isNSAvailable() {
        try {
            return NoiseSuppressor.isAvailable();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when AEC is asked for but the platform lacks it.
     */
    public boolean setAEC(boolean enable) {
        if (enable && !ARTCAudioUtils.BuiltInAECIsAvailable()) {
            return false;
        }
        shouldEnableAec = enable;
        if (aec != null) {
            aec.setEnabled(enable);
        }
        return true;
    }

    public boolean setNS(boolean enable) {
        if (enable && !isNSAvailable()) {
            return false;
        }
        shouldEnableNs = enable;
        if (ns != null) {
            ns.setEnabled(enable);
        }
        return true;
    }

    public void enable(int audioSessionId) {
        Logger.i("[audio]::AudioEffectsUtil enable, session: " + audioSessionId);
        if (shouldEnableAec && ARTCAudioUtils.BuiltInAECIsAvailable()) {
            aec = AcousticEchoCanceler.create(audioSessionId);
            turnOn(aec);
        }
        if (shouldEnableNs && isNSAvailable()) {
            ns = NoiseSuppressor.create(audioSessionId);
            turnOn(ns);
        }
    }

    private static void turnOn(AudioEffect effect) {
        if (effect != null && effect.setEnabled(true) != AudioEffect.SUCCESS) {
            Logger.e("[audio]::AudioEffectsUtil failed to enable an effect");
        }
    }

    public void release() {
        if (aec != null) {
            aec.release();
            aec = null;
        }
        if (ns != null) {
            ns.release();
            ns = null;
        }
    }
}
