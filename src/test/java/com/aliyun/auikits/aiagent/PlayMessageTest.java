package com.aliyun.auikits.aiagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatErrorCode;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessage;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessagePlayState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import standin.AgentServer;

public class PlayMessageTest extends ChatEngineTestBase {
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audioData, format) -> {
        synchronized (played) {
            played.write(audioData, 0, audioData.length);
        }
    };

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private int playedBytes() {
        synchronized (played) {
            return played.size();
        }
    }

    @Test
    public void replyPlaysAsTheVoiceSpeaksIt() {
        connect("voice-low", "voice-high");
        ARTCAIChatMessage reply = exchange("Read this aloud");
        waitFor(() -> engine.getVoiceList().size() == 2, "the voice list");
        String voice = engine.getVoiceList().get(1);

        engine.startPlayMessage(reply, voice, null);
        waitFor(() -> events.playStates.contains(ARTCAIChatMessagePlayState.Stopped), "the end of playback");
        int playing = events.playStates.indexOf(ARTCAIChatMessagePlayState.Playing);
        assertTrue(playing >= 0 && playing < events.playStates.indexOf(ARTCAIChatMessagePlayState.Stopped));
        assertArrayEquals(AgentServer.synthesize(reply.text, voice), played.toByteArray());
        assertEquals(voice, engine.getCurrentVoice());
        assertFalse(engine.isPlayingMessage(reply.dialogueId));
    }

    @Test
    public void stopPlayMessageStopsPlayback() {
        connect("voice-low");
        ARTCAIChatMessage reply = exchange("A reply long enough to be stopped while it plays");
        engine.startPlayMessage(reply, "voice-low", null);
        waitFor(() -> playedBytes() > 0, "the first audio");
        assertTrue(engine.isPlayingMessage(reply.dialogueId));

        engine.stopPlayMessage();
        assertFalse(engine.isPlayingMessage(reply.dialogueId));
        waitFor(() -> events.playStates.contains(ARTCAIChatMessagePlayState.Stopped), "Stopped");
        int atStop = playedBytes();
        settle(300);
        assertTrue(playedBytes() - atStop <= 6400);
        assertTrue(playedBytes() < AgentServer.synthesize(reply.text, "voice-low").length);
    }

    @Test
    public void playRefusesEmptyTextAndUnplayableFormats() throws Exception {
        connect("voice-low");
        engine.startPlayMessage(new ARTCAIChatMessage("r0", ""), "voice-low", null);
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.InvalidParam), "InvalidParam");

        engine.startPlayMessage(new ARTCAIChatMessage("r1", "Say it in another format"), "voice-low", null);
        waitFor(() -> "TTSQuery".equals(engine.currentChatRound()), "the playback round");
        handFrame(new JSONObject().put("msgType", "TTSResponse").put("requestId", currentRoundRequestId()).put("format", "opus")
                .put("sampleRate", 16000).put("channels", 1).put("bitDepth", 16).put("isEnd", false), new byte[]{1, 2, 3, 4});
        assertEquals("", engine.currentChatRound());
        settle(300);
        assertEquals(0, playedBytes());
        assertEquals(Arrays.asList(), events.playStates);
    }

    /** The request id that the engine gave its TTS query, which it keeps to itself. */
    private String currentRoundRequestId() throws Exception {
        Field roundField = ARTCAIChatEngineImpl.class.getDeclaredField("mCurrentRound");
        roundField.setAccessible(true);
        Object round = roundField.get(engine);
        Field requestIdField = round.getClass().getDeclaredField("mRequestId");
        requestIdField.setAccessible(true);
        return (String) requestIdField.get(round);
    }
}
