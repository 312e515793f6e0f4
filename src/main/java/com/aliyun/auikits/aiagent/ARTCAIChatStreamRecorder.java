/*
 * Captures 16-bit PCM from the device microphone on a dedicated thread and hands fixed 20 ms
 * buffers, tagged with a request id, to a caller-supplied callback. The outer recorder offers
 * start and stop guarded by a running flag and forwards them to an inner wrapper around
 * AudioRecord. Starting checks the record permission, builds the AudioRecord, attaches effects,
 * picks an input device, starts capture and then spawns the reader thread. Stopping signals that
 * thread, joins it with a timeout, releases effects and the AudioRecord, and clears the init flag
 * so a later start can init again. Init, start and read failures reach the callback's error method
 * with a type code.
 */
package com.aliyun.auikits.aiagent;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MicrophoneDirection;
import android.os.Build;
import android.os.Process;

import com.aliyun.auikits.aiagent.util.ARTCAudioUtils;
import com.aliyun.auikits.aiagent.util.AudioEffectsUtil;
import com.aliyun.auikits.aiagent.util.Logger;

import java.util.Arrays;

/**
 * Owns one inner record wrapper for its whole lifetime; the buffer size and format are fixed at
 * construction, and audio resources exist only between startRecord and stopRecord.
 */
public class ARTCAIChatStreamRecorder {
    private static final String TAG = "ARTCAIChatStreamRecorder";
    private ARTCAudioAIChatAudioRecord mAudioRecord;
    private IARTCAIChatStreamRecorderCallback mStreamRecorderCallback;
    /**
     * True from startRecord until stopRecord, so repeated calls to either method do nothing.
     */
    private boolean mRunning;
    /**
     * Passed back unchanged as the first argument of every data and error callback.
     */
    private String mRequestId ;

    /**
     * Only computes sizes and creates the effects helper; no AudioRecord is opened until
     * startRecord.
     */
    public ARTCAIChatStreamRecorder(Context context, int sampleRateInHz, int channelCount, String reqId) {
        mRequestId = reqId;
        mAudioRecord = new ARTCAudioAIChatAudioRecord(context, sampleRateInHz, channelCount);
    }


    /**
     * The reader thread reads this field for every full buffer, so setting it to null while
     * recording silently drops the captured audio.
     */
    public void setStreamRecordCallback(IARTCAIChatStreamRecorderCallback engineCallback) {
        mStreamRecorderCallback = engineCallback;
    }

    /**
     * The return codes of initRecording and startRecording are not checked here, so failures reach
     * the caller only through onStreamRecorderError.
     */
    public void startRecord() {
        if(!mRunning) {
            mRunning = true;
            mAudioRecord.initRecording();
            mAudioRecord.startRecording();
        }
    }
    /**
     * Can block the caller for up to AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS while the reader thread
     * finishes.
     */
    public void stopRecord() {
        if(mRunning) {
            mRunning = false;
            mAudioRecord.stopRecording();
        }

    }

    /**
     * Both getters return the values given to the constructor, not values read back from the
     * AudioRecord.
     */
    public int getSampleRate() {
        return mAudioRecord.sampleRate;
    }

    public int getChannel() {
        return mAudioRecord.channel;
    }

    /**
     * Both methods have empty bodies, so a subclass overrides only the events it needs. The data
     * array is reused by the reader thread and is zero-filled and refilled after each call
     * returns, so a receiver that keeps the audio must copy it before returning.
     */
    public static class IARTCAIChatStreamRecorderCallback {
        /**
         * Called when the audio stream is available.
         */
        public void onStreamRecorderAvaiable(String requestId, byte[] data, int channels, int sample_rate) {}

        /**
         * Called when audio streaming fails or encounters an exception.
         */
        public void onStreamRecorderError(String requestId, int errCode, String errMsg){}

    }

