/*
 * Declares the chat engine's abstract API, together with the callback classes, enums and value
 * types that pass through it. Data from the server enters through the JSONObject constructors of
 * ARTCAIChatAuthToken, ARTCAIChatAgentShareConfig and ARTCAIChatMessage. Outgoing data leaves
 * through ARTCAIChatTemplateConfig.toJsonString and ARTCAIChatMessage.toData. Each callback is a
 * concrete class with empty method bodies, so a caller subclasses it and overrides only the events
 * it cares about. Every value type exposes public mutable fields and does no validation beyond the
 * defaults and fallbacks set in its constructors.
 */
package com.aliyun.auikits.aiagent;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AI陪聊引擎Engine类
 */
public abstract class ARTCAIChatEngine {

    /**
     * Passed as the second argument of IARTCAIChatEngineCallback.onRequestAuthToken; its onSuccess
     * is where the token for that user is supplied, and the base method does nothing.
     */
    public static class IARTCAIChatAuthTokenCallback {
        public void onSuccess(ARTCAIChatAuthToken data) {}
    }

    /**
     * Engine event listener; because every method here is empty, any event a subclass does not
     * override is silently dropped.
     */
    public static class IARTCAIChatEngineCallback {

        public void onErrorOccurs(ARTCAIChatError error, String requestId) {}

        /**
         * Receives the user id that needs a token plus the callback through which the resulting
         * ARTCAIChatAuthToken is handed back.
         */
        public void onRequestAuthToken(String userId, IARTCAIChatAuthTokenCallback callback) {}

        /**
         * Reports each transition as an old and new pair of ARTCAIChatEngineState values.
         */
        public void onEngineStateChange(ARTCAIChatEngineState oldState, ARTCAIChatEngineState newState) {}

        public void onReceivedMessage(ARTCAIChatMessage message) {}

        public void onReceivedCustomMessage(String customMessage) {}

        public void onUserMessageUpdated(ARTCAIChatMessage message) {}

        public void onAgentResponseStateChange(ARTCAIChatAgentState agentState, String requestId) {}

        public void onMessagePlayStateChange(ARTCAIChatMessage message, ARTCAIChatMessagePlayState newState) {}
    }

    /**
     * Result callback for per-message operations such as sendMessage, finishPushVoiceMessage,
     * deleteMessage and startPlayMessage; both outcomes carry the message involved.
     */
    public static class IARTCAIChatMessageCallback {

        public void onSuccess(ARTCAIChatMessage requestMessage) {}

        public void onFailure(ARTCAIChatMessage requestMessage, ARTCAIChatError error) {}
    }

    /**
     * Result of queryMessageList; success delivers the whole page as one list.
     */
    public static class IARTCAIChatHistoryMessageCallback {
        public void onSuccess(List<ARTCAIChatMessage> messageList) {}

        public void onFailed(ARTCAIChatError error) {}
    }

    /**
     * Result of generateShareAgentChat; success delivers the agent info and its auth token
     * together in one call.
     */
    public static class IARTCAIChatGenerateShareAgentCallback {
        public void onSuccess(ARTCAIChatAgentInfo shareAgent, ARTCAIChatAuthToken authToken) {}

        public void onFailed(ARTCAIChatError error) {}
    }

    /**
     * Unlike the other callbacks, failure here is reported as a raw int code and message instead
     * of an ARTCAIChatError.
     */
    public static class IARTCAIChatCreateAttachmentUploaderCallback {
        public void onSuccess(ARTCAIChatAttachmentUploader attachmentUploader) {}
        public void onFailed(int errorCode, String errorMessage) {}
    }

    /**
     * Connection lifecycle of the engine, read through getEngineState and reported through
     * onEngineStateChange.
     */
    public enum ARTCAIChatEngineState {
        /**
         * 初始化
         */
        Init,
        /**
         * 连接中
         */
        Connecting,
        /**
         * 已连接
         */
        Connected,
        /**
         * 已断开
         */
        Disconnected,
        /**
         * 连接失败
         */
        ConnectFailed
    }

