/*
 * Tests the chat engine's attachment uploader through the connected engine from
 * ChatEngineTestBase. The first test checks that uploads succeed and report progress before a
 * message carries them, that the reply names both files, and that the history records their type
 * and state. The second test checks the rules. There is no uploader before connecting, a missing
 * file fails, and sending before uploads finish is rejected. Removing an attachment cancels an
 * upload that is still running or deletes a finished one. The assertions read the callback lists
 * below and the log lines written under the AUIAIChat tag.
 */
package com.aliyun.auikits.aiagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.auikits.aiagent.ARTCAIChatAttachmentUploader.ARTCAIChatAttachment;
import com.aliyun.auikits.aiagent.ARTCAIChatAttachmentUploader.ARTCAIChatAttachmentState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatError;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatErrorCode;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessage;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessageType;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatSendMessageRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AttachmentTest extends ChatEngineTestBase {
    /**
     * Filled by the callback that uploader() registers; every uploader a test creates writes to
     * the same lists, so counts build up over the test.
     */
    private final List<ARTCAIChatAttachment> succeeded = new ArrayList<>();
    private final List<ARTCAIChatAttachment> failed = new ArrayList<>();
    /**
     * Every percent reported for every attachment, in arrival order.
     */
    private final List<Integer> progress = new ArrayList<>();

    /**
     * Needs a connected engine: before startChat, createAttachmentUploader returns null, as
     * uploadRulesAndRemoval checks, and registering the callback would then throw.
     */
    private ARTCAIChatAttachmentUploader uploader() {
        ARTCAIChatAttachmentUploader uploader = engine.createAttachmentUploader();
        uploader.registerAttachmentUploadCallback(new ARTCAIChatAttachmentUploader.IARTCAIChatAttachmentUploadCallback() {
            @Override
            public void onSuccess(ARTCAIChatAttachment attachment) {
                succeeded.add(attachment);
            }

            @Override
            public void onFailure(ARTCAIChatAttachment attachment, ARTCAIChatError error) {
                failed.add(attachment);
            }

            @Override
            public void onProgress(ARTCAIChatAttachment attachment, int percent) {
                progress.add(percent);
            }
        });
        return uploader;
    }

    /**
     * Writes a zero-filled file of the given size into the app cache and returns its path for the
     * attachment constructors.
     */
    private String file(String name, int size) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file.getPath();
    }

    /**
     * True when any line logged under the AUIAIChat tag, the tag Logger writes under, contains the
     * text; Robolectric's ShadowLog keeps these lines for the test to read.
     */
    private boolean logged(String text) {
        return ShadowLog.getLogsForTag("AUIAIChat").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void messageWithAttachmentsGetsAReplyNamingThem() throws IOException {
        connect();
        ARTCAIChatAttachmentUploader uploader = uploader();
        uploader.addAttachment(ARTCAIChatAttachment.createImageAttachment("img", "photo.png", file("photo.png", 3000), null));
        uploader.addAttachment(ARTCAIChatAttachment.createFileAttachment("doc", "notes.txt", file("notes.txt", 1000), null));
        // Both uploads must finish first, or sendMessage reports AttachmentNotAllUploadSuccess, as
        // the second test shows.
        waitFor(() -> succeeded.size() == 2, "both uploads");
        assertTrue(progress.contains(100));
        // The first report is below 100, so progress arrives in steps rather than once at
        // completion.
        assertTrue(progress.get(0) < 100);
        assertTrue(uploader.allUploadSussess());

        engine.sendMessage(new ARTCAIChatSendMessageRequest("q1", ARTCAIChatMessageType.Text, "Look at these", uploader), null);
        waitFor(() -> !events.messages.isEmpty()
                && events.messages.get(events.messages.size() - 1).messageState == ARTCAIChatMessageState.Finished, "the reply");
        ARTCAIChatMessage userMessage = events.userUpdates.get(0);
        assertEquals(2, userMessage.attachmentList.size());
        assertEquals("photo.png", userMessage.attachmentList.get(0).attachmentName);
        String reply = events.messages.get(events.messages.size() - 1).text;
        // The reply echoes the text and counts its words; "Look at these" gives 3.
        assertTrue(reply, reply.startsWith("You said \"Look at these\" in 3 words. You sent "));
        assertTrue(reply, reply.contains("photo.png") && reply.contains("notes.txt") && reply.endsWith(" (images, docs)."));
        // Ascending page of up to 10, whose first entry carries both attachments; they may be
        // stored in either order, so the document is picked by name.
        List<ARTCAIChatAttachment> recorded = list(10, false).get(0).attachmentList;
        ARTCAIChatAttachment doc = recorded.get(0).attachmentName.equals("notes.txt") ? recorded.get(0) : recorded.get(1);
        // A file attachment is recorded with type Other.
        assertEquals(ARTCAIChatAttachmentUploader.ARTCAIChatAttachmentType.Other, doc.attachmentType);
        assertEquals(ARTCAIChatAttachmentState.Success, doc.state);
    }

    @Test
    public void uploadRulesAndRemoval() throws IOException {
        // Before startChat there is no uploader: the engine returns null and reports
        // InvalidEngineState through the callback.
        assertNull(engine.createAttachmentUploader());
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.InvalidEngineState), "InvalidEngineState");

        connect();
        // A path that was never written fails to upload, and the attachment ends in state Failed.
        uploader().addAttachment(ARTCAIChatAttachment.createImageAttachment("missing", "missing.png", app.getCacheDir() + "/missing.png", null));
        waitFor(() -> failed.size() == 1, "the failed upload");
        assertEquals(ARTCAIChatAttachmentState.Failed, failed.get(0).state);

        ARTCAIChatAttachmentUploader uploader = uploader();
        uploader.addAttachment(ARTCAIChatAttachment.createImageAttachment("slow", "slow.png", file("slow.png", 4000), null));
        // Sent while the 4000-byte upload is still running, so the engine rejects the message.
        engine.sendMessage(new ARTCAIChatSendMessageRequest("q1", ARTCAIChatMessageType.Text, "too soon", uploader), null);
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.AttachmentNotAllUploadSuccess), "AttachmentNotAllUploadSuccess");
        // Removing an attachment during its upload cancels it, which the engine logs as
        // cancelAttachmentUpload onSuccess.
        uploader.removeAttachment("slow");
        waitFor(() -> logged("cancelAttachmentUpload onSuccess"), "the cancelled upload");
        // Gives a late success callback for the cancelled upload 200 ms to show up before checking
        // that none came.
        settle(200);
        assertTrue(succeeded.isEmpty());

        uploader.addAttachment(ARTCAIChatAttachment.createFileAttachment("done", "done.txt", file("done.txt", 10), null));
        waitFor(() -> succeeded.size() == 1, "the upload");
        // Removing an attachment that finished uploading deletes it instead, logged as
        // deleteAttachment onSuccess.
        uploader.removeAttachment("done");
        waitFor(() -> logged("deleteAttachment onSuccess"), "the deletion");
        assertTrue(uploader.getAttachmentList().isEmpty());
        // No line logged under the tag during this test contains onFailure.
        assertFalse(logged("onFailure"));
    }
}
