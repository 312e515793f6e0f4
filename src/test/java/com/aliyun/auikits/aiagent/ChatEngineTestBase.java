/*
 * Shared setup for the chat engine tests. Each test gets a fresh engine on the Robolectric
 * application, an Events recorder as its callback, and random user and agent ids, so nothing
 * registered with AgentServer.instance() carries over between tests. connect registers the agent
 * with its voices and starts the chat. startRound, exchange, list and handFrame then send
 * messages, read history or inject agent frames. Every wait goes through waitFor, which idles the
 * main looper between checks so work posted to the main thread runs while the test waits.
 */
package com.aliyun.auikits.aiagent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentInfo;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAuthToken;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatEngineState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatError;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatErrorCode;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessage;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessagePlayState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatUserInfo;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageListRequest;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageType;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatSendMessageRequest;
import com.aliyun.im.interaction.ImUser;
import com.aliyun.im.interaction.stream.ImStreamData;
import com.aliyun.im.interaction.stream.ImStreamMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.AgentServer;

/**
 * Drives the engine as an app does: answers its token requests and records every callback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatEngineTestBase {
    protected Application app;
    protected ARTCAIChatEngineImpl engine;
    protected final Events events = new Events();
    /**
     * Random per test instance, so the ids registered with the shared AgentServer.instance()
     * differ from test to test.
     */
    protected final String userId = "user-" + UUID.randomUUID();
    protected final String agentId = "agent-" + UUID.randomUUID();
    /**
     * Returned on every token request; a test replaces it before startChat to feed the engine a
     * null or malformed token.
     */
    protected ARTCAIChatAuthToken nextToken = token(3600);

    @Before
    public void createEngine() {
        app = RuntimeEnvironment.getApplication();
        // A new engine per test; the callback must be set before startChat so the token request
        // can be answered.
        engine = new ARTCAIChatEngineImpl(app);
        engine.setEngineCallback(events);
    }

    @After
    public void destroyEngine() {
        // Idling after destroy lets anything posted to the main thread during teardown run before
        // the next test.
        engine.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ARTCAIChatAuthToken token(long secondsLeft) {
        // The fifth argument, read back as timestamp, is an absolute Unix time in seconds;
        // secondsLeft 3600 gives now plus one hour.
        return new ARTCAIChatAuthToken("app", "sign", "token", System.currentTimeMillis() / 1000 + secondsLeft, "user", "nonce");
    }

    /**
     * Registers the agent and its voices before startChat so the engine can fetch them, then
     * blocks until the engine reports Connected or 10 seconds pass.
     */
    protected void connect(String... voices) {
        AgentServer.instance().registerAgent(agentId, Arrays.asList(voices));
        engine.startChat(new ARTCAIChatUserInfo(userId, "device"), new ARTCAIChatAgentInfo(agentId), null);
        waitFor(() -> engine.getEngineState() == ARTCAIChatEngineState.Connected, "the chat to connect");
    }

    /** Sends a text message and waits until the engine has opened its round for the reply. */
    protected String startRound(String text) {
        String requestId = UUID.randomUUID().toString();
        engine.sendMessage(new ARTCAIChatSendMessageRequest(requestId, ARTCAIChatMessageType.Text, text), null);
        // The agent state turning Thinking is taken as the sign that the round is open, so frames
        // built with the returned request id can follow.
        waitFor(() -> engine.getCurrentAIChatAgentState() == ARTCAIChatAgentState.Thinking, "the reply's round");
        return requestId;
    }

    /**
     * Builds a TextResponse header with fixed dialogue ids and userTime for handFrame; requestId
     * ties it to a round opened by startRound.
     */
    protected static JSONObject textResponse(String requestId, String text, boolean isEnd) throws JSONException {
        return new JSONObject().put("msgType", "TextResponse").put("requestId", requestId).put("userDialogueId", "user-dialogue")
                .put("userTime", 1700000000123L).put("agentDialogueId", "agent-dialogue").put("text", text).put("isEnd", isEnd);
    }

    /** Sends a text message and returns the agent's finished reply. */
    protected ARTCAIChatMessage exchange(String text) {
        // The count is taken first, so a Finished reply left over from an earlier exchange does
        // not satisfy the wait.
        int before = events.messages.size();
        // The text doubles as the request id, so sending the same text twice reuses the id.
        engine.sendMessage(new ARTCAIChatSendMessageRequest(text, ARTCAIChatMessageType.Text, text), null);
        waitFor(() -> events.messages.size() > before
                && events.messages.get(events.messages.size() - 1).messageState == ARTCAIChatMessageState.Finished, "the reply to " + text);
        return events.messages.get(events.messages.size() - 1);
    }

    /** The history of the last ten minutes, page 1. */
    protected List<ARTCAIChatMessage> list(int pageSize, boolean isDesc) {
        // A list holder lets the anonymous callback hand its result out; only the first page
        // delivered is returned.
        List<List<ARTCAIChatMessage>> result = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        // The window spans 600 seconds on either side of now.
        engine.queryMessageList(new ARTCAIChatMessageListRequest(now - 600, now + 600, 1, pageSize, isDesc),
                new ARTCAIChatEngine.IARTCAIChatHistoryMessageCallback() {
                    @Override
                    public void onSuccess(List<ARTCAIChatMessage> messageList) {
                        result.add(messageList);
                    }
                });
        waitFor(() -> !result.isEmpty(), "the history");
        return result.get(0);
    }

    /** Hands the engine one frame from the agent, as the IM SDK does. */
    protected void handFrame(JSONObject header, byte[] body) {
        // AgentServer.buildFrame packs the header and body, and the agent is named as sender, so
        // the engine handles the frame as one from its agent.
        engine.onReceiveStreamMessage(new ImStreamMessage("handed-stream", new ImUser(agentId), new ImStreamData(AgentServer.buildFrame(header, body))));
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    protected static void waitFor(BooleanSupplier condition, String what) {
        // Ten-second limit; the condition is checked after each idle, so work queued before the
        // check has run.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything queued on the main looper, which in a Robolectric test does not run
            // by itself.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 5 ms pause gives background threads time to post new work before the next
                // idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the stand-ins run for a while, for checking that nothing more comes. */
    protected static void settle(long millis) {
        // Goes through waitFor, so the main looper keeps running during the pause; the condition
        // turns true only once the time has passed.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end, "time to pass");
    }

    /**
     * Keeps each callback in arrival order for the tests to check after waitFor returns.
     */
    protected class Events extends ARTCAIChatEngine.IARTCAIChatEngineCallback {
        /**
         * Counts onRequestAuthToken calls; ConnectTest uses it to tell whether a rejected
         * startChat ever asked for a token.
         */
        public int tokenRequests = 0;
        public final List<ARTCAIChatEngineState> states = new ArrayList<>();
        public final List<ARTCAIChatError> errors = new ArrayList<>();
        public final List<ARTCAIChatAgentState> agentStates = new ArrayList<>();
        public final List<ARTCAIChatMessage> messages = new ArrayList<>();
        public final List<String> messageTexts = new ArrayList<>();
        public final List<ARTCAIChatMessage> userUpdates = new ArrayList<>();
        public final List<ARTCAIChatMessagePlayState> playStates = new ArrayList<>();
        public final List<String> customMessages = new ArrayList<>();

        /**
         * Compares by ordinal, since ARTCAIChatError carries its code as an int.
         */
        public boolean hasError(ARTCAIChatErrorCode code) {
            for (ARTCAIChatError error : errors) {
                if (error.errorCode == code.ordinal()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onRequestAuthToken(String userId, ARTCAIChatEngine.IARTCAIChatAuthTokenCallback callback) {
            tokenRequests++;
            // Answers at once with the current nextToken, which is null when a test has set it so.
            callback.onSuccess(nextToken);
        }

        @Override
        public void onErrorOccurs(ARTCAIChatError error, String requestId) {
            errors.add(error);
        }

        @Override
        public void onEngineStateChange(ARTCAIChatEngineState oldState, ARTCAIChatEngineState newState) {
            // Only the new state is kept; the first entry after connect is the first transition.
            states.add(newState);
        }

        @Override
        public void onReceivedMessage(ARTCAIChatMessage message) {
            messages.add(message);
            // Keeps the text as it was at this callback, apart from the message object itself.
            messageTexts.add(message.text);
        }

        @Override
        public void onReceivedCustomMessage(String customMessage) {
            customMessages.add(customMessage);
        }

        @Override
        public void onUserMessageUpdated(ARTCAIChatMessage message) {
            userUpdates.add(message);
        }

        @Override
        public void onAgentResponseStateChange(ARTCAIChatAgentState agentState, String requestId) {
            agentStates.add(agentState);
        }

        @Override
        public void onMessagePlayStateChange(ARTCAIChatMessage message, ARTCAIChatMessagePlayState newState) {
            playStates.add(newState);
        }
    }
}
