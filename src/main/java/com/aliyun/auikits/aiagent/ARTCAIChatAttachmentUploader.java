/*
 * Defines how chat attachments are uploaded and what an attachment is. An uploader holds the
 * attachments added to it, which are removed by id, and reports each one's progress, success or
 * failure through a registered callback. It also answers whether the uploads all succeeded. Each
 * attachment carries a type, a path, free-form extra text, a progress value and a state that
 * begins at Init. An attachment converts to JSON through toData and back through its JSONObject
 * constructor, both storing enums by ordinal.
 */
package com.aliyun.auikits.aiagent;

import java.util.List;

import org.json.JSONObject;

public abstract class ARTCAIChatAttachmentUploader {
    public abstract void registerAttachmentUploadCallback(IARTCAIChatAttachmentUploadCallback attachmentUploaderCallback);

    public abstract boolean allUploadSussess();

    public abstract void addAttachment(ARTCAIChatAttachment attachment);

    public abstract void removeAttachment(String id);

    public abstract List<ARTCAIChatAttachment> getAttachmentList();

    public enum ARTCAIChatAttachmentType {
        None,
        Image,
        Audio,
        Video,
        Other
    }

    public enum ARTCAIChatAttachmentState {
        Init,
        Uploading,
        Success,
        Failed
    }

    /**
     * A concrete class with empty bodies, so a caller overrides only the events it needs and the
     * rest are ignored.
     */
    public static class IARTCAIChatAttachmentUploadCallback {
        public void onSuccess(ARTCAIChatAttachment attachment) {

        }

        public void onFailure(ARTCAIChatAttachment attachment, ARTCAIChatEngine.ARTCAIChatError error) {

        }

        public void onProgress(ARTCAIChatAttachment attachment, int percent) {

        }
    }

    public static class ARTCAIChatAttachment {
        public String attachmentId;
        public ARTCAIChatAttachmentType attachmentType;
        public String attachmentName;
        public String path;
        public String extra;
        public float progress;
        /**
         * Stays Init when the private factory constructor is used; both public constructors
         * overwrite it.
         */
        public ARTCAIChatAttachmentState state = ARTCAIChatAttachmentState.Init;

        /**
         * Enums are written as ordinals, so reordering the constants of either enum changes the
         * stored numbers and what older JSON parses back to. Any exception, such as the
         * NullPointerException from a null attachmentType, is caught and the method returns null,
         * so callers must handle null.
         */
        public JSONObject toData() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("attachmentId", attachmentId);
                jsonObject.put("attachmentType", attachmentType.ordinal());
                jsonObject.put("attachmentName", attachmentName);
                jsonObject.put("path", path);
                jsonObject.put("extra", extra);
                jsonObject.put("progress", progress);
                jsonObject.put("state", state.ordinal());
                return jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public ARTCAIChatAttachment(String attachmentId, ARTCAIChatAttachmentType attachmentType, String attachmentName, String filePath, String extra, float progress, ARTCAIChatAttachmentState state) {
            this.attachmentId = attachmentId;
            this.attachmentType = attachmentType;
            this.attachmentName = attachmentName;
            this.path = filePath;
            this.extra = extra;
            this.progress = progress;
            this.state = state;
        }

        /**
         * Each field prefers the long key and falls back to a short alias. For example
         * {"id":"a1","type":1,"url":"u"} yields id a1, type Image, path u. If the JSON has no
         * progress or state, the attachment is treated as already uploaded. Null data leaves every
         * field at its default, with state Init.
         */
        public ARTCAIChatAttachment(JSONObject data) {
            try {
                if (data != null) {
                    if (data.has("attachmentId")) {
                        this.attachmentId = data.optString("attachmentId");
                    } else if (data.has("id")) {
                        this.attachmentId = data.optString("id");
                    }
                    if (data.has("attachmentType")) {
                        // An ordinal outside the enum, such as 7, throws
                        // ArrayIndexOutOfBoundsException. The catch below swallows it, so every
                        // later field keeps its default: progress 0 and state Init.
                        this.attachmentType = ARTCAIChatAttachmentType.values()[data.optInt("attachmentType")];
                    } else if (data.has("type")) {
                        this.attachmentType = ARTCAIChatAttachmentType.values()[data.optInt("type")];
                    }
                    if (data.has("attachmentName")) {
                        this.attachmentName = data.optString("attachmentName");
                    } else if (data.has("name")) {
                        this.attachmentName = data.optString("name");
                    }
                    if (data.has("path")) {
                        this.path = data.optString("path");
                    } else if (data.has("url")) {
                        this.path = data.optString("url");
                    }
                    if (data.has("extra")) {
                        this.extra = data.optString("extra");
                    } else if (data.has("format")) {
                        this.extra = data.optString("format");
                    }
                    if (data.has("progress")) {
                        this.progress = (float) data.optDouble("progress");
                    } else {
                        // A missing progress means complete, matching the Success default for
                        // state below.
                        this.progress = 100;
                    }
                    if (data.has("state")) {
                        // Uses the same ordinal lookup as type, so an unknown number also stops
                        // parsing here.
                        this.state = ARTCAIChatAttachmentState.values()[data.optInt("state")];
                    } else {
                        this.state = ARTCAIChatAttachmentState.Success;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Used by the factories below, so progress starts at 0 and state at Init.
         */
        private ARTCAIChatAttachment(String attachmentId, ARTCAIChatAttachmentType attachmentType, String attachmentName, String filePath, String extra) {
            this.attachmentId = attachmentId;
            this.attachmentType = attachmentType;
            this.attachmentName = attachmentName;
            this.path = filePath;
            this.extra = extra;
        }

        static public ARTCAIChatAttachment createImageAttachment(String attachmentId, String attachmentName, String filePath, String extra) {
            return new ARTCAIChatAttachment(attachmentId, ARTCAIChatAttachmentType.Image, attachmentName, filePath, extra);
        }

        static public ARTCAIChatAttachment createAudioAttachment(String attachmentId, String attachmentName, String filePath, String extra) {
            return new ARTCAIChatAttachment(attachmentId, ARTCAIChatAttachmentType.Audio, attachmentName, filePath, extra);
        }

        static public ARTCAIChatAttachment createVideoAttachment(String attachmentId, String attachmentName, String filePath, String extra) {
            return new ARTCAIChatAttachment(attachmentId, ARTCAIChatAttachmentType.Video, attachmentName, filePath, extra);
        }

        /**
         * Any attachment that is not an image, audio or video is stored as Other.
         */
        static public ARTCAIChatAttachment createFileAttachment(String attachmentId, String attachmentName, String filePath, String extra) {
            return new ARTCAIChatAttachment(attachmentId, ARTCAIChatAttachmentType.Other, attachmentName, filePath, extra);
        }
    }
}