    /**
     * Only exactly 1 maps to mono; every other value, including 0 or 4, maps to stereo.
     */
    private int channelCountToConfiguration(int channels) {
        return (channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
    }
    /**
     * Can run on the reader thread for read failures, so the callback's error method is not
     * guaranteed to run on the thread that called startRecord.
     */
    private void reportAudioRecordError(int errType, String errorMessage) {
        Logger.e("[audio] errorCode: " + errType + ", errorMsg: " + errorMessage);
        if(mStreamRecorderCallback != null) {
            mStreamRecorderCallback.onStreamRecorderError(mRequestId, errType, errorMessage);
        }
    }

    private class ARTCAudioAIChatAudioRecord  {
        /**
         * Matches ENCODING_PCM_16BIT used when opening the AudioRecord, giving 2 bytes per sample
         * per channel.
         */
        private static final int BITS_PER_SAMPLE      = 16;
        // Requested size of each recorded buffer provided to the client.
        private static final int CALLBACK_BUFFER_SIZE_MS = 20;
        // Average number of callbacks per second.
        private static final int BUFFERS_PER_SECOND = 1000 / CALLBACK_BUFFER_SIZE_MS;
        // The AudioRecordJavaThread is allowed to wait for successful call to join()
        // but the wait times out afther this amount of time.
        private static final long AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS = 2000;
        /**
         * Doubles the platform minimum buffer size when opening the AudioRecord.
         */
        private static final int BUFFER_SIZE_FACTOR = 2;

        private Context mContext;
        private final AudioManager audioManager;
        private AudioEffectsUtil effects = null;
        private AudioRecord audioRecord = null;
        private ARTCAIChatAudioRecordThread audioThread = null;

        /**
         * Size in bytes of one 20 ms chunk; the reader thread allocates its buffer with this size
         * and forwards only reads that fill it exactly.
         */
        private final int bufferSize;

        /**
         * Negative codes returned by the internal methods; 0 means success.
         */
        private static final int ERROR_NOT_INIT = -1000;
        private static final int ERROR_NO_PERISSION = -1001;
        private static final int ERROR_GET_MIN_BUFFER_SIZE_FAILED = -1002;
        private static final int ERROR_CREATE_FAILED = -1003;
        private static final int ERROR_STATE_INVALID = -1004;
        private static final int ERROR_START_FAILED = -1005;
        private static final int ERROR_UNKNOWN = -1006;

        // The audio error type
        private static final int AudioRecordInitError = 0;
        private static final int AudioRecordStartError = 1;
        private static final int AudioRecordRunError = 2;
        private static final int AudioRecordStopError = 3;

        /**
         * Replaced by MIC in the constructor, so DEFAULT is never used to open the AudioRecord.
         */
        private int audioSource = MediaRecorder.AudioSource.DEFAULT;
        private int sampleRate = 0;
        private int channel = 0;
        /**
         * Set by initRecording and cleared by stopRecording; while it is true, a second
         * initRecording returns ERROR_NOT_INIT.
         */
        private volatile boolean initialized = false;

        /**
         * Audio thread which keeps calling AudioRecord.read() waiting for audio
         * to be recorded and hands each full buffer to the stream recorder callback.
         * This thread uses a Process.THREAD_PRIORITY_URGENT_AUDIO priority.
         */
        private class ARTCAIChatAudioRecordThread extends Thread {
            /**
             * Volatile so that the write in stopThread, made on another thread, is seen by the run
             * loop on its next check.
             */
            private volatile boolean keepAlive = true;
            public ARTCAIChatAudioRecordThread(String name) {
                super(name);
            }

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                Logger.i("[audio]::AudioRecordThread" + ARTCAudioUtils.getThreadInfo());

                // Allocated once per thread; the same array is passed to every data callback.
                byte[] buffer = new byte[bufferSize];
                while (keepAlive) {
                    // Only a read that fills the whole buffer is forwarded. Short reads are
                    // dropped and the loop reads again. A negative result ends the loop and
                    // reports a run error.
                    int bytesRead = audioRecord.read(buffer, 0, buffer.length);
                    if (bytesRead == buffer.length) {
                        if(mStreamRecorderCallback != null) {
                            // The array is cleared only after the callback returns; with no
                            // callback set it is not cleared, and the next read overwrites it
                            // anyway.
                            mStreamRecorderCallback.onStreamRecorderAvaiable(mRequestId, buffer, channel, sampleRate);
                            Arrays.fill(buffer, (byte) 0);
                        }
                    } else {
                        if(bytesRead < 0) {
                            keepAlive = false;
                            reportAudioRecordError(AudioRecordRunError, "AudioRecord.read failed: " + bytesRead);
                        }
                    }
                }
                // Runs on the reader thread whether the loop ended through stopThread or through a
                // read error; the AudioRecord itself is released later by stopRecording.
                try {
                    if (null != audioRecord) {
                        audioRecord.stop();
                    }
                } catch (Exception e) {
                    Logger.i("[audio]::AudioRecord.stop failed: " + e.getMessage());
                }
            }

            // Stops the inner thread loop, which then calls AudioRecord.stop().
            // Does not block the calling thread.
            public void stopThread() {
                Logger.i("[audio]::stopThread");
                keepAlive = false;
            }
        }

        /**
         * Buffer size example: 16000 Hz mono gives 2 bytes per frame times 16000 / 50 = 320
         * frames, or 640 bytes; 48000 Hz stereo gives 4 times 960, or 3840 bytes. Integer division
         * truncates, so 11025 Hz gives 220 frames instead of 220.5.
         */
        public ARTCAudioAIChatAudioRecord(Context context, int sampleRateInHz, int channelCount) {
            Logger.i("[audio]::ARTCAudioAIChatAudioRecord ctor start" + ARTCAudioUtils.getThreadInfo());
            // Created once per wrapper; stopRecording releases it.
            effects = AudioEffectsUtil.create();
            audioManager = ((AudioManager) context.getSystemService(
                    Context.AUDIO_SERVICE));

            mContext = context;
            this.audioSource = MediaRecorder.AudioSource.MIC;
            sampleRate = sampleRateInHz;
            channel = channelCount;

            final int bytesPerFrame = channelCount * (BITS_PER_SAMPLE / 8);
            final int framesPerBuffer = sampleRateInHz / BUFFERS_PER_SECOND;
            bufferSize = bytesPerFrame * framesPerBuffer;
            Logger.i("[audio]::ARTCAudioAIChatAudioRecord ctor end");
        }

        /**
         * Returns false when no effects helper exists; otherwise returns the helper's own result.
         */
        private boolean enableBuiltInAEC(boolean enable) {
            Logger.i("[audio]::enableBuiltInAEC, enable: " + enable);
            if (null == effects) {
                Logger.i("[audio]::Built-in AEC is not supported on this platform");
                return false;
            }
            return effects.setAEC(enable);
        }

        /**
         * Same pattern as enableBuiltInAEC, but logs the missing helper as an error.
         */
        private boolean enableBuiltInNS(boolean enable) {
            Logger.i("[audio]::enableBuiltInNS, enable: " + enable);
            if (null == effects) {
                Logger.e("[audio]::Built-in NS is not supported on this platform");
                return false;
            }
            return effects.setNS(enable);
        }

        /**
         * Checks permission before the init guard, so a missing permission is reported even if
         * already initialized. On success it returns the frames per 20 ms buffer, for example 320
         * at 16000 Hz, not 0; failures return a negative code.
         */
        private int initRecording() {
            Logger.i("[audio]::initRecording start, audioSource = " + audioSource + ", sampleRate = " + sampleRate + ", channels = " + channel);
            if (!ARTCAudioUtils.hasPermission(
                    mContext, android.Manifest.permission.RECORD_AUDIO)) {
                reportAudioRecordError(AudioRecordInitError, "RECORD_AUDIO permission is missing");
                return ERROR_NO_PERISSION;
            }

            if (initialized) {
                Logger.e("[audio]::initRecording error, has already initialized");
                return ERROR_NOT_INIT;
            }
            final int framesPerBuffer = sampleRate / BUFFERS_PER_SECOND;
            initialized = true;
            Logger.i("[audio]::initRecording end");
            return framesPerBuffer;
        }

        /**
         * Opens the AudioRecord with the stored rate and channel count and 16-bit PCM, then
         * attaches effects and input-device preferences. Returns 0 on success; on failure the
         * error is reported, and any partly created record is released before returning.
         */
        private int createAudioResources() {
            Logger.i("[audio]::createAudioResources start");
            final int channelConfig =
                    channelCountToConfiguration(channel);
            int minBufferSize = AudioRecord.getMinBufferSize(
                    sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns these negative values when the rate or channel setup is
            // unsupported by the device.
            if (minBufferSize == AudioRecord.ERROR ||
                    minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                reportAudioRecordError(AudioRecordInitError,
                        "AudioRecord.getMinBufferSize failed: " + minBufferSize);
                return ERROR_GET_MIN_BUFFER_SIZE_FAILED;
            }
            // Use a larger buffer size than the minimum required when creating the
            // AudioRecord instance to ensure smooth recording under load.
            int bufferSizeInBytes =
                    Math.max(BUFFER_SIZE_FACTOR * minBufferSize, bufferSize);
            Logger.i("[audio]::AudioRecord.getMinBufferSize: " + minBufferSize + ", bufferSizeInBytes: " + bufferSizeInBytes);

            try {
                audioRecord = new AudioRecord(audioSource, sampleRate,
                        channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
            } catch (Exception e) {
                reportAudioRecordError(AudioRecordInitError,
                        "AudioRecord ctor error: " + e.getMessage());
                releaseAudioResources();
                return ERROR_CREATE_FAILED;
            }
            // A constructor that throws nothing can still leave the record uninitialized, for
            // example when the microphone cannot be opened, so the state is checked separately.
            if (null == audioRecord ||
                    audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                reportAudioRecordError(AudioRecordInitError,
                        "Failed to create a new AudioRecord instance");
                releaseAudioResources();
                return ERROR_STATE_INVALID;
            }

            // Effects are bound to this record's audio session, so they must be attached after the
            // record exists.
            if (null != effects) {
                effects.enable(audioRecord.getAudioSessionId());
            }
            setPreferredInputDevice();

            Logger.i("[audio]::createAudioResources end");
            return 0;
        }

        /**
         * Below API 28 returns at once. It logs every input and chooses the first built-in mic
         * whose address is "bottom". Below API 29 it returns before applying anything. Any
         * connected USB headset cancels the device choice but not the direction. On API 29+, the
         * microphone direction toward the user is always set.
         */
        private void setPreferredInputDevice() {
            Logger.i("[audio]::setPreferredInputDevice");
            if(null == audioRecord || null == audioManager) {
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Logger.e("[audio]::Cannot setPreferredDevice under API 28.");
                return;
            }
            AudioDeviceInfo preferredDevice = audioRecord.getPreferredDevice();
            if (null != preferredDevice) {
                Logger.i("[audio]::setPreferredInputDevice, preferredDevice device: id: " +  preferredDevice.getId() + " name: " + preferredDevice.getProductName().toString() + " type: " + preferredDevice.getType() + " address: " + preferredDevice.getAddress());
            }

            AudioDeviceInfo[] connectedDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            boolean preferredDeviceIsSet = false;
            boolean skipSetPrefer = false;
            AudioDeviceInfo preferDevice = null;
            for (AudioDeviceInfo device : connectedDevices) {
                Logger.i("[audio]::setPreferredInputDevice, Connected device: id: " +  device.getId() + " name: " + device.getProductName().toString() + " type: " + device.getType() + " address: " + device.getAddress());
                // A USB headset keeps the system's own routing
                if (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET && !skipSetPrefer) {
                    skipSetPrefer = true;
                }
                // The preferredDeviceIsSet check keeps the first matching microphone when several
                // report "bottom".
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC && device.getAddress().equals("bottom") && !preferredDeviceIsSet) {
                    Logger.i("[audio]::setPreferredInputDevice, setPreferredDevice id: " +  device.getId());
                    preferDevice = device;
                    preferredDeviceIsSet = true;
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Logger.e("[audio]::Cannot setPreferredMicrophoneDirection under API 29.");
                return;
            }

            if(!skipSetPrefer && preferredDeviceIsSet) {
                audioRecord.setPreferredDevice(preferDevice);
            }
            audioRecord.setPreferredMicrophoneDirection(MicrophoneDirection.MIC_DIRECTION_TOWARDS_USER);
        }

        /**
         * Any exception in the block, including one from the assert, is only logged and returned
         * as ERROR_START_FAILED, without calling the error callback.
         */
        private int startRecording() {
            Logger.i("[audio]::startRecording start");

            try {
                // A reader thread left from a previous start must have been stopped first, because
                // stopRecording is what clears this field.
                ARTCAudioUtils.assertTrue(audioThread  == null);
                int err = createAudioResources();
                if (err != 0) {
                    Logger.e("createAudioResources, error code: " + err);
                    return err;
                }

                err = internalStartRecording();
                if (err != 0) {
                    Logger.e("internalStartRecording, error code: " + err);
                    // The record was created but would not start, so it is released here to keep
                    // the next start from finding a stale instance.
                    releaseAudioResources();
                    return err;
                }

                // The thread is created only after capture is confirmed running, so its first read
                // sees a started AudioRecord.
                audioThread  = new ARTCAIChatAudioRecordThread("AudioRecordJavaThread");
                audioThread.start();
            } catch (Exception e) {
                Logger.e("[audio]::startRecording error: " + e.getMessage());
                return ERROR_START_FAILED;
            }

            Logger.i("[audio]::startRecording end");
            return 0;
        }

        /**
         * Returns 0 only after the record reports RECORDSTATE_RECORDING; a failed start or wrong
         * state is reported to the callback, but an exception during the state check is only
         * logged.
         */
        private int internalStartRecording() {
            Logger.i("[audio]::internalStartRecording start");
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                reportAudioRecordError(AudioRecordStartError,
                        "AudioRecord.startRecording failed: " + e.getMessage());
                return ERROR_START_FAILED;
            }

            try {
                int numberOfStateChecks = 0;
                // At most one sleep happens: the first failed check raises the counter to 1 and
                // sleeps 200 ms, and the second failed check raises it to 2 and ends the loop, so
                // the wait is at most 200 ms.
                while (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING
                        && ++numberOfStateChecks < 2) {
                    ARTCAudioUtils.threadSleep(200);
                }
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    reportAudioRecordError(AudioRecordStartError,
                            "AudioRecord.startRecording failed - incorrect state: " +
                                    audioRecord.getRecordingState());
                    return ERROR_STATE_INVALID;
                }

                // getRoutedDevice exists only from API 28, so older devices skip this log.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();
                    if (null != routedDevice) {
                        Logger.i("[audio]::startRecording, routed device: id: " +  routedDevice.getId() + " name: " + routedDevice.getProductName().toString() + " type: " + routedDevice.getType() + " address: " + routedDevice.getAddress());
                    }
                }

            } catch (Exception e) {
                Logger.i("[audio]::internalStartRecording error: " + e.getMessage());
                return ERROR_UNKNOWN;
            }

            Logger.i("[audio]::internalStartRecording end");
            return 0;
        }

