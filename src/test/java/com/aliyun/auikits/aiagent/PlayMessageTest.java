/*
 * Tests message playback as speech and the ARTCAIChatStreamPlayer that plays it. A
 * ShadowAudioTrack listener appends every buffer written to any track into played and records its
 * encoding. Tests can therefore compare the bytes heard with AgentServer.synthesize. Engine tests
 * connect with named voices, start playback and watch the play states in events. Player tests
 * drive start, push, finish and stop directly and check the states the player reports. Two tests
 * step the main looper one task at a time, and one reads private engine fields by reflection to
 * feed a hand-built TTS frame.
 */
package com.aliyun.auikits.aiagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import com.aliyun.auikits.aiagent.ARTCAIChatStreamPlayer.ARTCAIChatStreamDataType;
import com.aliyun.auikits.aiagent.ARTCAIChatStreamPlayer.ARTCAIChatStreamState;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatErrorCode;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessage;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessagePlayState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageType;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatSendMessageRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.AgentServer;

public class PlayMessageTest extends ChatEngineTestBase {
    /**
     * Holds every audio byte written during a test, in order. It is locked on itself because
     * writes come from the player's audio thread while the test thread reads.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final List<Integer> encodings = Collections.synchronizedList(new ArrayList<>());
    /**
     * The listener is registered statically with ShadowAudioTrack. It must be added in listen and
     * removed in stopListening, or it would keep capturing in later tests.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audioData, format) -> {
        synchronized (played) {
            played.write(audioData, 0, audioData.length);
        }
        encodings.add(format.getEncoding());
    };
    /**
     * The states reported by players made through player(), in order.
     */
    private final List<ARTCAIChatStreamState> playerStates = Collections.synchronizedList(new ArrayList<>());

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
        // The voice list arrives asynchronously after connecting, hence the wait before reading
        // it.
        connect("voice-low", "voice-high");
        ARTCAIChatMessage reply = exchange("Read this aloud");
        waitFor(() -> engine.getVoiceList().size() == 2, "the voice list");
        // The second voice is chosen, not the first, so getCurrentVoice shows that the chosen
        // voice is kept.
        String voice = engine.getVoiceList().get(1);

