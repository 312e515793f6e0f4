/*
 * Plays a stream of raw PCM audio chunks as they arrive. Callers append byte chunks to a shared
 * in-memory cache under its lock. A background thread at urgent audio priority repeatedly drains
 * the whole cache and writes it to an Android AudioTrack in streaming mode. The expected order is
 * startPlayer to build the track and thread, then any number of pushPlayData calls, then
 * finishPushPlayData; once that flag is set and the cache is found empty, the thread calls
 * stopPlayer itself. Each state change is stored in mPlayerState and passed to the optional
 * callback, on whichever thread caused it.
 */
package com.aliyun.auikits.aiagent;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.aliyun.auikits.aiagent.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ARTCAIChatStreamPlayer {
    private static final String TAG = "ARTCAIChatStreamPlayer";

    private static final int BUILD_VERSION_SDK_INT = Build.VERSION.SDK_INT;

    /**
     * Shared by pushing threads and the audio thread, and every access locks on this object. Start
     * and stop never clear it, so bytes pushed before a start, or left over after a stop, play
     * once a thread runs.
     */
    private ByteArrayOutputStream mCacheBuffer = new ByteArrayOutputStream();
    private ARTCAIChatPCMPlayer mPcmPlayer;
    /**
     * Guards startPlayer and stopPlayer so that each acts once per session; it is reset when the
     * inner player fails to start.
     */
    private boolean mRunning;
    /**
     * Volatile because callers set it while the audio thread reads it.
     */
    private volatile boolean mPushEnd;
    private boolean mPushFailed;

    private IARTCAIChatStreamPlayerCallback mStreamPlayCallback;
    /**
     * Holds the last state passed to notifyState; it stays null until the first start.
     */
    public ARTCAIChatStreamState mPlayerState;

    public enum ARTCAIChatStreamState {
        Init, Playing, Stopped, Failed
    }

    public enum ARTCAIChatStreamDataType {
        Int16, Float32
    }

    /**
     * Default does nothing, so a subclass overrides only what it needs.
     */
    public static class IARTCAIChatStreamPlayerCallback {

        public void onStreamPlayerStateChange(ARTCAIChatStreamState event)
        {

        }
    }

    public void setStreamPlayerCallback(IARTCAIChatStreamPlayerCallback engineCallback) {
        mStreamPlayCallback = engineCallback;
    }

    /**
     * No track is built here; sampleRate, channel and dataType are only kept until startPlayer.
     */
    public ARTCAIChatStreamPlayer(Context context, int sampleRate,int channel, ARTCAIChatStreamDataType dataType) {
        mPcmPlayer = new ARTCAIChatPCMPlayer(context, sampleRate,channel, dataType);
    }

    /**
     * A second call while running does nothing. After stopPlayer, or after a start that failed,
     * calling this again builds a new track and a new thread for a new stream.
     */
    public void startPlayer() {
        if (!mRunning) {
            mRunning = true;
            mPushEnd = false;
            // Init is reported before the track exists. If the inner start fails, it has already
            // reported Failed, so listeners see Init then Failed, and mRunning is reset so that a
            // later call can retry.
            notifyState(ARTCAIChatStreamState.Init);
            mPcmPlayer.startPlayer();
            if (!mPcmPlayer.isPlaying) {
                mRunning = false;
                return;
            }
            notifyState(ARTCAIChatStreamState.Playing);
        }
    }

    public void stopPlayer() {
        // The guard means Stopped is reported at most once per session. The audio thread also
        // lands here at end of stream, so the callback can then run on that thread.
        if (mRunning) {
            mRunning = false;
            mPcmPlayer.stopPlaying();
            notifyState(ARTCAIChatStreamState.Stopped);
        }
    }

    public void finishPushPlayData() {
        // Calling this before startPlayer has no effect, because startPlayer clears the flag.
        mPushEnd = true;
    }

    /**
     * Only buffers the data; playback happens on the audio thread. For example, at 16000 Hz mono
     * Int16 a frame is 2 bytes, so a 3200-byte chunk holds 100 ms. A null array throws
     * NullPointerException, which is not caught here.
     */
    public void pushPlayData(byte[] data) {
        try {
            synchronized (mCacheBuffer) {
                mCacheBuffer.write(data);
            }
        } catch (IOException e) {
            // The failure is reported, but the player keeps running.
            notifyState(ARTCAIChatStreamState.Failed);
        }
    }

    /**
     * Runs on the calling thread, which is the pushing or controlling thread, or the audio thread
     * for end of stream and write failure.
     */
    private void notifyState(ARTCAIChatStreamState state) {
        mPlayerState = state;
        if (mStreamPlayCallback != null) {
            mStreamPlayCallback.onStreamPlayerStateChange(mPlayerState);
        }
    }

    private class ARTCAIChatPCMPlayer {

        // AudioTrack play error codes
        private static final int ERROR_AUDIO_TRACK_NOT_INIT = -2000;
        private static final int ERROR_AUDIO_TRACK_BUFFER_SIZE_INVALID = -2001;
        private static final int ERROR_AUDIO_TRACK_CREATE_FAILED = -2002;
        private static final int ERROR_AUDIO_TRACK_STATE_ERROR = -2003;
        private static final int ERROR_AUDIO_TRACK_PLAY_FAILED = -2004;
        private static final int ERROR_AUDIO_TRACK_EXIST = -2005;

        private AudioTrack mAudioTrack;
        private ARTCAIChatAudioTrackThread audioThread;
        private final AudioManager audioManager;

        private int mSampleRate = 0, mChannel = 0;
        private boolean isPlaying = false;
        private ARTCAIChatStreamDataType mDataType;

        public ARTCAIChatPCMPlayer(Context applicationContext, int sampleRate, int channel, ARTCAIChatStreamDataType dataType) {
            mSampleRate = sampleRate;
            mChannel = channel;
            mDataType = dataType;
            audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * The track must exist before the thread is built, because the thread copies mAudioTrack
         * when it is constructed. On either failure the failing step has already released the
         * track and isPlaying stays false, which the outer startPlayer checks.
         */
        public synchronized void startPlayer() {
            if (!isPlaying) {
                int retCode = createAudioResources();
                if (retCode != 0) {
                    notifyState(ARTCAIChatStreamState.Failed);
                    return;
                }
                retCode = internalStartPlayout();
                if (retCode != 0) {
                    notifyState(ARTCAIChatStreamState.Failed);
                    return;
                }

                audioThread = new ARTCAIChatAudioTrackThread("AudioTrackJavaThread");
                audioThread.start();

                isPlaying = true;
            }
        }

        /**
         * The thread is only told to stop, not joined, and the track is released right away.
         * Clearing audioThread makes the next start create a fresh thread.
         */
        public synchronized void stopPlaying() {
            isPlaying = false;
            if(audioThread != null) {
                audioThread.stopThread();
            }
            audioThread = null;
            releaseAudioResources();
        }

        private int createAudioResources() {
            Log.i(TAG, "[audio]::createAudioResources start ");
            // A channel value of 1 selects mono; any other value selects stereo.
            int channelConfig = (mChannel == 1) ? AudioFormat.CHANNEL_OUT_MONO: AudioFormat.CHANNEL_OUT_STEREO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            if (mDataType == ARTCAIChatStreamDataType.Float32) {
                audioFormat = AudioFormat.ENCODING_PCM_FLOAT;
            }
            // This size is used directly as the track's buffer size.
            int minBufferSizeInBytes = AudioTrack.getMinBufferSize(mSampleRate, channelConfig,
                    audioFormat);
            Log.i(TAG, "[audio]::AudioTrack.getMinBufferSize: " + minBufferSizeInBytes);
            try {
                if (runningOnLollipopOrHigher()) {
                    mAudioTrack = createAudioTrackOnLollipopOrHigher(
                            mSampleRate, channelConfig, audioFormat, minBufferSizeInBytes);
                } else {
                    // This path always uses 16-bit encoding and the music stream, whatever the
                    // data type.
                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                            minBufferSizeInBytes, AudioTrack.MODE_STREAM);
                }
            } catch (Exception e) {
                Log.e(TAG, "AudioTrack creation failed: " + e.getMessage());
                releaseAudioResources();
                return ERROR_AUDIO_TRACK_CREATE_FAILED;
            }
            // Check audio track state.
            if (mAudioTrack == null ||
                    mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                // Reached when a track was returned but never initialised, a case the catch above
                // does not see.
                Log.e(TAG, "Initialization of audio track failed. ");
                releaseAudioResources();
                return ERROR_AUDIO_TRACK_STATE_ERROR;
            }
            Log.i(TAG, "[audio]::createAudioResources end");
            return 0;
        }

        /**
         * Must follow a successful createAudioResources, since mAudioTrack is used without a null
         * check.
         */
        private int internalStartPlayout() {
            try {
                // Starts playing an audio track.
                mAudioTrack.play();
            } catch (Exception e) {
                Log.e(TAG, "AudioTrack.play failed: " + e.getMessage());
                releaseAudioResources();
                return ERROR_AUDIO_TRACK_PLAY_FAILED;
            }
            return 0;
        }

        /**
         * Nulling the field makes repeated calls do nothing after the first; errors from release
         * are only logged.
         */
        private void releaseAudioResources() {
            Log.i(TAG, "[audio]::releaseAudioResources start");
            try {
                if (mAudioTrack != null) {
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            } catch(Exception e) {
                Log.i(TAG, "[audio]::audioTrack.release error: " + e.getMessage());
            }
            Log.i(TAG, "[audio]::releaseAudioResources end");
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private AudioTrack createAudioTrackOnLollipopOrHigher(int sampleRateInHz, int channelConfig,
                                                              int audioFormat, int bufferSizeInBytes) {
            Log.i(TAG, "[audio]::createAudioTrackOnLollipopOrHigher");
            // Tags the track as media usage with speech content and asks the system for a new
            // audio session.
            return new AudioTrack(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    new AudioFormat.Builder()
                            .setEncoding(audioFormat)
                            .setSampleRate(sampleRateInHz)
                            .setChannelMask(channelConfig)
                            .build(),
                    bufferSizeInBytes,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
        }

        /**
         * Takes the whole cache in one step and empties it. Returns null when empty, never an
         * empty array. Pushes wait on the lock while the copy is made.
         */
        private byte[] fetchCacheDataToPlay() {
            synchronized (mCacheBuffer) {
                if (mCacheBuffer.size() > 0) {
                    byte[] buffer = mCacheBuffer.toByteArray();
                    mCacheBuffer.reset();
                    return buffer;
                }
            }
            return null;
        }

        private class ARTCAIChatAudioTrackThread extends Thread {
            /**
             * Volatile because stopThread writes it from another thread.
             */
            private volatile boolean keepAlive = true;
            /** The track this thread was started for; a restart gives the player a new one. */
            private final AudioTrack track = mAudioTrack;

            public ARTCAIChatAudioTrackThread(String name) {
                super(name);
            }
            @Override public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                Logger.i("[audio]::AudioTrackThread: " + getThreadInfo());

                // Keeps the length of the last chunk across passes for the failure test below.
                int sizeInbytes = 0;
                while (keepAlive) {
                    int bytesWrite = 0;
                    try {
                        // The end flag is read before the cache, so the last chunk, pushed just
                        // before the flag is set, is still played.
                        final boolean pushEnd = mPushEnd;
                        final byte[] cacheData = fetchCacheDataToPlay();
                        if (cacheData != null && cacheData.length > 0) {
                            sizeInbytes = cacheData.length;
                            if (runningOnLollipopOrHigher()) {
                                // The whole chunk goes to the track in a single blocking call.
                                bytesWrite = writeOnLollipop(track, ByteBuffer.wrap(cacheData), sizeInbytes);
                            } else {
                                bytesWrite = writePreLollipop(track, ByteBuffer.wrap(cacheData), sizeInbytes);
                            }
                        } else if(cacheData == null && pushEnd) {
                            stopPlayer();
                        }
                    } catch (Exception exception){
                        Log.i(TAG, "[audio]::AudioTrackThread: catch exception ");
                        // A thrown write counts as zero bytes, so the loop carries on.
                        bytesWrite = 0;
                        exception.printStackTrace();
                    }

                    // sizeInbytes is never negative, so the first test holds whenever the second
                    // does. Only ERROR_INVALID_OPERATION ends the loop; other negative codes and
                    // short writes do not. A full 3200-byte write returns 3200 and passes.
                    if (bytesWrite != sizeInbytes && bytesWrite == AudioTrack.ERROR_INVALID_OPERATION) {
                        // The track can no longer be written to: stop the loop and report failure.
                        keepAlive = false;
                        Log.i(TAG, "[audio]::AudioTrack.write failed " + bytesWrite +
                                " audio track " + track + " sizeInbytes " + sizeInbytes);
                        notifyState(ARTCAIChatStreamState.Failed);
                    }
                }
                // Stops playing the audio data.
                try {
                    // Stop and flush act on the track captured at construction, each in its own
                    // try so that one failing does not skip the other.
                    if (track != null) {
                        track.stop();
                    }
                } catch (Exception e) {
                    Log.e(TAG,"[audio]::AudioTrackThread: AudioTrack.stop failed");
                }
                // Flushes the audio data currently queued for playback.
                try {
                    if (track != null) {
                        track.flush();
                    }
                } catch (Exception e) {
                    Log.e(TAG,"[audio]::AudioTrackThread: AudioTrack.flush failed");
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            private int writeOnLollipop(AudioTrack audioTrack, ByteBuffer byteBuffer, int sizeInBytes){
                int write = 0;
                if (audioTrack != null && byteBuffer != null && sizeInBytes > 0) {
                    write = audioTrack.write(byteBuffer, sizeInBytes, AudioTrack.WRITE_BLOCKING);
                }
                return write;
            }

            /**
             * Uses the array form; arrayOffset is 0 for a buffer made by ByteBuffer.wrap.
             */
            private int writePreLollipop(AudioTrack audioTrack, ByteBuffer byteBuffer, int sizeInBytes){
                int write = 0;
                if (audioTrack != null && byteBuffer != null && sizeInBytes > 0) {
                    write = audioTrack.write(byteBuffer.array(),
                            byteBuffer.arrayOffset(),
                            sizeInBytes);
                }
                return write;
            }

            public void stopThread() {
                // The loop exits only after its current pass, which may still be inside a blocking
                // write.
                keepAlive = false;
            }
        }

    }

    public static boolean runningOnLollipopOrHigher() {
        // Compares the SDK level cached at class load with API 21.
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String getThreadInfo() {
        // Gives text such as "@[name=AudioTrackJavaThread, id=42]" for log lines.
        return "@[name=" + Thread.currentThread().getName()
                + ", id=" + Thread.currentThread().getId() + "]";
    }
}
