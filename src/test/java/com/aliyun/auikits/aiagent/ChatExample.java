/*
 * Runs the engine end to end under Robolectric as an example, printing every event. It registers
 * an agent with two voices on AgentServer and starts a chat. It sends two texts one at a time,
 * queries the history and plays the last finished reply with the first voice. Finally it ends the
 * chat and destroys the engine. The callback writes to two fields, lastReply and playState, which
 * the later steps wait on. Each step blocks in waitFor, which idles the main looper so posted
 * callbacks run. The order matters, because playing needs both a finished reply and the voice
 * list.
 */
package com.aliyun.auikits.aiagent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentInfo;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAuthToken;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatEngineState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatError;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessage;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageListRequest;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessagePlayState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageType;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatSendMessageRequest;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AgentServer;

/**
 * The example app: connects to an agent, sends two messages, lists the history, plays the last
 * reply and ends the chat, printing each event. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    /**
     * Set only for Finished messages and cleared before each send, so each wait sees the reply to
     * its own send.
     */
    private ARTCAIChatMessage lastReply = null;
    /**
     * Latest play state from the callback; the play step waits for Stopped.
     */
    private ARTCAIChatMessagePlayState playState = ARTCAIChatMessagePlayState.Init;

    @Test
    public void run() {
        AgentServer.instance().registerAgent("example-agent", Arrays.asList("voice-warm", "voice-bright"));
        ARTCAIChatEngineImpl engine = new ARTCAIChatEngineImpl(RuntimeEnvironment.getApplication());
        engine.setEngineCallback(new ARTCAIChatEngine.IARTCAIChatEngineCallback() {
            @Override
            public void onRequestAuthToken(String userId, ARTCAIChatEngine.IARTCAIChatAuthTokenCallback callback) {
                System.out.println("token requested for " + userId);
                // Answers at once with a token that expires an hour from now, in Unix seconds.
                callback.onSuccess(new ARTCAIChatAuthToken("example-app", "example-sign", "example-token",
                        System.currentTimeMillis() / 1000 + 3600, "user", "example-nonce"));
            }

            @Override
            public void onEngineStateChange(ARTCAIChatEngineState oldState, ARTCAIChatEngineState newState) {
                System.out.println("engine state: " + oldState + " -> " + newState);
            }

            @Override
            public void onErrorOccurs(ARTCAIChatError error, String requestId) {
                System.out.println("error " + error.errorCode + ": " + error.errorMsg);
            }

            @Override
            public void onUserMessageUpdated(ARTCAIChatMessage message) {
                System.out.println("user message: " + message);
            }

            @Override
            public void onReceivedMessage(ARTCAIChatMessage message) {
                System.out.println("agent message [" + message.messageState + "]: " + message.text);
                // Updates before Finished are printed only; the finished message is kept for
                // playback.
                if (message.messageState == ARTCAIChatMessageState.Finished) {
                    lastReply = message;
                }
            }

            @Override
            public void onAgentResponseStateChange(ARTCAIChatAgentState agentState, String requestId) {
                System.out.println("agent state: " + agentState);
            }

            @Override
            public void onMessagePlayStateChange(ARTCAIChatMessage message, ARTCAIChatMessagePlayState newState) {
                System.out.println("play state: " + newState);
                playState = newState;
            }
        });

        engine.startChat(new ARTCAIChatUserInfo("example-user", "example-device"), new ARTCAIChatAgentInfo("example-agent"), null);
        // A non-empty voice list is taken as the sign the chat is ready, rather than checking the
        // engine state.
        waitFor(() -> !engine.getVoiceList().isEmpty());
        System.out.println("voice list: " + engine.getVoiceList());

        for (String text : new String[]{"Hello agent", "What can you do for me today?"}) {
            lastReply = null;
            // The request id is the text's hashCode as a string.
            engine.sendMessage(new ARTCAIChatSendMessageRequest(text.hashCode() + "", ARTCAIChatMessageType.Text, text), null);
            // Waiting for a finished reply before the next send keeps the two rounds from
            // overlapping.
            waitFor(() -> lastReply != null);
        }

        // A one-element array lets the anonymous callback hand its result out.
        ARTCAIChatMessage[] history = new ARTCAIChatMessage[1];
        // From time 0 up to a minute past now: page 1, up to 10 messages, ascending.
        engine.queryMessageList(new ARTCAIChatMessageListRequest(0, System.currentTimeMillis() / 1000 + 60, 1, 10, false),
                new ARTCAIChatEngine.IARTCAIChatHistoryMessageCallback() {
                    @Override
                    public void onSuccess(List<ARTCAIChatMessage> messageList) {
                        System.out.println("history (" + messageList.size() + " messages):");
                        for (ARTCAIChatMessage message : messageList) {
                            System.out.println("  " + message.senderId + ": " + message.text);
                        }
                        // An empty page leaves history[0] null, so the wait below goes on until
                        // the 15-second limit fails the run.
                        history[0] = messageList.isEmpty() ? null : messageList.get(0);
                    }
                });
        waitFor(() -> history[0] != null);

        // lastReply holds the finished reply to the second text here, and the voice is the first
        // in the engine's list.
        engine.startPlayMessage(lastReply, engine.getVoiceList().get(0), null);
        // If playback never reports Stopped, the run fails at the timeout.
        waitFor(() -> playState == ARTCAIChatMessagePlayState.Stopped);
        System.out.println("played with voice " + engine.getCurrentVoice());

        // endChat(true) brings the engine back to Init, which is awaited before destroy.
        engine.endChat(true);
        waitFor(() -> engine.getEngineState() == ARTCAIChatEngineState.Init);
        System.out.println("engine state at the end: " + engine.getEngineState());
        engine.destroy();
    }

    /**
     * Unlike the test base, it checks before idling and allows 15 seconds; a timeout throws
     * AssertionError.
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the example timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