    /**
     * Response phase of the agent, returned by getCurrentAIChatAgentState and reported through
     * onAgentResponseStateChange.
     */
    public enum ARTCAIChatAgentState {
        /**
         * 监听用户语音或文本输入中
         */
        Listening,
        /**
         * 思考中（用户语音已结束）
         */
        Thinking,
        /**
         * 回复中
         */
        Replaying,
    }

    /**
     * ARTCAIChatMessage.toData writes this enum as its ordinal (Text is 0, Voice is 1), so
     * reordering constants changes the serialized values.
     */
    public enum ARTCAIChatMessageType {
        /**
         * 文本
         */
        Text,
        /**
         * 语音
         */
        Voice
    }

    /**
     * Also serialized by ordinal in toData, for example Finished becomes 4, so the constant order
     * is part of the data format.
     */
    public enum ARTCAIChatMessageState {
        /**
         * 初始化
         */
        Init,
        /**
         * 传输中
         */
        Transfering,
        /**
         * 打印中
         */
        Printing,
        /**
         * 回答中断（例如用户打断）
         */
        Interrupted,
        /**
         * 回答结束
         */
        Finished,
        /**
         * 消息处理失败
         */
        Failed
    }

    public enum ARTCAIChatMessagePlayState {
        /**
         * 初始化
         */
        Init,
        /**
         * 播放中
         */
        Playing,
        /**
         * 播放中断
         */
        Stopped,
        /**
         * 播放失败
         */
        Failed
    }

    /**
     * ARTCAIChatError stores a plain int errorCode rather than this enum type.
     */
    public enum ARTCAIChatErrorCode {
        /**
         * 成功
         */
        None,
        /**
         * 未知错误
         */
        UnknownError,
        /**
         * 错误的引擎状态
         */
        InvalidEngineState,
        /**
         * 参数错误
         */
        InvalidParam,
        /**
         * 错误的用户信息
         */
        InvalidUserInfo,
        /**
         * 错误的鉴权信息
         */
        InvalidAuthInfo,
        /**
         * 消息发送失败
         */
        SendMessageFailed,
        /**
         * 停止回答失败
         */
        InterruptAgentFailed,
        /**
         * 删除消息失败
         */
        DeleteMessageFailed,
        /**
         * AI智能体未创建
         */
        AgentNotFound,
        /**
         * AI陪聊内部错误
         */
        ChatInternalError,
        /**
         * 播放消息失败
         */
        StartPlayMessageFailed,
        /**
         * 停止播放消息失败
         */
        StopPlayMessageFailed,
        /**
         * 采集语音消息失败
         */
        VoiceMessageRecordFailed,
        /**
         * 语音消息发送失败
         */
        VoiceMessageSendFailed,
        /**
         * 被系统踢下线
         */
        KickedOutBySystem,
        /**
         * 被其他重复登录踢下线
         */
        KickedByUserReplace,
        /**
         * AI引擎错误
         */
        AgentError,
        /**
         * 消息中文件未全部上传成功
         */
        AttachmentNotAllUploadSuccess,
    }

    /**
     * Error value delivered to the failure callbacks; both fields are public and set only from the
     * constructor arguments.
     */
    public static class ARTCAIChatError {

        public int errorCode;
        public String errorMsg;

        public ARTCAIChatError(int code, String msg) {
            errorCode = code;
            errorMsg = msg;
        }
    }

    /**
     * Identity passed to startChat.
     */
    public static class ARTCAIChatUserInfo {

        public String userId;
        public String deviceId;

        public ARTCAIChatUserInfo(String userId, String deviceId) {
            this.userId = userId;
            this.deviceId = deviceId;
        }
    }

    /**
     * Target agent; region falls back to the default unless a non-empty value is given.
     */
    public static class ARTCAIChatAgentInfo {

        public String agentId;
        /**
         * 智能体所在地域，默认cn-shanghai
         */
        public String region = "cn-shanghai";