        /**
         * Always returns 0; exceptions are only logged. A join timeout is also only logged, and
         * the thread reference is dropped anyway.
         */
        private int stopRecording() {
            Logger.i("[audio]::stopRecording start");

            try {
                ARTCAudioUtils.assertTrue(audioThread != null);
                audioThread.stopThread();
                if (!ARTCAudioUtils.joinUninterruptibly(audioThread, AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS)) {
                    Logger.e("Join of AudioRecordJavaThread timed out");
                }
                audioThread = null;

                if (null != effects) {
                    effects.release();
                }

                // Runs after the join so that, in the normal case, the reader thread has already
                // called stop on the record before it is released.
                releaseAudioResources();
                // Cleared last, so a failure before this line leaves initialized true and makes
                // the next initRecording return ERROR_NOT_INIT.
                initialized = false;

            } catch (Exception e) {
                Logger.i("[audio]::audioRecord.release error: " + e.getMessage());
            }
            Logger.i("[audio]::stopRecording end");
            return 0;
        }

        /**
         * Clears the field after release, so a second call does nothing and createAudioResources
         * builds a new record on the next start.
         */
        private void releaseAudioResources() {
            Logger.i("[audio]::releaseAudioResources start");
            try {
                if (null != audioRecord) {
                    audioRecord.release();
                    audioRecord = null;
                }
            } catch (Exception e) {
                Logger.i("[audio]::audioRecord.release error: " + e.getMessage());
            }
            Logger.i("[audio]::releaseAudioResources end");
        }

    }

}