        engine.startPlayMessage(reply, voice, null);
        waitFor(() -> events.playStates.contains(ARTCAIChatMessagePlayState.Stopped), "the end of playback");
        int playing = events.playStates.indexOf(ARTCAIChatMessagePlayState.Playing);
        // Playing must be reported, and before Stopped.
        assertTrue(playing >= 0 && playing < events.playStates.indexOf(ARTCAIChatMessagePlayState.Stopped));
        // The whole synthesis must be played, with no bytes lost, duplicated or reordered.
        assertArrayEquals(AgentServer.synthesize(reply.text, voice), played.toByteArray());
        assertEquals(voice, engine.getCurrentVoice());
        assertFalse(engine.isPlayingMessage(reply.dialogueId));
    }

    @Test
    public void stopPlayMessageStopsPlayback() {
        connect("voice-low");
        // The long text keeps audio streaming long enough to stop it midway.
        ARTCAIChatMessage reply = exchange("A reply long enough to be stopped while it plays");
        engine.startPlayMessage(reply, "voice-low", null);
        waitFor(() -> playedBytes() > 0, "the first audio");
        assertTrue(engine.isPlayingMessage(reply.dialogueId));

        // isPlayingMessage is keyed by dialogue id, so another id reads false during playback.
        assertFalse(engine.isPlayingMessage("another-dialogue"));

        engine.stopPlayMessage();
        // It reads false right after stopPlayMessage, before the Stopped state is delivered.
        assertFalse(engine.isPlayingMessage(reply.dialogueId));
        waitFor(() -> events.playStates.contains(ARTCAIChatMessagePlayState.Stopped), "Stopped");
        int atStop = playedBytes();
        settle(300);
        // A write already under way may still land after the stop. A growth of more than 6400
        // bytes would mean playback went on.
        assertTrue(playedBytes() - atStop <= 6400);
        assertTrue(playedBytes() < AgentServer.synthesize(reply.text, "voice-low").length);
    }

    @Test
    public void playRefusesEmptyTextAndUnplayableFormats() throws Exception {
        connect("voice-low");
        // A message with empty text is refused with InvalidParam.
        engine.startPlayMessage(new ARTCAIChatMessage("r0", ""), "voice-low", null);
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.InvalidParam), "InvalidParam");

        engine.startPlayMessage(new ARTCAIChatMessage("r1", "Say it in another format"), "voice-low", null);
        // "TTSQuery" is the round name once the playback request is out, so the frame below finds
        // a round to answer.
        waitFor(() -> "TTSQuery".equals(engine.currentChatRound()), "the playback round");
        // The frame carries the round's own request id but an opus format, which the engine does
        // not play. The round therefore ends at once.
        handFrame(new JSONObject().put("msgType", "TTSResponse").put("requestId", currentRoundRequestId()).put("format", "opus")
                .put("sampleRate", 16000).put("channels", 1).put("bitDepth", 16).put("isEnd", false), new byte[]{1, 2, 3, 4});
        assertEquals("", engine.currentChatRound());
        settle(300);
        // The unplayable frame writes no audio and reports no play state at all.
        assertEquals(0, playedBytes());
        assertEquals(Arrays.asList(), events.playStates);
    }

    @Test
    public void playRightAfterSendingStillPlays() {
        connect("voice-low");
        engine.sendMessage(new ARTCAIChatSendMessageRequest("q1", ARTCAIChatMessageType.Text, "A question"), null);
        // The question's stream opens and sends; its end has not arrived yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Playback starts while the question's round is still open and must still play in full.
        engine.startPlayMessage(new ARTCAIChatMessage("r1", "Play me"), "voice-low", null);
        waitFor(() -> events.playStates.contains(ARTCAIChatMessagePlayState.Stopped), "the end of playback");
        assertArrayEquals(AgentServer.synthesize("Play me", "voice-low"), played.toByteArray());
    }

    private ARTCAIChatStreamPlayer player(ARTCAIChatStreamDataType dataType) {
        // The player plays 16000 Hz mono audio of the given sample type, and each of its state
        // changes is recorded in playerStates.
        ARTCAIChatStreamPlayer player = new ARTCAIChatStreamPlayer(app, 16000, 1, dataType);
        player.setStreamPlayerCallback(new ARTCAIChatStreamPlayer.IARTCAIChatStreamPlayerCallback() {
            @Override
            public void onStreamPlayerStateChange(ARTCAIChatStreamState event) {
                playerStates.add(event);
            }
        });
        return player;
    }

    @Test
    public void streamPlayerPlaysFloatSamplesAndANewStreamAfterTheEnd() {
        ARTCAIChatStreamPlayer floats = player(ARTCAIChatStreamDataType.Float32);
        floats.startPlayer();
        floats.pushPlayData(new byte[1600]);
        floats.finishPushPlayData();
        waitFor(() -> floats.mPlayerState == ARTCAIChatStreamState.Stopped, "the float stream to end");
        // The float stream went out as one write with the float PCM encoding.
        assertEquals(Arrays.asList(AudioFormat.ENCODING_PCM_FLOAT), encodings);

        ARTCAIChatStreamPlayer player = player(ARTCAIChatStreamDataType.Int16);
        player.startPlayer();
        player.pushPlayData(new byte[640]);
        player.finishPushPlayData();
        waitFor(() -> player.mPlayerState == ARTCAIChatStreamState.Stopped, "the first stream to end");
        // A player that has stopped can start a new stream.
        player.startPlayer();
        settle(100);
        // Without data and before finishPushPlayData, the player stays Playing instead of stopping
        // on an empty buffer.
        assertEquals(ARTCAIChatStreamState.Playing, player.mPlayerState);
        player.pushPlayData(new byte[320]);
        player.finishPushPlayData();
        waitFor(() -> player.mPlayerState == ARTCAIChatStreamState.Stopped, "the second stream to end");
        // played collects bytes from both players, so the total is the sum of all three pushes:
        // 1600 + 640 + 320 = 2560.
        assertEquals(1600 + 640 + 320, playedBytes());
    }

    @Test
    public void streamPlayerThatFailsToStartCanStartAgain() {
        ARTCAIChatStreamPlayer player = player(ARTCAIChatStreamDataType.Int16);
        // This makes AudioTrack.play throw IllegalStateException. It is turned off in finally so
        // that other tests are unaffected.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        try {
            player.startPlayer();
        } finally {
            ShadowAudioTrack.enableIllegalStateOnPlay(false);
        }
        // startPlayer handles the exception itself and reports Init then Failed.
        assertEquals(Arrays.asList(ARTCAIChatStreamState.Init, ARTCAIChatStreamState.Failed), playerStates);
        player.startPlayer();
        // The failed start leaves nothing behind that blocks a second start.
        assertEquals(ARTCAIChatStreamState.Playing, player.mPlayerState);
        player.stopPlayer();
    }

    @Test
    public void restartedPlayerKeepsItsNewTrackPlaying() throws Exception {
        // writing opens when the first write begins, and restarted lets that write finish only
        // after the player has restarted.
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch restarted = new CountDownLatch(1);
        List<Integer> trackStates = Collections.synchronizedList(new ArrayList<>());
        // Only the first write blocks. Each later write records the play state of the track it
        // went to.
        ShadowAudioTrack.OnAudioDataWrittenListener holdFirstWrite = (track, audioData, format) -> {
            if (writing.getCount() > 0) {
                writing.countDown();
                try {
                    restarted.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                trackStates.add(track.getPlayState());
            }
        };
        ShadowAudioTrack.addAudioDataListener(holdFirstWrite);
        try {
            ARTCAIChatStreamPlayer player = player(ARTCAIChatStreamDataType.Int16);
            // Data is pushed before starting, so the first write begins as soon as the player
            // starts.
            player.pushPlayData(new byte[640]);
            player.startPlayer();
            assertTrue(writing.await(5, TimeUnit.SECONDS));
            // The old audio thread is still inside its write while the player restarts.
            player.stopPlayer();
            player.startPlayer();
            // The old thread now finishes its write after the new track already exists.
            restarted.countDown();
            // This gives the old thread time to exit, and its exit must not pause or stop the new
            // track.
            settle(200);
            player.pushPlayData(new byte[640]);
            waitFor(() -> !trackStates.isEmpty(), "the new track's audio");
            // The first write after the restart must find its track still PLAYSTATE_PLAYING.
            assertEquals(Integer.valueOf(AudioTrack.PLAYSTATE_PLAYING), trackStates.get(0));
            player.stopPlayer();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(holdFirstWrite);
        }
    }

    /** The request id that the engine gave its TTS query, which it keeps to itself. */
    private String currentRoundRequestId() throws Exception {
        // These are private field names, so renaming mCurrentRound or mRequestId makes this helper
        // throw NoSuchFieldException.
        Field roundField = ARTCAIChatEngineImpl.class.getDeclaredField("mCurrentRound");
        roundField.setAccessible(true);
        Object round = roundField.get(engine);
        Field requestIdField = round.getClass().getDeclaredField("mRequestId");
        requestIdField.setAccessible(true);
        return (String) requestIdField.get(round);
    }
}
