/*
 * Robolectric tests of the chat engine's voice messages, with the microphone replaced by a shadow
 * audio source that feedMicrophone installs before each test and clearMicrophone removes after it.
 * The source sleeps in step with the bytes it delivers and adds each one to recorded, the only
 * state it shares with the tests. The tests check that the transcription and reply match the
 * duration worked out from that count, and that cancelling stops the reading and leaves no
 * message. They also check that a denied permission and a failed start each end in
 * VoiceMessageRecordFailed, with the refused record released.
 */
package com.aliyun.auikits.aiagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatErrorCode;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessage;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageType;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatSendMessageRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class VoiceMessageTest extends ChatEngineTestBase {
    /** Bytes the microphone has delivered: 16 kHz mono 16-bit, paced like a real one. */
    private final AtomicLong recorded = new AtomicLong();

    @Before
    public void feedMicrophone() {
        // Every AudioRecord built during a test reads from this source; the record passed in is
        // ignored.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // At 16 kHz, one channel and 2 bytes a sample, audio arrives at 32000 bytes a
                    // second, or 32 a millisecond, so a 640-byte read sleeps 20 ms.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    // An interrupted read delivers nothing and leaves recorded unchanged.
                    return 0;
                }
                for (int i = 0; i < sizeInBytes; i++) {
                    // The bytes continue a running pattern from the total so far: after 640 bytes
                    // the next buffer starts at (byte) 640, which is -128.
                    audioData[offsetInBytes + i] = (byte) (recorded.get() + i);
                }
                // Counted only once the buffer is filled, so recorded never includes a read that
                // is still sleeping.
                recorded.addAndGet(sizeInBytes);
                return sizeInBytes;
            }
        });
    }

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    private ARTCAIChatSendMessageRequest voice() {
        // Each voice request here has id voice-1 and empty text, and the id is checked on both the
        // transcription and the reply.
        return new ARTCAIChatSendMessageRequest("voice-1", ARTCAIChatMessageType.Voice, "");
    }

    @Test
    public void voiceMessageIsTranscribedAndAnswered() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        connect();
        assertTrue(engine.startPushVoiceMessage(voice()));
        // 16000 bytes is half a second at 32000 bytes a second.
        waitFor(() -> recorded.get() >= 16000, "half a second of audio");
        ARTCAIChatMessage[] transcribed = new ARTCAIChatMessage[1];
        engine.finishPushVoiceMessage(new ARTCAIChatEngine.IARTCAIChatMessageCallback() {
            @Override
            public void onSuccess(ARTCAIChatMessage requestMessage) {
                transcribed[0] = requestMessage;
            }
        });
        waitFor(() -> transcribed[0] != null, "the transcription");
        // This is read after the transcription arrived, so the test passes only if capture had
        // stopped by then. For example, 16640 bytes gives 16640 / 32000 = 0.52, so the text is "a
        // voice message of 0.52 seconds".
        String expected = String.format(Locale.US, "a voice message of %.2f seconds", recorded.get() / 32000.0);
        assertEquals(expected, transcribed[0].text);
        assertEquals(userId, transcribed[0].senderId);
        assertEquals("voice-1", transcribed[0].requestId);

        // Only the newest message is checked, so earlier entries in other states do not end the
        // wait.
        waitFor(() -> !events.messages.isEmpty()
                && events.messages.get(events.messages.size() - 1).messageState == ARTCAIChatMessageState.Finished, "the reply");
        ARTCAIChatMessage reply = events.messages.get(events.messages.size() - 1);
        assertEquals("voice-1", reply.requestId);
        // The six words of "a voice message of 0.52 seconds" are a, voice, message, of, 0.52 and
        // seconds.
        assertEquals("You said \"" + expected + "\" in 6 words.", reply.text);
    }

    @Test
    public void cancelEndsTheCaptureWithoutAnAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        connect();
        assertTrue(engine.startPushVoiceMessage(voice()));
        engine.cancelPushVoiceMessage();
        settle(100);
        // Even 100 ms after a cancel that comes straight after the start, no read may have
        // completed.
        assertEquals(0, recorded.get());

        // A request of type Text is refused.
        assertFalse(engine.startPushVoiceMessage(new ARTCAIChatSendMessageRequest("t", ARTCAIChatMessageType.Text, "text")));
        assertTrue(engine.startPushVoiceMessage(voice()));
        waitFor(() -> recorded.get() > 0, "some audio");
        engine.cancelPushVoiceMessage();
        long atCancel = recorded.get();
        settle(400);
        // A read under way at the cancel may still finish, so at most 640 more bytes, 20 ms of
        // audio, may follow it.
        assertTrue(recorded.get() - atCancel <= 640);
        assertTrue(events.messages.isEmpty());
        assertTrue(events.userUpdates.isEmpty());
        assertEquals("", engine.currentChatRound());
    }

    @Test
    public void recordingWithoutPermissionFails() {
        // The start still returns true; the failure arrives later as an error event.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        connect();
        assertTrue(engine.startPushVoiceMessage(voice()));
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.VoiceMessageRecordFailed), "VoiceMessageRecordFailed");
        engine.cancelPushVoiceMessage();
    }

    /** A microphone that another app holds: recording never starts. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyMicrophone {
        /**
         * Static, so the test can reach the record whose start was refused.
         */
        static AudioRecord refused;
        @RealObject
        private AudioRecord record;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            // Reports a fixed minimum buffer of 640 bytes, whatever rate, channel count and format
            // are asked for.
            return 640;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            refused = record;
            // Every start fails, and the record is kept for the test.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void busyMicrophoneFailsAndIsReleased() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        connect();
        assertTrue(engine.startPushVoiceMessage(voice()));
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.VoiceMessageRecordFailed), "VoiceMessageRecordFailed");
        // A released AudioRecord reports STATE_UNINITIALIZED, so this checks that the engine
        // released the refused record.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, ShadowBusyMicrophone.refused.getState());
    }
}
