/*
 * Tests history listing and message deletion on a connected engine, using the base class helpers
 * connect, exchange, list and waitFor. Each exchange stores a user question and an agent reply of
 * the form "You said ... in N words." The delete helper turns the asynchronous callback into a
 * blocking call that returns the error. The corner cases check calls made before connecting and
 * deletion of a dialogue the server does not know.
 */
package com.aliyun.auikits.aiagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatError;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatErrorCode;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessage;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageListRequest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryTest extends ChatEngineTestBase {

    private List<String> texts(List<ARTCAIChatMessage> messages) {
        List<String> texts = new ArrayList<>();
        for (ARTCAIChatMessage message : messages) {
            texts.add(message.text);
        }
        return texts;
    }

    /** Deletes and returns the error, or null on success. */
    private ARTCAIChatError delete(ARTCAIChatMessage message) {
        // One-element arrays let the anonymous callback hand back results, because the locals it
        // captures must be effectively final.
        ARTCAIChatError[] result = new ARTCAIChatError[1];
        boolean[] done = new boolean[1];
        engine.deleteMessage(message, new ARTCAIChatEngine.IARTCAIChatMessageCallback() {
            @Override
            public void onSuccess(ARTCAIChatMessage requestMessage) {
                done[0] = true;
            }

            @Override
            public void onFailure(ARTCAIChatMessage requestMessage, ARTCAIChatError error) {
                result[0] = error;
                done[0] = true;
            }
        });
        // Either callback sets done. On failure, the error is stored before done, so the returned
        // value is complete once the wait ends.
        waitFor(() -> done[0], "the deletion");
        return result[0];
    }

    @Test
    public void historyHoldsBothExchangesInTheAskedOrder() {
        connect();
        exchange("first question");
        exchange("second question");

        // A false second argument lists the oldest messages first. The expected order is each
        // question followed by its reply.
        List<ARTCAIChatMessage> ascending = list(10, false);
        assertEquals(Arrays.asList("first question", "You said \"first question\" in 2 words.",
                "second question", "You said \"second question\" in 2 words."), texts(ascending));
        assertEquals(Arrays.asList(userId, agentId, userId, agentId),
                Arrays.asList(ascending.get(0).senderId, ascending.get(1).senderId, ascending.get(2).senderId, ascending.get(3).senderId));
        // The stored requestId of the user's message equals its question text.
        assertEquals("first question", ascending.get(0).requestId);
        // sendTime is in seconds and must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - ascending.get(0).sendTime) < 60);

        // A true second argument lists the newest first, so a page of two holds the second
        // exchange in reverse order.
        List<ARTCAIChatMessage> lastPage = list(2, true);
        assertEquals(Arrays.asList("You said \"second question\" in 2 words.", "second question"), texts(lastPage));
    }

    @Test
    public void deletedMessageLeavesTheHistory() {
        connect();
        exchange("keep me");
        exchange("delete me");
        // In ascending order, index 2 is the second question.
        ARTCAIChatMessage doomed = list(10, false).get(2);
        assertEquals("delete me", doomed.text);

        assertEquals(null, delete(doomed));
        // Only the user message is removed, and its reply stays in the history.
        assertEquals(Arrays.asList("keep me", "You said \"keep me\" in 2 words.", "You said \"delete me\" in 2 words."),
                texts(list(10, false)));
    }

    @Test
    public void deleteAndListCornerCases() {
        ARTCAIChatMessage local = new ARTCAIChatMessage("local", "never sent");
        // Both calls pass null callbacks before the engine connects, so each InvalidEngineState
        // error reaches events.errors instead.
        engine.deleteMessage(local, null);
        engine.queryMessageList(new ARTCAIChatMessageListRequest(0, 1, 1, 10, true), null);
        waitFor(() -> events.errors.size() == 2, "two errors");
        assertEquals(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), events.errors.get(0).errorCode);
        assertEquals(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), events.errors.get(1).errorCode);

        connect();
        assertTrue(list(10, true).isEmpty());
        // Deleting a message built locally and never sent succeeds on a connected engine.
        assertEquals(null, delete(local));

        ARTCAIChatMessage unknown = new ARTCAIChatMessage("gone", "gone");
        // A dialogue id the server does not know makes deletion fail with DeleteMessageFailed.
        unknown.dialogueId = "no-such-dialogue";
        ARTCAIChatError error = delete(unknown);
        assertNotNull(error);
        assertEquals(ARTCAIChatErrorCode.DeleteMessageFailed.ordinal(), error.errorCode);
    }
}