        /**
         * Keeps the default region "cn-shanghai".
         */
        public ARTCAIChatAgentInfo(String id) {
            this.agentId = id;
        }

        /**
         * A null or empty region keeps the default, so new ARTCAIChatAgentInfo("a", "") ends up
         * with region "cn-shanghai".
         */
        public ARTCAIChatAgentInfo(String id, String region) {
            this.agentId = id;
            if (!TextUtils.isEmpty(region)) {
                this.region = region;
            }
        }
    }

    /**
     * Credentials bundle, built either field by field or from a server JSON object.
     */
    public static class ARTCAIChatAuthToken {

        public String appId;
        public String appSign;
        public String token;
        public long timestamp;
        public String role;
        public String nonce;

        public ARTCAIChatAuthToken(String appId, String appSign, String token, long timestamp, String role, String nonce) {
            this.appId = appId;
            this.appSign = appSign;
            this.token = token;
            this.timestamp = timestamp;
            this.role = role;
            this.nonce = nonce;
        }

        /**
         * optString yields "" and optLong yields 0 for missing keys, so absent fields become empty
         * or zero instead of throwing; if data itself is null, the exception is logged and every
         * field stays null or 0.
         */
        public ARTCAIChatAuthToken(JSONObject data) {
            try {
                appId = data.optString("app_id");
                appSign = data.optString("app_sign");
                token = data.optString("token");
                timestamp = data.optLong("timestamp");
                role = data.optString("role");
                nonce = data.optString("nonce");

            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Share settings for an agent, with expireTime held as epoch milliseconds.
     */
    public static class ARTCAIChatAgentShareConfig {

        public String shareId;
        public long expireTime;
        public String region;

        public ARTCAIChatAgentShareConfig(String shareId, long expireTime, String region) {
            this.shareId = shareId;
            this.expireTime = expireTime;
            this.region = region;
        }

        /**
         * Reads the keys TemporaryAIAgentId, ExpireTime and Region; a missing or unparsable
         * ExpireTime leaves expireTime at 0 by way of parseTimestamp.
         */
        public ARTCAIChatAgentShareConfig(JSONObject data) {
            try {
                shareId = data.optString("TemporaryAIAgentId");
                String timestamp = data.optString("ExpireTime");
                this.expireTime = parseTimestamp(timestamp);
                region = data.optString("Region");
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        /**
         * Parses "yyyy-MM-dd HH:mm:ss" as UTC into epoch milliseconds, for example "1970-01-01
         * 00:00:01" gives 1000; any parse failure, including an empty string, is logged and 0 is
         * returned. A new formatter is built on each call because SimpleDateFormat is not
         * thread-safe.
         */
        private static long parseTimestamp(String timestampStr) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long timestamp = 0L;
            try {
                // The zone must be set before parse; otherwise the text would be read in the
                // device's local zone and the result would shift by that offset.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = sdf.parse(timestampStr);
                timestamp = date.getTime();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            return timestamp;
        }
    }

    /**
     * Per-chat template settings, serialized by toJsonString into a single MessageChat object.
     */
    public static class ARTCAIChatTemplateConfig {
        /**
         * 百炼应用配置参数
         */
        public String bailianAppParams;
        /**
         * 智能体语音id
         */
        public String agentVoiceId;
        /**
         * 百炼应用是否支持openai协议输入，默认false
         */
        public boolean enableOpenAIInputs = false;
        /**
         * 扩展字段
         */
        public String otherParams;

        public ARTCAIChatTemplateConfig(String bailianAppParams, String agentVoiceId) {
            this.bailianAppParams = bailianAppParams;
            this.agentVoiceId = agentVoiceId;
        }

        public ARTCAIChatTemplateConfig() {
        }

        /**
         * Builds MessageChat from the non-empty fixed fields, always writes EnableOpenAIInputs,
         * merges otherParams, and then wraps the result. For example, agentVoiceId "v1" with
         * nothing else set gives {"MessageChat":{"VoiceId":"v1","EnableOpenAIInputs":false}}. A
         * JSONException while building the object returns "{}".
         */
        public String toJsonString() {
            try {
                JSONObject messageChat = new JSONObject();
                if (!TextUtils.isEmpty(bailianAppParams)) {
                    messageChat.put("BailianAppParams", bailianAppParams);
                }
                if (!TextUtils.isEmpty(agentVoiceId)) {
                    messageChat.put("VoiceId", agentVoiceId);
                }
                messageChat.put("EnableOpenAIInputs", enableOpenAIInputs);
                // otherParams must be a JSON object string; its top-level keys are copied after
                // the fixed keys, so a key such as VoiceId in otherParams overwrites the earlier
                // value. Invalid JSON is logged and skipped, leaving only the fixed keys.
                if (!TextUtils.isEmpty(otherParams)) {
                    try {
                        JSONObject otherJson = new JSONObject(otherParams);
                        Iterator<String> keys = otherJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = otherJson.get(key);
                            messageChat.put(key, value);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (messageChat.length() > 0) {
                    JSONObject templateConfig = new JSONObject();
                    templateConfig.put("MessageChat", messageChat);
                    return templateConfig.toString();
                } else {
                    return "{}";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "{}";
            }
        }
    }

    /**
     * Outgoing message description; attachmentUploader stays null unless the four-argument
     * constructor is used.
     */
    public static class ARTCAIChatSendMessageRequest {

        public String requestId;
        public ARTCAIChatMessageType messageType;
        public String text;
        public ARTCAIChatAttachmentUploader attachmentUploader = null;

        public ARTCAIChatSendMessageRequest(String requestId, ARTCAIChatMessageType messageType, String text) {
            this.requestId = requestId;
            this.messageType = messageType;
            this.text = text;
        }

        public ARTCAIChatSendMessageRequest(String requestId, ARTCAIChatMessageType messageType, String text,
                                            ARTCAIChatAttachmentUploader attachmentUploader) {
            this.requestId = requestId;
            this.messageType = messageType;
            this.text = text;
            this.attachmentUploader = attachmentUploader;
        }
    }

    /**
     * History query window and paging; the constructor always sets isDesc, so its field default of
     * true only matters if the object is built some other way.
     */
    public static class ARTCAIChatMessageListRequest {

        public long startTime;
        public long endTime;
        public int pageNumber;
        public int pageSize;
        public boolean isDesc = true;

        public ARTCAIChatMessageListRequest(long startTime, long endTime, int pageNumber, int pageSize, boolean isDesc) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.pageNumber = pageNumber;
            this.pageSize = pageSize;
            this.isDesc = isDesc;
        }
    }

    /**
     * One chat message, either parsed from a history JSON object or built directly from its
     * fields.
     */
    public static class ARTCAIChatMessage {

        public String dialogueId;
        public String requestId;
        public ARTCAIChatMessageState messageState;
        public ARTCAIChatMessageType messageType;
        public long sendTime;
        public String text;
        public String senderId;
        /**
         * 主消息是否结束
         */
        public boolean isEnd;
        /**
         * 整轮对话是否结束
         */
        public boolean isDialogueEnd = false;
        /**
         * 思考过程
         */
        public String reasoningText = "";
        /**
         * 思考是否结束。只有为true时，reasoningText才为全传输结束的文字
         */
        public boolean isReasoningEnd = false;
        /**
         * 请求的来源
         */
        public String source = "";
        /**
         * 请求类型
         */
        public String sourceType = "";
        /**
         * 当前结点ID
         */
        public String nodeID = "";
        /**
         * 扩展字段
         */
        public String extend = "";
        /**
         * 文件列表
         */
        public List<ARTCAIChatAttachmentUploader.ARTCAIChatAttachment> attachmentList = new ArrayList<>();

        /**
         * Builds a message from a history record, so the result is always marked Text, Finished
         * and fully ended. Any exception stops parsing at that point and is only logged: fields
         * already set keep their values, later ones keep their defaults, and the object is still
         * created.
         */
        public ARTCAIChatMessage(JSONObject data, String currentUserId, String agentId) {
            try {
                dialogueId = data.optString("dialogueId");
                requestId = data.optString("roundId");
                text = data.optString("text");
                String producer = data.optString("producer");
                // Any producer other than "agent", including a missing one, attributes the message
                // to currentUserId.
                if (!TextUtils.isEmpty(producer) && producer.equals("agent")) {
                    senderId = agentId;
                } else {
                    senderId = currentUserId;
                }
                // Integer division by 1000 truncates, so a time of 1500 becomes 1; the other
                // constructors store sendTime exactly as given.
                sendTime = data.optLong("time") / 1000;
                isEnd = true;
                isDialogueEnd = true;
                isReasoningEnd = true;
                if (data.has("reasoningText")) {
                    reasoningText = data.optString("reasoningText");
                }
                messageType = ARTCAIChatMessageType.Text;
                messageState = ARTCAIChatMessageState.Finished;
                source = data.optString("source");
                sourceType = data.optString("type");
                // Each array element becomes one attachment in order; optJSONObject passes null to
                // the ARTCAIChatAttachment constructor for any element that is not an object.
                if (data.has("attachedFileList")) {
                    JSONArray attachedFileList = data.optJSONArray("attachedFileList");
                    for (int i = 0; i < attachedFileList.length(); i++) {
                        JSONObject attachment = attachedFileList.optJSONObject(i);
                        ARTCAIChatAttachmentUploader.ARTCAIChatAttachment attachmentInfo = new ARTCAIChatAttachmentUploader.ARTCAIChatAttachment(attachment);
                        attachmentList.add(attachmentInfo);
                    }
                }
                // Guarded by has because getString throws when the key is absent, and that would
                // abort the rest of the parse.
                if (data.has("nodeId")) {
                    nodeID = data.getString("nodeId");
                }
                if (data.has("extend")) {
                    extend = data.getString("extend");
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        /**
         * Uses isEnd for both isDialogueEnd and isEnd, leaves reasoning empty and unfinished, and
         * sets source to "chat" and sourceType to "normal".
         */
        public ARTCAIChatMessage(String dialogueId, String requestId,
                                 ARTCAIChatMessageState messageState,
                                 ARTCAIChatMessageType messageType, long sendTime,
                                 String text, String senderId, boolean isEnd) {
            this(dialogueId, requestId, messageState, messageType, sendTime, text, senderId, isEnd, isEnd, "", false, "chat", "normal");
        }

        public ARTCAIChatMessage(String dialogueId, String requestId,
                                 ARTCAIChatMessageState messageState,
                                 ARTCAIChatMessageType messageType, long sendTime,
                                 String text, String senderId, boolean isEnd, String reasoningText,
                                 boolean isReasoningEnd) {
            // Same as above but carries reasoning text and its end flag.
            this(dialogueId, requestId, messageState, messageType, sendTime, text, senderId, isEnd, isEnd, reasoningText, isReasoningEnd, "chat", "normal");
        }

        public ARTCAIChatMessage(String dialogueId, String requestId,
                                 ARTCAIChatMessageState messageState,
                                 ARTCAIChatMessageType messageType, long sendTime,
                                 String text, String senderId, boolean isEnd, String reasoningText,
                                 boolean isReasoningEnd, String source, String sourceType) {
            // Like the previous constructor but with an explicit source and sourceType; isEnd is
            // again reused as isDialogueEnd.
            this(dialogueId, requestId, messageState, messageType, sendTime, text, senderId, isEnd, isEnd, reasoningText, isReasoningEnd, source, sourceType);
        }

        /**
         * Full constructor without nodeID and extend, which keep their "" defaults; note that
         * isDialogueEnd comes before isEnd in the parameter list.
         */
        public ARTCAIChatMessage(String dialogueId, String requestId,
                                 ARTCAIChatMessageState messageState,
                                 ARTCAIChatMessageType messageType, long sendTime,
                                 String text, String senderId, boolean isDialogueEnd,
                                 boolean isEnd, String reasoningText,
                                 boolean isReasoningEnd, String source, String sourceType) {
            this.dialogueId = dialogueId;
            this.requestId = requestId;
            this.messageState = messageState;
            this.messageType = messageType;
            this.sendTime = sendTime;
            this.text = text;
            this.senderId = senderId;
            this.isEnd = isEnd;
            this.isDialogueEnd = isDialogueEnd;
            this.reasoningText = reasoningText;
            this.isReasoningEnd = isReasoningEnd;
            this.source = source;
            this.sourceType = sourceType;
        }

        /**
         * Same field order as the previous constructor, plus nodeID and extend; attachmentList
         * still starts empty.
         */
        public ARTCAIChatMessage(String dialogueId, String requestId,
                                 ARTCAIChatMessageState messageState,
                                 ARTCAIChatMessageType messageType, long sendTime,
                                 String text, String senderId, boolean isDialogueEnd, boolean isEnd,
                                 String reasoningText, boolean isReasoningEnd, String source, String sourceType,
                                 String nodeID, String extend) {
            this.dialogueId = dialogueId;
            this.requestId = requestId;
            this.messageState = messageState;
            this.messageType = messageType;
            this.sendTime = sendTime;
            this.text = text;
            this.senderId = senderId;
            this.isDialogueEnd = isDialogueEnd;
            this.isEnd = isEnd;
            this.reasoningText = reasoningText;
            this.isReasoningEnd = isReasoningEnd;
            this.source = source;
            this.sourceType = sourceType;
            this.nodeID = nodeID;
            this.extend = extend;
        }

        /**
         * Minimal message that has not ended: dialogueId is empty, sendTime is 0, and
         * reasoningText and isReasoningEnd keep their "" and false defaults.
         */
        public ARTCAIChatMessage(String requestId, String senderId,
                                 ARTCAIChatMessageState messageState, String text) {
            this.requestId = requestId;
            this.dialogueId = "";
            this.messageState = messageState;
            this.messageType = ARTCAIChatMessageType.Text;
            this.sendTime = 0;
            this.text = text;
            this.senderId = senderId;
            this.isEnd = false;
            this.isDialogueEnd = false;
            this.source = "chat";
            this.sourceType = "normal";
        }

        /**
         * Like the previous constructor but with an empty senderId and the Init state.
         */
        public ARTCAIChatMessage(String requestId, String text) {
            this.requestId = requestId;
            this.dialogueId = "";
            this.messageState = ARTCAIChatMessageState.Init;
            this.messageType = ARTCAIChatMessageType.Text;
            this.sendTime = 0;
            this.text = text;
            this.senderId = "";
            this.isEnd = false;
            this.isDialogueEnd = false;
            this.source = "chat";
            this.sourceType = "normal";
        }

        /**
         * Serializes to its own key set (requestId, messageState and so on), which differs from
         * the history keys the JSON constructor reads (roundId, producer, time), so the output
         * cannot be fed back into that constructor. Enums are written as ordinals. Any exception
         * makes the method return null, so callers must check for it.
         */
        public JSONObject toData() {
            JSONObject data = new JSONObject();
            try {
                data.put("dialogueId", dialogueId);
                data.put("requestId", requestId);
                // A null messageState or messageType throws here, which makes the whole method
                // return null.
                data.put("messageState", messageState.ordinal());
                data.put("messageType", messageType.ordinal());
                data.put("sendTime", sendTime);
                data.put("text", text);
                data.put("senderId", senderId);
                data.put("isEnd", isEnd);
                data.put("reasoningText", reasoningText);
                data.put("isReasoningEnd", isReasoningEnd);
                data.put("source", source);
                data.put("sourceType", sourceType);
                data.put("isDialogueEnd", isDialogueEnd);
                data.put("nodeId", nodeID);
                data.put("extend", extend);
                JSONArray attachments = new JSONArray();
                // attachmentList is always written, as an empty array when there are no
                // attachments.
                for (ARTCAIChatAttachmentUploader.ARTCAIChatAttachment attachment : attachmentList) {
                    JSONObject attachmentData = attachment.toData();
                    attachments.put(attachmentData);
                }
                data.put("attachmentList", attachments);
            } catch (Exception exp) {
                exp.printStackTrace();
                data = null;
            }
            return data;
        }

        /**
         * The log form leaves out reasoningText, source, sourceType, extend and attachments.
         */
        @Override
        public String toString() {
            return "ARTCAIChatMessage{" +
                    "dialogueId: " + dialogueId +
                    ", requestId:" + requestId +
                    ", messageState: " + messageState +
                    ", messageType:" + messageType +
                    ",sendTime:" + sendTime +
                    ", text:" + text +
                    ", senderId:" + senderId +
                    ", isEnd:" + isEnd +
                    ", isDialogueEnd:" + isDialogueEnd +
                    ", nodeId:" + nodeID +
                    '}';
        }
    }

    /**
     * Registers the listener that receives the events declared in IARTCAIChatEngineCallback.
     */
    public abstract void setEngineCallback(IARTCAIChatEngineCallback callback);

    public abstract void setTemplateConfig(ARTCAIChatTemplateConfig templateConfig);

    public abstract void setUserData(String userData);

    public abstract void destroy();

    public abstract ARTCAIChatEngineState getEngineState();

    public abstract ARTCAIChatAgentState getCurrentAIChatAgentState();

    /**
     * Takes the user, the target agent and a string of auth info.
     */
    public abstract void startChat(ARTCAIChatUserInfo userInfo, ARTCAIChatAgentInfo agentInfo, String authInfo);

    /**
     * The boolean is passed straight through to the implementation.
     */
    public abstract void endChat(boolean checkoutCodec);

    /**
     * The outcome is reported through the given callback, which receives the message on both
     * success and failure.
     */
    public abstract void sendMessage(ARTCAIChatSendMessageRequest request, IARTCAIChatMessageCallback callback);

    /**
     * Unlike sendMessage, this reports its result as a boolean return value rather than through a
     * callback.
     */
    public abstract boolean startPushVoiceMessage(ARTCAIChatSendMessageRequest request);

    /**
     * Takes only a callback, since the request was already supplied to startPushVoiceMessage.
     */
    public abstract void finishPushVoiceMessage(IARTCAIChatMessageCallback callback);

    public abstract void cancelPushVoiceMessage();

    public abstract ARTCAIChatAttachmentUploader createAttachmentUploader();

    public abstract void interruptAgentResponse();

    /**
     * Identifies the message to delete by the ARTCAIChatMessage object itself; the result comes
     * back through the callback.
     */
    public abstract void deleteMessage(ARTCAIChatMessage message, IARTCAIChatMessageCallback callback);

    /**
     * Paging and time range come from the ARTCAIChatMessageListRequest fields.
     */
    public abstract void queryMessageList(ARTCAIChatMessageListRequest request, IARTCAIChatHistoryMessageCallback callback);

    public abstract ARTCAIChatAgentInfo getAgentInfo();

    public abstract String currentChatRound();

    /**
     * Takes a voice name alongside the message; getVoiceList and getCurrentVoice expose the
     * available and current voices.
     */
    public abstract void startPlayMessage(ARTCAIChatMessage message, String voice, IARTCAIChatMessageCallback callback);

    public abstract void stopPlayMessage();

    /**
     * Looks up playback by dialogueId rather than by message object.
     */
    public abstract boolean isPlayingMessage(String dialogueId);

    public abstract List<String> getVoiceList();

    public abstract String getCurrentVoice();

    /**
     * Turns a share configuration string into an ARTCAIChatAgentShareConfig, which
     * generateShareAgentChat then consumes.
     */
    public abstract ARTCAIChatAgentShareConfig parseShareConfig(String shareConfig);

    public abstract void generateShareAgentChat(ARTCAIChatAgentShareConfig shareConfig, String userData,
                                                IARTCAIChatGenerateShareAgentCallback callback);
}
