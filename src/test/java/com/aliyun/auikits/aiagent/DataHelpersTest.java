/*
 * Unit tests for the JSON conversions of the chat data types and for the thread-join helper, with
 * no engine or server involved. A message is built from a history record and read back through
 * toData, and attachments are built from either of two key sets. A template config is serialised
 * with its extra parameters merged in, and a share config's expiry string is parsed. The last test
 * checks that joining a thread keeps waiting through an interrupt and leaves the interrupt flag
 * set.
 */
package com.aliyun.auikits.aiagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.auikits.aiagent.ARTCAIChatAttachmentUploader.ARTCAIChatAttachment;
import com.aliyun.auikits.aiagent.ARTCAIChatAttachmentUploader.ARTCAIChatAttachmentState;
import com.aliyun.auikits.aiagent.ARTCAIChatAttachmentUploader.ARTCAIChatAttachmentType;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentShareConfig;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessage;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatTemplateConfig;
import com.aliyun.auikits.aiagent.util.ARTCAudioUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner supplies the Android framework classes on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHelpersTest {

    @Test
    public void messageFromAHistoryRecord() throws Exception {
        // The record uses the history field names (roundId, producer, time, attachedFileList), and
        // its attachment uses the short keys id, type and name.
        JSONObject record = new JSONObject().put("dialogueId", "d1").put("roundId", "r1").put("text", "hi")
                .put("producer", "agent").put("time", 1234567).put("type", "voice")
                .put("attachedFileList", new JSONArray().put(new JSONObject().put("id", "f1").put("type", 1).put("name", "a.png")));
        // The second argument is the user id and the third the agent id. Producer "agent" makes
        // the agent id the sender.
        ARTCAIChatMessage message = new ARTCAIChatMessage(record, "me", "bot");
        assertEquals("bot", message.senderId);
        // The record's time is in milliseconds and sendTime is in seconds: 1234567 / 1000 = 1234,
        // and the remaining 567 ms are dropped.
        assertEquals(1234, message.sendTime);
        assertEquals("r1", message.requestId);
        // A message loaded from history counts as finished, so it is never shown as still
        // printing.
        assertEquals(ARTCAIChatMessageState.Finished, message.messageState);
        // Attachment type 1 maps to Image.
        assertEquals(ARTCAIChatAttachmentType.Image, message.attachmentList.get(0).attachmentType);
        assertEquals("a.png", message.attachmentList.get(0).attachmentName);

        // toData writes the message's own field names (requestId, sendTime, attachmentId), not the
        // record's names.
        JSONObject data = message.toData();
        assertEquals("r1", data.getString("requestId"));
        assertEquals(1234, data.getLong("sendTime"));
        // The state is stored as its ordinal, so reordering ARTCAIChatMessageState changes what
        // stored data means.
        assertEquals(ARTCAIChatMessageState.Finished.ordinal(), data.getInt("messageState"));
        assertEquals("f1", data.getJSONArray("attachmentList").getJSONObject(0).getString("attachmentId"));

        // attachedFileList is a string here instead of an array, and nodeId sits at the top level,
        // where it is not read.
        JSONObject bad = new JSONObject().put("text", "kept").put("producer", "someone").put("attachedFileList", "broken")
                .put("nodeId", "never read");
        // The malformed attachment list does not stop construction. Producer "someone" is not
        // "agent", so the sender falls back to the user id.
        ARTCAIChatMessage partial = new ARTCAIChatMessage(bad, "me", "bot");
        assertEquals("me", partial.senderId);
        assertEquals("kept", partial.text);
        // nodeID defaults to an empty string, not null.
        assertEquals("", partial.nodeID);
    }

    @Test
    public void attachmentFromJson() throws Exception {
        // Both attachmentId and id are present, and the long key wins. Type 4 maps to Other and
        // state 1 maps to Uploading.
        ARTCAIChatAttachment longKeys = new ARTCAIChatAttachment(new JSONObject().put("attachmentId", "long").put("id", "short")
                .put("attachmentType", 4).put("path", "/a").put("url", "http://b").put("progress", 30).put("state", 1));
        assertEquals("long", longKeys.attachmentId);
        assertEquals(ARTCAIChatAttachmentType.Other, longKeys.attachmentType);
        assertEquals("/a", longKeys.path);
        assertEquals(30f, longKeys.progress, 0f);
        assertEquals(ARTCAIChatAttachmentState.Uploading, longKeys.state);

        // With only the short keys, format goes into extra. Because no progress or state is given,
        // the attachment counts as already uploaded: progress is 100 and the state is Success.
        ARTCAIChatAttachment shortKeys = new ARTCAIChatAttachment(new JSONObject().put("id", "s").put("type", 2)
                .put("name", "n.mp3").put("url", "http://c").put("format", "mp3"));
        assertEquals("s", shortKeys.attachmentId);
        assertEquals(ARTCAIChatAttachmentType.Audio, shortKeys.attachmentType);
        assertEquals("mp3", shortKeys.extra);
        assertEquals(100f, shortKeys.progress, 0f);
        assertEquals(ARTCAIChatAttachmentState.Success, shortKeys.state);

        // A null JSON object gives an attachment in Init state rather than an exception.
        assertEquals(ARTCAIChatAttachmentState.Init, new ARTCAIChatAttachment(null).state);
    }

    @Test
    public void templateConfigJson() throws Exception {
        // The empty first argument keeps BailianAppParams out of the output, and "v1" is the
        // default VoiceId.
        ARTCAIChatTemplateConfig config = new ARTCAIChatTemplateConfig("", "v1");
        // Keys from otherParams are merged into MessageChat. They override VoiceId, and nested
        // objects stay objects.
        config.otherParams = "{\"VoiceId\":\"v2\",\"Extra\":{\"a\":1}}";
        JSONObject chat = new JSONObject(config.toJsonString()).getJSONObject("MessageChat");
        assertFalse(chat.has("BailianAppParams"));
        assertEquals("v2", chat.getString("VoiceId"));
        assertEquals(1, chat.getJSONObject("Extra").getInt("a"));
        // EnableOpenAIInputs is written as false when nothing sets it.
        assertFalse(chat.getBoolean("EnableOpenAIInputs"));

        // otherParams that cannot be parsed are ignored. VoiceId keeps v1 and MessageChat holds
        // exactly two keys, so nothing from the bad string leaks in.
        config.otherParams = "not json";
        chat = new JSONObject(config.toJsonString()).getJSONObject("MessageChat");
        assertEquals("v1", chat.getString("VoiceId"));
        assertEquals(2, chat.length());
    }

    @Test
    public void shareConfigReadsExpiryAsUtc() throws Exception {
        ARTCAIChatAgentShareConfig config = new ARTCAIChatAgentShareConfig(new JSONObject().put("TemporaryAIAgentId", "a1")
                .put("ExpireTime", "2024-01-01 00:00:00").put("Region", "cn-hangzhou"));
        // The expected value is the expiry string read as UTC. Parsing it in the device's zone
        // would shift it by the zone offset.
        assertEquals(1704067200000L, config.expireTime);
        assertEquals("a1", config.shareId);
        // An unparsable ExpireTime gives 0 instead of throwing.
        assertEquals(0, new ARTCAIChatAgentShareConfig(new JSONObject().put("ExpireTime", "tomorrow")).expireTime);
    }

    @Test
    public void joinWaitsThroughInterrupts() {
        Thread worker = new Thread(() -> ARTCAudioUtils.threadSleep(200));
        worker.start();
        // Unlike Thread.join(0), a zero timeout here returns at once. It returns false because the
        // worker is still sleeping.
        assertFalse(ARTCAudioUtils.joinUninterruptibly(worker, 0));
        // The flag is set before joining, so the join must keep waiting instead of ending early on
        // the interrupt.
        Thread.currentThread().interrupt();
        assertTrue(ARTCAudioUtils.joinUninterruptibly(worker, 5000));
        // The helper restores the interrupt flag after waiting. Thread.interrupted also clears it,
        // so it does not carry into later tests.
        assertTrue(Thread.interrupted());
    }
}
