/*
 * Tests sending text and how the engine turns streamed reply frames into messages and agent
 * states. Some tests let AgentServer answer on its own. Others open a round with startRound and
 * feed hand-built text frames through handFrame, for reasoning stages and for replies split into
 * sub-messages by node. The rest cover interrupting a reply, an agent error, and sends that must
 * be refused.
 */
package com.aliyun.auikits.aiagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentInfo;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatEngineState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatErrorCode;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessage;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageType;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatSendMessageRequest;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatUserInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextMessageTest extends ChatEngineTestBase {

    private ARTCAIChatMessage lastReply() {
        // Reply messages are updated in place as chunks arrive, so a reference taken here keeps
        // showing later changes.
        return events.messages.get(events.messages.size() - 1);
    }

    @Test
    public void textMessageGetsTheWholeReply() {
        connect();
        ARTCAIChatMessage[] sent = new ARTCAIChatMessage[1];
        engine.sendMessage(new ARTCAIChatSendMessageRequest("q1", ARTCAIChatMessageType.Text, "Hello agent"),
                new ARTCAIChatEngine.IARTCAIChatMessageCallback() {
                    @Override
                    public void onSuccess(ARTCAIChatMessage requestMessage) {
                        sent[0] = requestMessage;
                    }
                });
        // The reply arrives in chunks, so the test waits for the newest message to be finished,
        // not merely present.
        waitFor(() -> !events.messages.isEmpty() && lastReply().messageState == ARTCAIChatMessageState.Finished, "the reply");

        assertEquals("You said \"Hello agent\" in 2 words.", lastReply().text);
        assertEquals(agentId, lastReply().senderId);
        // Several text updates must come before the last, which shows that the reply streamed in
        // pieces.
        assertTrue(events.messageTexts.size() > 2);
        // These are exactly the agent states reported for one round, in this order.
        assertEquals(Arrays.asList(ARTCAIChatAgentState.Thinking, ARTCAIChatAgentState.Replaying, ARTCAIChatAgentState.Listening),
                events.agentStates);
        assertFalse(sent[0].dialogueId.isEmpty());
        // The user's message gets its own non-empty dialogueId, distinct from the reply's.
        assertNotEquals(lastReply().dialogueId, sent[0].dialogueId);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - sent[0].sendTime) < 60);
        // The same object goes to onSuccess and to the user-message update, not a copy.
        assertSame(sent[0], events.userUpdates.get(0));
    }

    @Test
    public void messageSentWhileTheLastStreamIsOpenSucceedsOnce() {
        connect();
        engine.sendMessage(new ARTCAIChatSendMessageRequest("q1", ARTCAIChatMessageType.Text, "First"), null);
        // The first stream opens and sends; its end has not arrived yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        List<ARTCAIChatMessage> sent = new ArrayList<>();
        // This send happens while the first round's stream is still open.
        engine.sendMessage(new ARTCAIChatSendMessageRequest("q2", ARTCAIChatMessageType.Text, "Second one"),
                new ARTCAIChatEngine.IARTCAIChatMessageCallback() {
                    @Override
                    public void onSuccess(ARTCAIChatMessage requestMessage) {
                        sent.add(requestMessage);
                    }
                });
        waitFor(() -> !events.messages.isEmpty() && lastReply().messageState == ARTCAIChatMessageState.Finished, "the reply");
        // The pause gives any duplicate onSuccess time to show before the count below.
        settle(200);
        assertEquals("You said \"Second one\" in 2 words.", lastReply().text);
        // The second message succeeds exactly once, and the reply answers it.
        assertEquals(1, sent.size());
    }

    @Test
    public void interruptStopsTheReply() {
        connect();
        engine.sendMessage(new ARTCAIChatSendMessageRequest("q1", ARTCAIChatMessageType.Text, "Tell me a long story"), null);
        // The test waits for a non-empty chunk so that the interrupt lands partway through the
        // reply.
        waitFor(() -> events.messageTexts.stream().anyMatch(text -> !text.isEmpty()), "the first chunk");
        ARTCAIChatMessage reply = lastReply();
        String textAtInterrupt = reply.text;

        engine.interruptAgentResponse();
        // Chunks that come after the interrupt must not be appended. The text stays as it was,
        // without the reply's closing words.
        settle(300);
        assertEquals(ARTCAIChatMessageState.Interrupted, reply.messageState);
        assertEquals(textAtInterrupt, reply.text);
        assertFalse(reply.text.endsWith("words."));
        assertEquals(ARTCAIChatAgentState.Listening, engine.getCurrentAIChatAgentState());
    }

    @Test
    public void thinkingChunksFillReasoningUntilThePlainText() throws Exception {
        connect();
        // startRound returns the request id that every frame of this round must carry.
        String requestId = startRound("Why?");
        // Chunks with stage "thinking" are appended to reasoningText and leave text empty.
        handFrame(textResponse(requestId, "Let me ", false).put("stage", "thinking"), null);
        handFrame(textResponse(requestId, "think.", false).put("stage", "thinking"), null);
        ARTCAIChatMessage reply = lastReply();
        assertEquals("Let me think.", reply.reasoningText);
        assertFalse(reply.isReasoningEnd);
        assertEquals("", reply.text);

        // The first chunk without the thinking stage ends the reasoning and goes into text. Its
        // end flag finishes the message.
        handFrame(textResponse(requestId, "Because.", true), null);
        assertTrue(reply.isReasoningEnd);
        assertEquals("Because.", reply.text);
        assertEquals(ARTCAIChatMessageState.Finished, reply.messageState);
    }

    @Test
    public void nodeMetadataGivesSubMessagesThatTheFinalChunkFinishes() throws Exception {
        connect();
        String requestId = startRound("Plan my day");
        // Each nodeId in aliImsMetadata gets its own message. A later chunk for n1 still extends
        // n1's message after n2 has begun.
        handFrame(textResponse(requestId, "Morning", false).put("aliImsMetadata", new JSONObject().put("nodeId", "n1").put("isEnd", false)), null);
        handFrame(textResponse(requestId, "Evening", false).put("aliImsMetadata", new JSONObject().put("nodeId", "n2").put("isEnd", false)), null);
        handFrame(textResponse(requestId, " run", false).put("aliImsMetadata", new JSONObject().put("nodeId", "n1").put("isEnd", false)), null);
        waitFor(() -> events.messages.stream().anyMatch(m -> "n2".equals(m.nodeID)), "the second node");
        ARTCAIChatMessage first = events.messages.stream().filter(m -> "n1".equals(m.nodeID)).findFirst().get();
        ARTCAIChatMessage second = events.messages.stream().filter(m -> "n2".equals(m.nodeID)).findFirst().get();
        assertEquals("Morning run", first.text);
        assertEquals("Evening", second.text);
        // n1 has had no end flag yet, so it is still Printing.
        assertEquals(ARTCAIChatMessageState.Printing, first.messageState);

        // The final chunk carries n2's end. It finishes every node's message, including n1, which
        // never got an end of its own.
        handFrame(textResponse(requestId, " read", true).put("aliImsMetadata", new JSONObject().put("nodeId", "n2").put("isEnd", true)), null);
        assertEquals("Evening read", second.text);
        assertEquals(ARTCAIChatMessageState.Finished, first.messageState);
        assertEquals(ARTCAIChatMessageState.Finished, second.messageState);
        waitFor(() -> engine.getCurrentAIChatAgentState() == ARTCAIChatAgentState.Listening, "Listening");
    }

    @Test
    public void errorReplyFailsTheMessage() {
        // With this agent id the chat still connects, but a message sent to it gets an error back.
        engine.startChat(new ARTCAIChatUserInfo(userId, "device"), new ARTCAIChatAgentInfo("agent-nobody-hosts"), null);
        waitFor(() -> engine.getEngineState() == ARTCAIChatEngineState.Connected, "the chat to connect");
        engine.sendMessage(new ARTCAIChatSendMessageRequest("q1", ARTCAIChatMessageType.Text, "Anyone there?"), null);
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.AgentError), "AgentError");
        // The failed round leaves a reply message marked Failed, and the agent returns to
        // Listening.
        assertEquals(ARTCAIChatMessageState.Failed, lastReply().messageState);
        assertEquals(ARTCAIChatAgentState.Listening, engine.getCurrentAIChatAgentState());
    }

    @Test
    public void sendMessageRefusesVoiceAndADisconnectedEngine() {
        // Sending before connecting is refused with InvalidEngineState.
        engine.sendMessage(new ARTCAIChatSendMessageRequest("q0", ARTCAIChatMessageType.Text, "too early"), null);
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.InvalidEngineState), "InvalidEngineState");

        connect();
        // sendMessage accepts only text, so a Voice request is refused with InvalidParam.
        engine.sendMessage(new ARTCAIChatSendMessageRequest("q1", ARTCAIChatMessageType.Voice, "not text"), null);
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.InvalidParam), "InvalidParam");
        settle(200);
        // The refused send adds no message at all, not even the user's own.
        assertTrue(events.messages.isEmpty());
    }
}
