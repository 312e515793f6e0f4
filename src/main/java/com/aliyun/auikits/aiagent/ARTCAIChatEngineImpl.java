/*
 * Runs a text and voice chat with one AI agent over an instant-messaging engine. Each user query
 * goes out on a stream message framed as a magic prefix, a JSON header and an optional binary
 * body. The agent's replies come back as stream messages parsed with the same frame and routed by
 * their msgType. A single ARTCAIChatRound holds the exchange in progress (text reply, TTS playback
 * or voice capture) and is replaced or reset on each new query, interruption, error or final
 * chunk. One shared ARTCAIChatStreamSender carries the outgoing queries, so each request releases
 * the previous stream before setting its callbacks and creating a new one, and engine events reach
 * the app through notify methods that post to the main looper.
 */
package com.aliyun.auikits.aiagent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.aliyun.auikits.aiagent.service.ARTCAICallServiceImpl;
import com.aliyun.auikits.aiagent.service.IARTCAICallService;
import com.aliyun.auikits.aiagent.util.Logger;
import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImAreaCode;
import com.aliyun.im.interaction.ImAttachment;
import com.aliyun.im.interaction.ImAttachmentProgress;
import com.aliyun.im.interaction.ImAttachmentProgressCallback;
import com.aliyun.im.interaction.ImAttachmentReq;
import com.aliyun.im.interaction.ImAuth;
import com.aliyun.im.interaction.ImCreateStreamMessageReq;
import com.aliyun.im.interaction.ImForwardMessageReq;
import com.aliyun.im.interaction.ImForwardMessageRsp;
import com.aliyun.im.interaction.ImGroupInfo;
import com.aliyun.im.interaction.ImLinkStateEvent;
import com.aliyun.im.interaction.ImLoginReq;
import com.aliyun.im.interaction.ImMessage;
import com.aliyun.im.interaction.ImMessageListener;
import com.aliyun.im.interaction.ImRejectStreamMessageReq;
import com.aliyun.im.interaction.ImRequestId;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkConfig;
import com.aliyun.im.interaction.ImSdkListener;
import com.aliyun.im.interaction.ImSdkValueCallback;
import com.aliyun.im.interaction.ImTokenCallback;
import com.aliyun.im.interaction.stream.ImStreamDataType;
import com.aliyun.im.interaction.stream.ImStreamMessage;
import com.aliyun.im.interaction.stream.ImStreamReceiverType;
import com.aliyun.im.interaction.stream.ImStreamSender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARTCAIChatEngineImpl extends ARTCAIChatEngine implements ImSdkListener, ImMessageListener {
    private static final String TAG = "AUIAIChat";

    private Context mContext;
    /**
     * Main-thread handler used by each notify method, so IARTCAIChatEngineCallback methods run on
     * the main looper whichever thread raised the event.
     */
    private Handler mCallbackHandler = new Handler(Looper.getMainLooper());

    public ARTCAIChatEngineImpl(Context context) {
        this.mContext = context;
    }

    /**
     * Receives engine events and also supplies auth tokens in startChat and onTokenExpired. It is
     * read when each posted notification runs, not when it is queued, so a callback replaced in
     * between gets the event.
     */
    private IARTCAIChatEngineCallback mEngineCallback = null;

    @Override
    public void setEngineCallback(IARTCAIChatEngineCallback engineCallback) {
        this.mEngineCallback = engineCallback;
    }

    /**
     * Sent as the templateConfig string in text, speech and TTS queries, or "{}" when null;
     * startPlayMessage creates one if absent and overwrites its agentVoiceId.
     */
    private ARTCAIChatTemplateConfig mTemplateConfig = null;

    @Override
    public void setTemplateConfig(ARTCAIChatTemplateConfig templateConfig) {
        this.mTemplateConfig = templateConfig;
    }

    /**
     * Sent as userData in text, speech and TTS queries, defaulting to "{}" when null.
     */
    private String mUserData = null;

    @Override
    public void setUserData(String userData) {
        this.mUserData = userData;
    }

    /**
     * Only uninitialises the shared IM engine instance; the round, stream sender and listener
     * registrations kept by this object are not touched by it.
     */
    @Override
    public void destroy() {
        AliVCIMEngine.instance().unInit();
    }

    @Override
    public ARTCAIChatAgentInfo getAgentInfo() {
        return this.mAgentInfo;
    }

    /**
     * No-op base for stream results: callers subclass it anonymously and override only what they
     * need, as stopPlayMessage overrides onFailed alone. onSuccess receives the request id and the
     * IM stream id.
     */
    private static class IARTCAIChatStreamMessageCallback {

        public void onSuccess(String requestId, String streamId) {

        }

        public void onFailed(String requestId, int errorCode, String errorMsg) {

        }

    }

    /**
     * No-op base for replies to forwarded control messages; sendIMControllerMessage calls
     * onSuccess with the parsed JSON reply when its code is Success or ChatLogNotFound, and
     * onFailed otherwise.
     */
    private static class IARTCAIChatControllerMessageCallback {

        public void onSuccess(String requestId,JSONObject data) {

        }

        public void onFailed(String requestId, int errorCode, String errorMsg) {

        }

    }

    /**
     * Set by startChat and cleared by endChat; many handlers below read mUserInfo.userId and
     * mAgentInfo.agentId, so they expect a chat to have been started.
     */
    private ARTCAIChatUserInfo mUserInfo = null;
    private ARTCAIChatAgentInfo mAgentInfo = null;

    /**
     * Starts at Init and is changed only through setEngineState, which also notifies the app and
     * fetches the voice list on Connected; mAgentState is written by
     * notifyOnAgentResponseStateChange.
     */
    private ARTCAIChatEngineState mEngineState = ARTCAIChatEngineState.Init;
    private ARTCAIChatAgentState mAgentState = ARTCAIChatAgentState.Listening;

    /**
     * Session id sent with text, speech, TTS, delete and history requests; startChat derives it
     * from user and agent when none is given.
     */
    private String mSessionId = "";

    /**
     * Values of the msgType field: the query names, DescribeAIAgent, ListAIAgentDialogues and
     * DeleteAIAgentDialogue are sent to the agent; TextResponse, TTSResponse, SpeechTranscription
     * and Error arrive in stream headers; CustomMessage and Subtitle arrive as one-to-one
     * messages.
     */
    private static final String CHAT_BOT_TEXT_QUERY_MSG = "TextQuery";
    private static final String CHAT_BOT_TEXT_RESPONSE_MSG = "TextResponse";
    private static final String CHAT_BOT_TTS_QUERY_MSG = "TTSQuery";
    private static final String CHAT_BOT_TTS_RESPONSE_MSG = "TTSResponse";
    private static final String CHAT_BOT_SPEECH_QUERY_MSG = "SpeechQuery";
    private static final String CHAT_BOT_SPEECH_TRANSCRIPTION_MSG = "SpeechTranscription";
    private static final String CHAT_BOT_ERROR_MSG = "Error";
    private static final String CHAT_BOT_DELETElAI_AGENT_DIALOGUE_MSG = "DeleteAIAgentDialogue";
    private static final String CHAT_BOT_LIST_AI_AGENT_DIALOGUE_MSG = "ListAIAgentDialogues";
    private static final String CHAT_BOT_DESCRIBE_AI_AGENT_MSG = "DescribeAIAgent";
    private static final String CHAT_BOT_CUSTOM_MSG = "CustomMessage";
    private static final String CHAT_BOT_SUBTITLE_MSG = "Subtitle";

    /**
     * State of the single exchange in progress. mRoundType is TextQuery, TTSQuery or SpeechQuery;
     * mRequestId ties incoming headers to the round; imMessageId holds the agent's reply stream id
     * used for rejection; the message fields track the user query, the main agent reply, its
     * per-node sub replies and the message being played.
     */
    private class ARTCAIChatRound {
        private String mRequestId;
        private String mRoundType;
        private String imMessageId;
        private ARTCAIChatMessage mUserCurrentMsg;
        private ARTCAIChatMessage mAgentCurrentResponseMsg;
        private List<ARTCAIChatMessage> mAgentCurrentResponseSubMsgList = new ArrayList<>();
        private ARTCAIChatMessage mAgentCurrentPlayingMsg;
        private ARTCAIChatStreamPlayer mStreamPlayer;
        private ARTCAIChatStreamRecorder mStreamRecorder;
        private String mASRResult = "";
        private ARTCAIChatAttachmentUploader mVoiceAttachmentUploader = null;

        /**
         * Stores the agent message by round kind: a TTS round keeps it as the message being
         * played, a text round as the reply being built, and any other kind ignores it.
         */
        public ARTCAIChatRound(String roundType, ARTCAIChatMessage currentUserMessage, ARTCAIChatMessage currentAgentMessage, String requestId) {
            mRoundType = roundType;
            mUserCurrentMsg = currentUserMessage;
            if (roundType.equals(CHAT_BOT_TTS_QUERY_MSG)) {
                mAgentCurrentPlayingMsg = currentAgentMessage;
            } else if (roundType.equals(CHAT_BOT_TEXT_QUERY_MSG)) {
                mAgentCurrentResponseMsg = currentAgentMessage;
            }
            mRequestId = requestId;
        }

        /**
         * Bare round for speech capture; the recorder, uploader and messages are filled in
         * afterwards by startPushVoiceMessage and the transcription handler.
         */
        public ARTCAIChatRound(String requestId, String roundType) {
            mRequestId = requestId;
            mRoundType = roundType;
        }

        /**
         * Stops and drops the recorder, so a later finish or cancel finds no recorder to stop.
         */
        public void resetStreamRecorderIfNeed() {
            if (mStreamRecorder != null) {
                mStreamRecorder.stopRecord();
                mStreamRecorder = null;
            }
        }

        /**
         * Releases the engine-wide stream sender, not a per-round one, so resetting any round also
         * cancels whatever stream the sender currently holds.
         */
        public void cancel() {
            mStreamMessageSender.releaseIMStreamMessage();
        }

        /**
         * Cancels the current outgoing stream with the code cast to a byte, so -1 becomes the byte
         * whose bits are 0xFF. Unlike cancel(), the sender reference is kept.
         */
        public void cancel(int errorCode, String errorMsg) {
            if (mStreamMessageSender.mImStreamSender != null) {
                mStreamMessageSender.mImStreamSender.cancel((byte)errorCode, errorMsg);
            }
        }
    }

    /**
     * Null when no exchange is in progress; assigned when a round opens and cleared only through
     * resetChatRoundIfNeed.
     */
    private ARTCAIChatRound mCurrentRound = null;
    /**
     * Local message cache searched by getRequestMessage and getResponseMessage. Sent user messages
     * and agent replies are added to it, and deleteMessage removes them. Lookups key on requestId
     * plus senderId, and on nodeID for multi-node replies.
     */
    private List<ARTCAIChatMessage> mMessageList = new ArrayList<>();
    /**
     * Filled from DescribeAIAgent's messageChat.voiceIdList by fetchVoiceList; hasFetchVoiceList
     * stops later fetches.
     */
    private List<String> mVoiceIdList = new ArrayList<>();
    private String mCurrentVoice = "";
    /**
     * Result callback of the last finishPushVoiceMessage, invoked when the final transcription
     * arrives.
     */
    private IARTCAIChatMessageCallback mVoiceFinshCallback = null;
    private ARTCAICallServiceImpl.AppServerService mAppServerService = null;
    private boolean hasFetchVoiceList = false;

    /**
     * Frame used for each stream payload: the ASCII magic AIAB, a 2-byte big-endian header length,
     * the UTF-8 JSON header, then a 2-byte big-endian body length and the body. A 7-byte header
     * and a 320-byte PCM chunk give 4 + 2 + 7 + 2 + 320 = 335 bytes, with length fields 0x00 0x07
     * and 0x01 0x40.
     */
    private class ARTCAIChatIMData {
        public static final String KEY_MAGIC_STR = "AIAB";
        public JSONObject mHeaderInfo;
        public byte[] mBodyInfo;

        public ARTCAIChatIMData(JSONObject headerInfo, byte[] bodyInfo) {
            mHeaderInfo = headerInfo;
            mBodyInfo = bodyInfo;
        }

        /**
         * Parses a received frame field by field, advancing byteOffset and setting len to the size
         * of the next field. A failed check sets hasError and skips the rest, leaving mHeaderInfo
         * and mBodyInfo null, which onReceiveStreamMessage treats as nothing to handle. Tracing
         * the 335-byte example: magic at 0 to 4, header length 7 read at 4, header at 6 to 13,
         * body length 320 read at 13, body copied from 15 to 335.
         */
        public ARTCAIChatIMData(byte[] bytes) {
            int byteOffset = 0;

            int len = KEY_MAGIC_STR.length();

            boolean hasError = false;

            // Requires at least one byte after the magic; a shorter buffer, or one with a
            // different prefix, is rejected.
            if (bytes.length > byteOffset + len && KEY_MAGIC_STR.equals(new String(bytes, byteOffset, len))) {
                hasError = false;
                byteOffset += len;
                len = 2;
            } else {
                hasError = true;
            }

            int headerLength = 0;
            // The two length bytes are combined big-endian: 0x01 and 0x2C give 256 + 44 = 300.
            // Masking with 0xFF keeps negative Java bytes from sign-extending.
            if (!hasError && bytes.length > byteOffset + len ) {
                headerLength = bytes[byteOffset] & 0xFF;
                headerLength <<= 8;
                headerLength |= bytes[byteOffset + 1] & 0xFF;
                if (headerLength >= 0) {
                    byteOffset += len;
                    len = headerLength;
                } else {
                    hasError = true;
                }
            }

            // Strictly greater, so at least one byte must follow the header or mHeaderInfo stays
            // null; a header that is not valid JSON also leaves it null.
            if (!hasError && bytes.length > byteOffset + len ) {
                try {
                    mHeaderInfo = new JSONObject(new String(bytes, byteOffset, len, "UTF-8"));
                    byteOffset += len;
                    len = 2;
                } catch (JSONException e) {
                    hasError = true;
                }  catch (UnsupportedEncodingException e) {
                    hasError = true;
                }
            }

            int bodyLen = 0;
            // Fewer than two bytes after the header leave bodyLen at 0, and a frame that ends
            // right after its body-length field is still accepted.
            if (!hasError && bytes.length >= byteOffset + len) {
                bodyLen = bytes[byteOffset] & 0xFF;
                bodyLen <<= 8;
                bodyLen |= bytes[byteOffset + 1] & 0xFF;
                byteOffset += len;
                len = bodyLen;
            }

            // Zero bodyLen leaves mBodyInfo null, which onReceiveTTSResponse treats as a chunk
            // with no audio.
            if (!hasError && bodyLen > 0) {
                mBodyInfo = Arrays.copyOfRange(bytes, byteOffset, byteOffset + bodyLen);
            }
        }

        /**
         * Builds the frame that the byte-array constructor parses. Lengths are masked to 16 bits,
         * so a header or body must stay under 65536 bytes to round-trip: 70000 would be written as
         * 4464.
         */
        public byte[] toSendData() throws IOException {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            byte[] magicBuffer = KEY_MAGIC_STR.getBytes(StandardCharsets.US_ASCII);
            byteOutputStream.write(magicBuffer);
            String headerInfoStr = mHeaderInfo.toString();
            // The length counts UTF-8 bytes rather than chars, so a header with multibyte text is
            // measured as it is sent.
            int headerLength = headerInfoStr.getBytes(StandardCharsets.UTF_8).length;
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.putShort((short) (headerLength & 0XFFFF));
            buffer.flip();
            byteOutputStream.write(buffer.array());
            byteOutputStream.write(headerInfoStr.getBytes(StandardCharsets.UTF_8));
            // A null body writes an explicit zero length, giving 4 + 2 + header + 2 bytes; text,
            // final-speech and TTS queries pass null.
            if (mBodyInfo != null) {
                int bodyLength = mBodyInfo.length;
                if (bodyLength > 0) {
                    buffer = ByteBuffer.allocate(2);
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    buffer.putShort((short) (bodyLength & 0XFFFF));
                    buffer.flip();
                    byteOutputStream.write(buffer.array());
                    byteOutputStream.write(mBodyInfo);
                }
            } else {
                buffer.clear();
                buffer.order(ByteOrder.BIG_ENDIAN);
                buffer.putShort((short)0);
                buffer.flip();
                byteOutputStream.write(buffer.array());
            }
            return byteOutputStream.toByteArray();
        }
    }

    /**
     * Per-node fields read from the aliImsMetadata header object: nodeId, isEnd and extend.
     * Missing keys keep the defaults (null, false, empty), and a bad value stops parsing at that
     * key without failing the caller.
     */
    private static class ARTCAIChatMessageMetaData {
        public boolean isNodeEnd = false;
        public String nodeID;
        public String extend = "";

        public ARTCAIChatMessageMetaData(JSONObject jsonObject) {
            try {
                if (jsonObject.has("nodeId")) {
                    nodeID = jsonObject.getString("nodeId");
                }
                if (jsonObject.has("isEnd")) {
                    isNodeEnd = jsonObject.getBoolean("isEnd");
                }
                if (jsonObject.has("extend")) {
                    extend = jsonObject.getString("extend");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the round type (TextQuery, TTSQuery or SpeechQuery), or an empty string when no
     * round is in progress.
     */
    @Override
    public String currentChatRound() {
        if (mCurrentRound != null) {
            return mCurrentRound.mRoundType;
        } else {
            return "";
        }
    }

    /**
     * Last state set by notifyOnAgentResponseStateChange; it is updated before the app's callback
     * is posted, so it may be ahead of what the app has seen.
     */
    @Override
    public ARTCAIChatAgentState getCurrentAIChatAgentState() {
        return mAgentState;
    }

    @Override
    public ARTCAIChatEngineState getEngineState() {
        return mEngineState;
    }

    /**
     * Accepted only in Init, and only with a non-empty agent id. An existing IM login for the same
     * user is reused and goes straight to Connected; otherwise the app is asked for a token
     * through onRequestAuthToken and loginIM logs in with it.
     */
    @Override
    public void startChat(ARTCAIChatUserInfo userInfo,  ARTCAIChatAgentInfo agentInfo, String sessionId) {
        if (mEngineState != ARTCAIChatEngineState.Init) {
            Logger.e("startChat failed, current engineState: " + mEngineState);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "startChat failed, current engineState: " + mEngineState, null);
            return;
        }

        if (TextUtils.isEmpty(agentInfo.agentId)) {
            Logger.e("startChat failed, agentInfo.agentId is null");
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidUserInfo.ordinal(), "startChat failed, agentInfo.agentId is null", null);
            return;
        }

        // With no session id given, user u1 and agent a9 give the session u1_a9, so the same pair
        // reuses one session across starts.
        mSessionId = TextUtils.isEmpty(sessionId) ? userInfo.userId + "_" + agentInfo.agentId : sessionId;

        mUserInfo = userInfo;
        mAgentInfo = agentInfo;

        // A login for another user is logged out so the token path below can log in the requested
        // user; a login for the same user only needs the listeners registered again.
        if (AliVCIMEngine.instance().isLogin()) {
            if (!AliVCIMEngine.instance().getCurrentUserId().equals(userInfo.userId)) {
                AliVCIMEngine.instance().logout(null);
            } else {
                AliVCIMEngine.instance().addSdkListener(this);
                AliVCIMEngine.instance().getMessageManager().addMessageListener(this);
                setEngineState(ARTCAIChatEngineState.Connected);
                return;
            }
        }

        // Reached with no login, or once the logout above has taken effect. Without an engine
        // callback no token can be requested and the state stays Init.
        if (!AliVCIMEngine.instance().isLogin() && mEngineCallback != null) {
            // 请求Token
            mEngineCallback.onRequestAuthToken(userInfo.userId, new IARTCAIChatAuthTokenCallback() {
                @Override
                public void onSuccess(ARTCAIChatAuthToken token) {
                    // A null token ends in ConnectFailed; a token without appId, appSign or token
                    // is rejected inside loginIM the same way.
                    if (token != null) {
                        setEngineState(ARTCAIChatEngineState.Connecting);
                        loginIM(token);
                    } else {
                        Logger.e("loginIM failed, token is null");
                        setEngineState(ARTCAIChatEngineState.ConnectFailed);
                        notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidAuthInfo.ordinal(), "startChat failed, ARTCAIChatAuthToken is null", null);
                    }
                }
            });
        }
    }

    /**
     * Interrupts any reply, stops playback and releases the stream before clearing the user and
     * agent. The state returns to Init only in the logout success callback, so with needLogout
     * false, or a failed logout, the engine state is left unchanged.
     */
    @Override
    public void endChat(boolean needLogout) {
        // Nothing was started in Init, so there is nothing to end.
        if (mEngineState == ARTCAIChatEngineState.Init) {
            return;
        }

        // interruptAgentResponse acts on an unfinished text reply and stopPlayMessage on a TTS
        // round.
        interruptAgentResponse();

        stopPlayMessage();

        mAgentInfo = null;
        mUserInfo = null;

        mStreamMessageSender.releaseIMStreamMessage();

        if (needLogout && AliVCIMEngine.instance().isLogin()) {
            AliVCIMEngine.instance().logout(new ImSdkCallback() {

                @Override
                public void onSuccess() {
                    setEngineState(ARTCAIChatEngineState.Init);
                }

                @Override
                public void onFailure(Error error) {
                }
            });

            // Listeners are removed only together with logout, matching the registration done by
            // startChat and loginIM.
            AliVCIMEngine.instance().removeSdkListener(this);
            AliVCIMEngine.instance().getMessageManager().removeMessageListener(this);
        }
    }

    /**
     * Single sender shared by text, speech and TTS queries and by the round's cancel methods.
     */
    private ARTCAIChatStreamSender mStreamMessageSender = new ARTCAIChatStreamSender();

    /**
     * Holds the one outgoing IM stream and the callbacks of the request that owns it. Callers set
     * requestId, streamMessageSendCallback and streamMessageCreateCallback before
     * createIMStreamMessage. The create callback fires once the stream exists, and the send
     * callback fires when the stream ends.
     */
    private class ARTCAIChatStreamSender {
        private ImStreamSender mImStreamSender;
        private IARTCAIChatStreamMessageCallback streamMessageSendCallback;
        private IARTCAIChatStreamMessageCallback streamMessageCreateCallback;
        private String requestId;

        /**
         * Does nothing while a sender exists, which is why each caller first releases the previous
         * one. The stream is addressed to the agent id, so mAgentInfo must be set.
         */
        private void createIMStreamMessage() {
            if (mImStreamSender == null) {
                ImCreateStreamMessageReq createStreamMessageReq = new ImCreateStreamMessageReq.Builder(mAgentInfo.agentId)
                        .receiverType(ImStreamReceiverType.REGISTER_URL)
                        .dataType(ImStreamDataType.FILE)
                        .listener(new ImStreamSender.OnStreamListener() {
                            @Override
                            public void onStreamEnd(String streamId, int endCode, int subCode, String subMsg) {
                                // The end of a stream that was cancelled or replaced belongs to
                                // an earlier request, not to the callbacks now set.
                                if (mImStreamSender == null || !streamId.equals(mImStreamSender.getStreamId())) {
                                    return;
                                }
                                // endCode 0 reports success; any other code goes to onFailed, with
                                // subCode and subMsg folded into the message.
                                if (endCode == 0) {
                                    if (streamMessageSendCallback != null) {
                                        streamMessageSendCallback.onSuccess(requestId, streamId);
                                    }
                                }
                                else {
                                    Logger.i("onStreamEnd failed, endCode:" + endCode + ", subCode:" + subCode + ", subMsg:" + subMsg + ", streamId:" + streamId);
                                    if (streamMessageSendCallback != null) {
                                        streamMessageSendCallback.onFailed(requestId, endCode, "subCode:" + subCode + ", subMsg:" + subMsg);
                                    }
                                }
                                // The sender is released when its stream ends, so the next request
                                // always creates a new stream.
                                releaseIMStreamMessage();
                            }
                        })
                        .build();
                // The sender is stored before the create callback runs, because that callback
                // sends through mImStreamSender.
                AliVCIMEngine.instance().getMessageManager().createStreamMessage(createStreamMessageReq,
                        new ImSdkValueCallback<ImStreamSender>() {
                            @Override
                            public void onSuccess(ImStreamSender data) {
                                mImStreamSender = data;
                                if (streamMessageCreateCallback != null) {
                                    streamMessageCreateCallback.onSuccess(requestId, data.getStreamId());
                                }
                            }

                            @Override
                            public void onFailure(Error error) {
                                Logger.e("createStreamMessage failed, error: " + error.toString());
                                if (streamMessageCreateCallback != null) {
                                    streamMessageCreateCallback.onFailed(requestId, ARTCAIChatErrorCode.SendMessageFailed.ordinal(), "code:" + error.code + ", msg:" + error.msg);
                                }
                                // A failed create leaves no sender, so the next request can create
                                // one.
                                releaseIMStreamMessage();
                            }
                        }
                );
            }
        }

        /**
         * Cancels and forgets the current stream. With no sender it does nothing, so callers can
         * release without checking first.
         */
        private void releaseIMStreamMessage() {
            if (mImStreamSender != null) {
                mImStreamSender.cancel();
                mImStreamSender = null;
            }
        }
    }

    /**
     * Sends a text query with optional uploaded attachments. It checks for Connected and finished
     * uploads, stops any playback, capture or reply, builds the TextQuery header, then creates a
     * stream and sends the frame from the create callback. The message becomes Finished, is
     * reported and is cached only when the stream ends with code 0; onSendTextMessageSuccess then
     * opens the text round that incoming TextResponse headers match.
     */
    @Override
    public void sendMessage(ARTCAIChatSendMessageRequest request, IARTCAIChatMessageCallback callback) {
        if (mEngineState != ARTCAIChatEngineState.Connected) {
            Logger.e("sendMessage failed, current engineState: " + mEngineState);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "sendMessage failed, current engineState: " + mEngineState, request.requestId);
            return;
        }

        // Each listed attachment must already be in Success state; an uploader with no attachments
        // passes.
        if (request.attachmentUploader != null) {
            if (!request.attachmentUploader.allUploadSussess()) {
                Logger.e("sendMessage failed, attachmentUploader is not all upload sussess");
                notifyOnErrorOccurs(ARTCAIChatErrorCode.AttachmentNotAllUploadSuccess.ordinal(), "sendMessage failed, attachmentUploader is not all upload sussess", request.requestId);
                return;
            }
        }

        // Only Text requests are handled here; voice goes through startPushVoiceMessage.
        if (request.messageType == ARTCAIChatMessageType.Text) {
            stopPlayMessage();

            cancelPushVoiceMessage();

            interruptAgentResponse();

            // A repeated requestId reuses the cached user message and updates its text.
            ARTCAIChatMessage message = getRequestMessage(request.requestId, request.text);
            message.senderId = mUserInfo.userId;
            message.messageState = ARTCAIChatMessageState.Init;

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("msgType", CHAT_BOT_TEXT_QUERY_MSG);
                jsonObject.put("requestId", request.requestId);
                jsonObject.put("aiAgentId", mAgentInfo.agentId);
                jsonObject.put("region", TextUtils.isEmpty(mAgentInfo.region) ? "" : mAgentInfo.region);
                jsonObject.put("sessionId", mSessionId);
                jsonObject.put("text", request.text);
                // templateConfig and userData are sent as JSON strings, not nested objects.
                jsonObject.put("templateConfig", mTemplateConfig != null ? mTemplateConfig.toJsonString() : "{}");
                jsonObject.put("userData", mUserData != null ? mUserData : "{}");
                // Replies are requested as text only.
                JSONArray outputJsonArray = new JSONArray();
                outputJsonArray.put("text");
                jsonObject.put("outputModalities", outputJsonArray);
                // inputModalities lists each attachment kind once, and the user message is posted
                // with its attachments before the send completes.
                if (request.attachmentUploader != null && request.attachmentUploader.getAttachmentList().size() > 0) {
                    jsonObject.put("inputModalities", ((ARTCAIChatAttachmentUploaderImpl)request.attachmentUploader).getAttachmentsType());
                    message.attachmentList = request.attachmentUploader.getAttachmentList();
                    notifyUserMessageUpdated(message);
                }

                {
                    // Any earlier stream is cancelled, while its own callbacks are still set, so
                    // that createIMStreamMessage builds a new one for this request.
                    mStreamMessageSender.releaseIMStreamMessage();

                    // These fields are read by the shared sender's listeners, so they are set
                    // before createIMStreamMessage below.
                    mStreamMessageSender.requestId = request.requestId;
                    mStreamMessageSender.streamMessageSendCallback = new IARTCAIChatStreamMessageCallback() {
                        @Override
                        public void onSuccess(String requestId, String streamId) {
                            // Compares with the captured message, so a stream end reported for
                            // another requestId does not finish this one.
                            if (requestId.equals(message.requestId)) {
                                message.messageState = ARTCAIChatMessageState.Finished;
                                if (callback != null) {
                                    callback.onSuccess(message);
                                }

                                onSendTextMessageSuccess(message);
                            }
                        }

                        @Override
                        public void onFailed(String requestId, int errorCode, String errorMsg) {
                            Logger.e("send Message failed, code:" + errorCode + ",errorMsg:" +errorMsg);
                            message.messageState = ARTCAIChatMessageState.Failed;
                            if (callback != null) {
                                callback.onFailure(message, new ARTCAIChatError(errorCode, errorMsg));
                            }
                        }

                    };

                    mStreamMessageSender.streamMessageCreateCallback = new IARTCAIChatStreamMessageCallback() {
                        @Override
                        public void onSuccess(String requestId, String streamId) {
                            // The whole query goes in one frame with no body; the final argument
                            // is true here and false for mid-capture audio chunks.
                            ARTCAIChatIMData sendData = new ARTCAIChatIMData(jsonObject, null);
                            try {
                                byte[] sendDataByte = sendData.toSendData();
                                if (request.attachmentUploader != null && request.attachmentUploader.getAttachmentList().size() > 0) {
                                    mStreamMessageSender.mImStreamSender.sendByteDataWithAttachments(sendDataByte, sendDataByte.length, ((ARTCAIChatAttachmentUploaderImpl)request.attachmentUploader).getIMAttachmentList(), true);
                                } else {
                                    mStreamMessageSender.mImStreamSender.sendByteData(sendDataByte, sendDataByte.length, true);
                                }
                            } catch (IOException e) {
                                Logger.e("create stream message failed");
                            }
                        }

                        @Override
                        public void onFailed(String requestId, int errorCode, String errorMsg) {
                            Logger.e("send Message failed, code:" + errorCode + ",errorMsg:" +errorMsg);
                            message.messageState = ARTCAIChatMessageState.Failed;
                            if (callback != null) {
                                callback.onFailure(message, new ARTCAIChatError(errorCode, errorMsg));
                            }
                        }

                    };

                    mStreamMessageSender.createIMStreamMessage();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidParam.ordinal(), "sendMessage failed, messageType is not ARTCAIChatMessageType.Text", request.requestId);
        }

    }

    /**
     * Forwards each captured PCM chunk as a SpeechQuery frame with isEnd false, 16-bit depth and
     * the recorder's rate and channels. A chunk is dropped unless the current round is the speech
     * round for that request and a sender exists, so audio left over after a cancel or a new query
     * is not sent.
     */
    private ARTCAIChatStreamRecorder.IARTCAIChatStreamRecorderCallback mAIChatRecorderCallback = new ARTCAIChatStreamRecorder.IARTCAIChatStreamRecorderCallback() {
        @Override
        public void onStreamRecorderAvaiable(String requestId, byte[] audioBuffer, int channels, int sample_rate) {
            if (mCurrentRound != null && requestId.equals(mCurrentRound.mRequestId) && mCurrentRound.mRoundType.equals(CHAT_BOT_SPEECH_QUERY_MSG) && mStreamMessageSender.mImStreamSender != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("msgType", CHAT_BOT_SPEECH_QUERY_MSG);
                    jsonObject.put("region", TextUtils.isEmpty(mAgentInfo.region) ? "" : mAgentInfo.region);
                    jsonObject.put("requestId", requestId);
                    jsonObject.put("aiAgentId", mAgentInfo.agentId);
                    jsonObject.put("sessionId", mSessionId);
                    jsonObject.put("isEnd", false);
                    jsonObject.put("format", "pcm");
                    jsonObject.put("sampleRate", sample_rate);
                    jsonObject.put("channels", channels);
                    jsonObject.put("bitDepth", 16);
                    jsonObject.put("templateConfig", mTemplateConfig != null ? mTemplateConfig.toJsonString() : "{}");
                    jsonObject.put("userData", mUserData != null ? mUserData : "{}");
                    ARTCAIChatIMData sendData = new ARTCAIChatIMData(jsonObject, audioBuffer);
                    byte[] sendDataByte = sendData.toSendData();
                    mStreamMessageSender.mImStreamSender.sendByteData(sendDataByte, sendDataByte.length, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStreamRecorderError(String requestId, int errorCode, String errorMsg) {
            Logger.e("onStreamRecorderError, requestId: " + requestId + ", errorCode: " + errorCode + ", errorMsg: " + errorMsg);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.VoiceMessageRecordFailed.ordinal(), errorMsg, requestId);
        }
    };

    /**
     * Starts a voice query: clears whatever is in progress, opens a SpeechQuery round with a
     * recorder built with 16000 and 1, and creates the stream; recording begins in the create
     * callback. Returns true once started, and false for a non-Voice request or a state other than
     * Connected. finishPushVoiceMessage sends the closing header, and the final
     * SpeechTranscription turns the round into a text round.
     */
    @Override
    public boolean startPushVoiceMessage(ARTCAIChatSendMessageRequest request) {
        if (mEngineState != ARTCAIChatEngineState.Connected) {
            Logger.e("startPushVoiceMessage failed, current engineState: " + mEngineState);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "startPushVoiceMessage failed, current engineState: " + mEngineState, request.requestId);
            return false;
        }

        if (request.messageType == ARTCAIChatMessageType.Voice) {
            cancelPushVoiceMessage();
            stopPlayMessage();
            interruptAgentResponse();
            // resetChatRoundIfNeed already releases the stream through the round; the explicit
            // release below also covers a stream left with no round.
            resetChatRoundIfNeed();

            mStreamMessageSender.releaseIMStreamMessage();

            Logger.i("startPushVoiceMessage requestId: " + request.requestId);

            mCurrentRound = new ARTCAIChatRound(request.requestId, CHAT_BOT_SPEECH_QUERY_MSG);

            mCurrentRound.mStreamRecorder = new ARTCAIChatStreamRecorder(mContext, 16000, 1, request.requestId);
            mCurrentRound.mStreamRecorder.setStreamRecordCallback(mAIChatRecorderCallback);
            // The uploader is kept so finishPushVoiceMessage and the transcription handler can
            // attach its files.
            mCurrentRound.mVoiceAttachmentUploader = request.attachmentUploader;

            {
                mStreamMessageSender.requestId = request.requestId;
                mStreamMessageSender.streamMessageCreateCallback = new IARTCAIChatStreamMessageCallback() {
                    @Override
                    public void onSuccess(String requestId, String streamId) {
                        // Recording starts only after the stream exists, so every audio chunk has
                        // a sender to go to, and only if this capture was not cancelled meanwhile.
                        if (mCurrentRound != null && request.requestId.equals(mCurrentRound.mRequestId)) {
                            mCurrentRound.mStreamRecorder.startRecord();
                        }
                    }

                    @Override
                    public void onFailed(String requestId, int errorCode, String errorMsg) {
                        Logger.e("startPushVoiceMessage failed, code:" + errorCode + ",errorMsg:" +errorMsg);
                        resetChatRoundIfNeed();

                        notifyOnErrorOccurs(ARTCAIChatErrorCode.VoiceMessageSendFailed.ordinal(),errorMsg, request.requestId);
                    }
                };

                // Success at stream end needs no action here, since the user message is built from
                // the SpeechTranscription header instead; a failed end drops the round and reports
                // VoiceMessageSendFailed.
                mStreamMessageSender.streamMessageSendCallback = new IARTCAIChatStreamMessageCallback() {
                    @Override
                    public void onSuccess(String requestId, String streamId) {

                    }

                    @Override
                    public void onFailed(String requestId, int errorCode, String errorMsg) {
                        Logger.e("startPushVoiceMessage failed, code:" + errorCode + ",errorMsg:" +errorMsg);
                        resetChatRoundIfNeed();

                        notifyOnErrorOccurs(ARTCAIChatErrorCode.VoiceMessageSendFailed.ordinal(), errorMsg, request.requestId);
                    }
                };

                mStreamMessageSender.createIMStreamMessage();
            }

            return true;
        }

        return false;
    }

    /**
     * Ends voice capture: stops the recorder and sends a final SpeechQuery header with isEnd true,
     * no audio body, text output and any attachments. The callback is stored in
     * mVoiceFinshCallback and called only when the transcription with isEnd true arrives. Without
     * a round it returns silently, and with a non-speech round it only logs.
     */
    @Override
    public void finishPushVoiceMessage(IARTCAIChatMessageCallback callback) {
        if (mCurrentRound == null || mCurrentRound.mRequestId == null) {
            return;
        }

        if (mEngineState != ARTCAIChatEngineState.Connected) {
            Logger.e("finishPushVoiceMessage failed, current engineState: " + mEngineState);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "finishPushVoiceMessage failed, current engineState: " + mEngineState, mCurrentRound.mRequestId);
            return;
        }

        mVoiceFinshCallback = callback;

        if (mCurrentRound.mRoundType.equals(CHAT_BOT_SPEECH_QUERY_MSG)) {
            if (mCurrentRound.mStreamRecorder != null) {
                mCurrentRound.mStreamRecorder.stopRecord();
            }

            if (mStreamMessageSender.mImStreamSender != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("msgType", CHAT_BOT_SPEECH_QUERY_MSG);
                    jsonObject.put("requestId", mCurrentRound.mRequestId);
                    jsonObject.put("aiAgentId", mAgentInfo.agentId);
                    jsonObject.put("sessionId", mSessionId);
                    jsonObject.put("isEnd", true);
                    jsonObject.put("format", "pcm");
                    jsonObject.put("region", TextUtils.isEmpty(mAgentInfo.region) ? "" : mAgentInfo.region);
                    // Rate and channels come from the recorder when it exists, else 16000 and 1,
                    // the values startPushVoiceMessage builds it with.
                    jsonObject.put("sampleRate", mCurrentRound.mStreamRecorder != null ? mCurrentRound.mStreamRecorder.getSampleRate() : 16000);
                    jsonObject.put("channels", mCurrentRound.mStreamRecorder != null ? mCurrentRound.mStreamRecorder.getChannel() : 1);
                    jsonObject.put("bitDepth", 16);
                    jsonObject.put("templateConfig", mTemplateConfig != null ? mTemplateConfig.toJsonString() : "{}");
                    jsonObject.put("userData", mUserData != null ? mUserData : "{}");

                    JSONArray outputJsonArray = new JSONArray();
                    outputJsonArray.put("text");
                    jsonObject.put("outputModalities", outputJsonArray);
                    if (mCurrentRound.mVoiceAttachmentUploader != null && mCurrentRound.mVoiceAttachmentUploader.getAttachmentList().size() > 0) {
                        jsonObject.put("inputModalities", ((ARTCAIChatAttachmentUploaderImpl)mCurrentRound.mVoiceAttachmentUploader).getAttachmentsType());
                    }

                    ARTCAIChatIMData sendData = new ARTCAIChatIMData(jsonObject, null);
                    byte[] sendDataByte = sendData.toSendData();

                    if (mCurrentRound.mVoiceAttachmentUploader != null && mCurrentRound.mVoiceAttachmentUploader.getAttachmentList().size() > 0) {
                        mStreamMessageSender.mImStreamSender.sendByteDataWithAttachments(sendDataByte, sendDataByte.length, ((ARTCAIChatAttachmentUploaderImpl)mCurrentRound.mVoiceAttachmentUploader).getIMAttachmentList(), true);
                    } else {
                        mStreamMessageSender.mImStreamSender.sendByteData(sendDataByte, sendDataByte.length, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } else {
            Logger.e("finishPushVoiceMessage failed, current roundType: " + mCurrentRound.mRoundType);
        }
    }

    /**
     * Stops capture and drops the speech round, which also cancels its stream. sendMessage,
     * startPushVoiceMessage and startPlayMessage call it first, and there a non-speech round only
     * causes a log line.
     */
    @Override
    public void cancelPushVoiceMessage() {
        if (mCurrentRound == null || mCurrentRound.mRequestId == null) {
            return;
        }

        if (mEngineState != ARTCAIChatEngineState.Connected) {
            Logger.e("cancelPushVoiceMessage failed, current engineState: " + mEngineState);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "cancelPushVoiceMessage failed, current engineState: " + mEngineState, mCurrentRound.mRequestId);
            return;
        }

        if (mCurrentRound.mRoundType.equals(CHAT_BOT_SPEECH_QUERY_MSG)) {
            if (mCurrentRound.mStreamRecorder != null) {
                mCurrentRound.mStreamRecorder.stopRecord();
            }

            resetChatRoundIfNeed();
        } else {
            Logger.e("cancelPushVoiceMessage failed, current roundType: " + mCurrentRound.mRoundType);
        }
    }

    /**
     * Uploaders are created only in Connected; otherwise an error event is posted and null is
     * returned.
     */
    @Override
    public ARTCAIChatAttachmentUploader createAttachmentUploader() {
        if (mEngineState != ARTCAIChatEngineState.Connected) {
            Logger.e("createAttachmentUploader failed, current engineState: " + mEngineState);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "createAttachmentUploader failed, current engineState: " + mEngineState, "");
            return null;
        }

        return new ARTCAIChatAttachmentUploaderImpl();
    }

    /**
     * Stops an agent text reply that is not yet Finished. Before any reply stream id is known, the
     * round is just dropped. Otherwise the agent's stream is rejected with code 0, and the main
     * reply and each unfinished node reply are marked Interrupted and posted. The rejection is
     * asynchronous: local state changes right away, and a later failure is reported as
     * InterruptAgentFailed.
     */
    @Override
    public void interruptAgentResponse() {
        if (mCurrentRound == null) {
            return;
        }

        if (mCurrentRound.mAgentCurrentResponseMsg != null && mCurrentRound.mAgentCurrentResponseMsg.messageState != ARTCAIChatMessageState.Finished) {
            if (TextUtils.isEmpty(mCurrentRound.imMessageId)) {
                resetChatRoundIfNeed();
                checkAgentStateChanged();
                return;
            }

            rejectStreamMessage(mCurrentRound.imMessageId, 0, "interruption by user", new IARTCAIChatStreamMessageCallback() {
                @Override
                public void onSuccess(String requestId, String streamId) {
                    Logger.i("interruptAgentResponse success, requestId: " + requestId + ", streamId " + streamId);
                }

                @Override
                public void onFailed(String requestId, int errorCode, String errorMsg) {
                    Logger.e("interruptAgentResponse failed, error: " + errorCode);
                    notifyOnErrorOccurs(ARTCAIChatErrorCode.InterruptAgentFailed.ordinal(), "code:" + errorCode + ", msg:" + errorMsg, "");
                }
            });

            if (mCurrentRound != null && mCurrentRound.mAgentCurrentResponseMsg != null) {
                mCurrentRound.mAgentCurrentResponseMsg.messageState = ARTCAIChatMessageState.Interrupted;
                // Sub replies that already ended keep their state; only open nodes become
                // Interrupted.
                if (mCurrentRound.mAgentCurrentResponseSubMsgList.size() > 0) {
                    for (ARTCAIChatMessage subMsg : mCurrentRound.mAgentCurrentResponseSubMsgList) {
                        if (!subMsg.isEnd) {
                            subMsg.messageState = ARTCAIChatMessageState.Interrupted;
                            notifyOnReceivedMessage(subMsg);
                        }
                    }
                }
                notifyOnReceivedMessage(mCurrentRound.mAgentCurrentResponseMsg);
            }

            // With the round dropped there is no reply to track, so checkAgentStateChanged moves
            // the agent to Listening.
            resetChatRoundIfNeed();
            checkAgentStateChanged();

        }
    }

    /**
     * A message with no dialogueId exists only locally and is removed at once. Otherwise a
     * DeleteAIAgentDialogue request with the dialogue and node id goes to the agent, and the local
     * copy is removed only after the reply code is Success or ChatLogNotFound.
     */
    @Override
    public void deleteMessage(ARTCAIChatMessage message, IARTCAIChatMessageCallback callback) {
        if (mEngineState != ARTCAIChatEngineState.Connected) {
            Logger.e("deleteMessage failed, current engineState: " + mEngineState);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "deleteMessage failed, current engineState: " + mEngineState, "");
            return;
        }

        if (TextUtils.isEmpty(message.dialogueId)) {
            mMessageList.remove(message);
            if (callback != null) {
                callback.onSuccess(message);
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("msgType", CHAT_BOT_DELETElAI_AGENT_DIALOGUE_MSG);

                String requestId = UUID.randomUUID().toString();
                jsonObject.put("region", TextUtils.isEmpty(mAgentInfo.region) ? "" : mAgentInfo.region);
                jsonObject.put("requestId",requestId);
                jsonObject.put("sessionId", mSessionId);
                jsonObject.put("dialogueId", message.dialogueId);
                if (!TextUtils.isEmpty(message.nodeID)) {
                    jsonObject.put("nodeId", message.nodeID);
                }


                sendIMControllerMessage(requestId, jsonObject, new IARTCAIChatControllerMessageCallback() {

                    @Override
                    public void onSuccess(String reId, JSONObject data) {
                        mMessageList.remove(message);
                        if (callback != null) {
                            callback.onSuccess(message);
                        }
                    }

                    @Override
                    public void onFailed(String requestId, int errorCode, String errorMsg) {
                        Logger.e("deleteMessage failed, errorCode " + errorCode + ", errorMsg " + errorMsg);
                        if (callback != null) {
                            callback.onFailure(message, new ARTCAIChatError(ARTCAIChatErrorCode.DeleteMessageFailed.ordinal(), errorMsg));
                        }
                    }

                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the agent for a page of past dialogues under a fresh UUID request id. Times are
     * multiplied by 1000 before sending, so a startTime of 60 goes out as 60000, and isDesc picks
     * desc or asc. Each dialogue object becomes an ARTCAIChatMessage attributed to the current
     * user or agent; a success reply without a dialogues array yields an empty list.
     */
    @Override
    public void queryMessageList(ARTCAIChatMessageListRequest request, IARTCAIChatHistoryMessageCallback callback) {
        if (mEngineState != ARTCAIChatEngineState.Connected) {
            Logger.e("queryMessageList failed, current engineState: " + mEngineState);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "queryMessageList failed, current engineState: " + mEngineState, "");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msgType", CHAT_BOT_LIST_AI_AGENT_DIALOGUE_MSG);

            String requestId = UUID.randomUUID().toString();

            jsonObject.put("requestId",requestId);
            jsonObject.put("sessionId", mSessionId);
            jsonObject.put("region", TextUtils.isEmpty(mAgentInfo.region) ? "" : mAgentInfo.region);
            jsonObject.put("startTime", request.startTime * 1000L);
            jsonObject.put("endTime", request.endTime * 1000L);
            jsonObject.put("pageNumber", request.pageNumber);
            jsonObject.put("pageSize", request.pageSize);
            jsonObject.put("order", request.isDesc ? "desc" : "asc");

            sendIMControllerMessage(requestId, jsonObject, new IARTCAIChatControllerMessageCallback() {

                @Override
                public void onSuccess(String reId, JSONObject data) {
                    if (requestId.equals(reId)) {
                        try {
                            if (data.has("dialogues")) {
                                List<ARTCAIChatMessage> messageList = new ArrayList<ARTCAIChatMessage>();
                                JSONArray dialoguesList = data.getJSONArray("dialogues");
                                // Any exception while building the list, such as a malformed
                                // dialogue, fails the whole page with ChatInternalError instead of
                                // returning part of it.
                                for (int i = 0; i < dialoguesList.length(); i++) {
                                    JSONObject dialogueObj = dialoguesList.getJSONObject(i);
                                    if (dialogueObj != null) {
                                        ARTCAIChatMessage chat = new ARTCAIChatMessage(dialogueObj, mUserInfo.userId, mAgentInfo.agentId);
                                        messageList.add(chat);
                                    }
                                }

                                if (callback != null) {
                                    callback.onSuccess(messageList);
                                }
                            } else {
                                List<ARTCAIChatMessage> messageList = new ArrayList<ARTCAIChatMessage>();
                                if (callback != null) {
                                    callback.onSuccess(messageList);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (callback != null) {
                                callback.onFailed(new ARTCAIChatError(ARTCAIChatErrorCode.ChatInternalError.ordinal(), ex.getMessage()));
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailed(new ARTCAIChatError(ARTCAIChatErrorCode.ChatInternalError.ordinal(), ""));
                        }
                    }
                }

                @Override
                public void onFailed(String reId, int errorCode, String errorMsg) {
                    Logger.e("queryMessageList failed, errorCode " + errorCode + ", errorMsg " + errorMsg);
                    if (callback != null) {
                        if (requestId.equals(reId)) {
                            callback.onFailed(new ARTCAIChatError(errorCode, errorMsg));
                        }
                    }
                }

            });
        } catch (JSONException e) {
            Logger.i("queryMessageList JSONObject failed");
        }

    }

    /**
     * Plays a text message as speech. It records voiceId as the current voice and in the template
     * config, stops other activity, and sends a TTSQuery under a fresh request id. When that
     * stream ends with code 0, onSendTTSQueryMessageSuccess opens the TTS round, and TTSResponse
     * chunks for that id then feed a stream player. Null or non-text messages are ignored without
     * an error event.
     */
    @Override
    public void startPlayMessage(ARTCAIChatMessage message, String voiceId, IARTCAIChatMessageCallback callback) {
        if (mEngineState != ARTCAIChatEngineState.Connected) {
            Logger.e("queryMessageList failed, current engineState: " + mEngineState);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "queryMessageList failed, current engineState: " + mEngineState, "");
            return;
        }

        if (message == null || message.messageType != ARTCAIChatMessageType.Text) {
            return;
        }

        if (TextUtils.isEmpty(message.text)) {
            Logger.e("startPlayMessage failed, message text is empty");
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidParam.ordinal(), "startPlayMessage failed, message text is empty", "");
            return;
        }

        // mCurrentVoice is set before the stop calls, so getCurrentVoice reports the new voice
        // even if the request later fails.
        this.mCurrentVoice = voiceId;
        stopPlayMessage();
        interruptAgentResponse();
        cancelPushVoiceMessage();

        if (mTemplateConfig == null) {
            // A missing config is created with the voice id; the assignment below then sets
            // agentVoiceId on either path.
            mTemplateConfig = new ARTCAIChatTemplateConfig("", voiceId);
        }
        // should update voiceID of current ttsQuery
        mTemplateConfig.agentVoiceId = voiceId;

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("msgType", CHAT_BOT_TTS_QUERY_MSG);
            jsonObject.put("region", TextUtils.isEmpty(mAgentInfo.region) ? "" : mAgentInfo.region);
            String reqId = UUID.randomUUID().toString();
            jsonObject.put("requestId", reqId);
            jsonObject.put("aiAgentId", mAgentInfo.agentId);
            jsonObject.put("sessionId", mSessionId);
            jsonObject.put("text", message.text);
            jsonObject.put("templateConfig", mTemplateConfig != null ? mTemplateConfig.toJsonString() : "{}");
            jsonObject.put("userData", mUserData != null ? mUserData : "{}");

            {
                // A stream still held by an earlier request is cancelled, so the TTS query gets a
                // stream of its own.
                mStreamMessageSender.releaseIMStreamMessage();

                mStreamMessageSender.requestId = reqId;
                mStreamMessageSender.streamMessageSendCallback = new IARTCAIChatStreamMessageCallback() {
                    @Override
                    public void onSuccess(String requestId, String streamId) {
                        // The round opens only for this request's stream, so a late end from
                        // another request does not start playback.
                        if (requestId.equals(reqId)) {
                            if (callback != null) {
                                callback.onSuccess(message);
                            }
                            onSendTTSQueryMessageSuccess(message, reqId);
                        }
                    }

                    @Override
                    public void onFailed(String requestId, int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onFailure(message, new ARTCAIChatError(ARTCAIChatErrorCode.StartPlayMessageFailed.ordinal(), errorMsg));
                        }
                    }

                };

                mStreamMessageSender.streamMessageCreateCallback = new IARTCAIChatStreamMessageCallback() {
                    @Override
                    public void onSuccess(String requestId, String streamId) {
                        ARTCAIChatIMData sendData = new ARTCAIChatIMData(jsonObject, null);
                        try {
                            byte[] sendDataByte = sendData.toSendData();
                            mStreamMessageSender.mImStreamSender.sendByteData(sendDataByte, sendDataByte.length, true);
                        } catch (IOException e) {
                            Logger.e("create stream message failed");
                        }
                    }

                    @Override
                    public void onFailed(String requestId, int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onFailure(message, new ARTCAIChatError(ARTCAIChatErrorCode.StartPlayMessageFailed.ordinal(), errorMsg));
                        }
                    }
                };

                mStreamMessageSender.createIMStreamMessage();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on a TTS round. While the player is Playing and the reply stream id is known, it
     * rejects that stream with code 0; then it stops the player, drops the round and rechecks the
     * agent state. The player callback also calls it when playback stops or fails.
     */
    @Override
    public void stopPlayMessage() {
        if (mCurrentRound != null && mCurrentRound.mRoundType.equals(CHAT_BOT_TTS_QUERY_MSG)) {
            if (mCurrentRound.mStreamPlayer != null) {
                if (mCurrentRound.mStreamPlayer.mPlayerState == ARTCAIChatStreamPlayer.ARTCAIChatStreamState.Playing) {
                    Logger.i("stopPlayMessage");
                    String messageId = mCurrentRound != null ?  mCurrentRound.imMessageId : null;
                    if (!TextUtils.isEmpty(messageId)) {
                        rejectStreamMessage(messageId, 0, "stop play by user", new IARTCAIChatStreamMessageCallback() {
                            @Override
                            public void onFailed(String requestId, int errorCode, String errorMsg) {
                                Logger.e("stopPlayMessage failed, error: " + errorCode);
                                notifyOnErrorOccurs(ARTCAIChatErrorCode.StopPlayMessageFailed.ordinal(), "code:" + errorCode + ", msg:" + errorMsg, "");
                            }
                        });
                    }
                }

                mCurrentRound.mStreamPlayer.stopPlayer();
            }
            resetChatRoundIfNeed();
            checkAgentStateChanged();
        }
    }

    /**
     * True only while the TTS round's player is Playing and the message being played has the given
     * dialogueId.
     */
    @Override
    public boolean isPlayingMessage(String dialogueId) {
        if (mCurrentRound != null && mCurrentRound.mStreamPlayer != null) {
            if (mCurrentRound.mRoundType.equals(CHAT_BOT_TTS_QUERY_MSG)) {
                return mCurrentRound.mStreamPlayer.mPlayerState == ARTCAIChatStreamPlayer.ARTCAIChatStreamState.Playing
                        && TextUtils.equals(dialogueId, mCurrentRound.mAgentCurrentPlayingMsg.dialogueId);
            }
        }
        return false;
    }

    /**
     * Returns the live list, filled asynchronously after the first Connected; it stays empty until
     * the DescribeAIAgent reply arrives.
     */
    @Override
    public List<String> getVoiceList() {
        return mVoiceIdList;
    }

    @Override
    public String getCurrentVoice() {
        return mCurrentVoice;
    }

    @Override
    public ARTCAIChatAgentShareConfig parseShareConfig(String shareInfo) {
        return parseShareConfigChat(shareInfo);
    }

    /**
     * Turns a share config into agent info plus an auth token by posting to the app server's
     * message-chat token endpoint. A null config is rejected, and so is one whose expireTime is
     * behind System.currentTimeMillis, so expireTime is read in milliseconds. The service is
     * created on first use and reused, and the region falls back to cn-shanghai both in the
     * request and in the returned agent info.
     */
    @Override
    public void generateShareAgentChat(ARTCAIChatAgentShareConfig shareConfig, String userId, IARTCAIChatGenerateShareAgentCallback callback) {
        if (shareConfig == null) {
            Logger.e("generateShareAgentChat failed, shareConfig is null");
            if (callback != null) {
                callback.onFailed(new ARTCAIChatError(ARTCAIChatErrorCode.InvalidParam.ordinal(), ""));
            }
            return;
        }

        if (System.currentTimeMillis() > shareConfig.expireTime) {
            Logger.e("generateShareAgentChat failed, shareConfig is expired");
            if (callback != null) {
                callback.onFailed(new ARTCAIChatError(ARTCAIChatErrorCode.InvalidParam.ordinal(), ""));
            }
            return;
        }
        if (mAppServerService == null)
            mAppServerService = new ARTCAICallServiceImpl.AppServerService(ARTCAICallBase.appServerHost);

        if (mAppServerService != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ai_agent_id",shareConfig.shareId);

                jsonObject.put("user_id",userId);
                jsonObject.put("expire",3600);
                jsonObject.put("region",TextUtils.isEmpty(shareConfig.region) ? "cn-shanghai" : shareConfig.region);


                mAppServerService.postAsync(ARTCAICallBase.appServerHost, "/api/v1/aiagent/generateMessageChatToken", null, jsonObject, new IARTCAICallService.IARTCAICallServiceCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The response object is read by ARTCAIChatAuthToken's constructor, and
                        // the app callback is reached only when it is non-null.
                        ARTCAIChatAuthToken auth = new ARTCAIChatAuthToken(jsonObject);
                        if (auth != null && callback != null) {
                            ARTCAIChatAgentInfo agentInfo = new ARTCAIChatAgentInfo(shareConfig.shareId);
                            agentInfo.region = TextUtils.isEmpty(shareConfig.region) ? "cn-shanghai" : shareConfig.region;
                            callback.onSuccess(agentInfo, auth);
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Logger.e("onRequestAuthToken failed: " + msg);
                        if (callback != null) {
                            callback.onFailed(new ARTCAIChatError(code, msg));
                        }
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Share strings are Base64 text of a JSON object, decoded with the platform default charset.
     * Any failure, including a null or malformed string, returns null.
     */
    private ARTCAIChatAgentShareConfig parseShareConfigChat(String shareInfo) {
        try {
            byte[] decodeTokenBytes = Base64.decode(shareInfo, Base64.DEFAULT);
            String decodeToken = new String(decodeTokenBytes);
            JSONObject jsonObject = new JSONObject(decodeToken);
            return new ARTCAIChatAgentShareConfig(jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.e("parseShareConfigChat : " + ex.getMessage());
            return null;
        }
    }

    /**
     * Maps stream player states to message play states (Playing, Stopped or Failed, with any other
     * state reported as Init) and tells the app about the message being played. A Stopped or
     * Failed player ends the TTS round through stopPlayMessage.
     */
    private ARTCAIChatStreamPlayer.IARTCAIChatStreamPlayerCallback mAIChatPlayerCallback = new ARTCAIChatStreamPlayer.IARTCAIChatStreamPlayerCallback() {

        @Override
        public void onStreamPlayerStateChange(ARTCAIChatStreamPlayer.ARTCAIChatStreamState state) {
            ARTCAIChatMessagePlayState playState = ARTCAIChatMessagePlayState.Init;
            if (state == ARTCAIChatStreamPlayer.ARTCAIChatStreamState.Playing) {
                playState = ARTCAIChatMessagePlayState.Playing;
            } else if (state == ARTCAIChatStreamPlayer.ARTCAIChatStreamState.Stopped) {
                playState = ARTCAIChatMessagePlayState.Stopped;
            } else if (state == ARTCAIChatStreamPlayer.ARTCAIChatStreamState.Failed) {
                playState = ARTCAIChatMessagePlayState.Failed;
            }

            if (mCurrentRound.mAgentCurrentPlayingMsg != null) {
                notifyOnPlayStateChange(mCurrentRound.mAgentCurrentPlayingMsg, playState);
            } else {
                notifyOnPlayStateChange(null, playState);
            }

            if (playState == ARTCAIChatMessagePlayState.Failed || playState == ARTCAIChatMessagePlayState.Stopped) {
                stopPlayMessage();
            }
        }
    };

    /**
     * IM engine connection events drive the engine state directly.
     */
    public void onConnecting() {
        Logger.i("IM onConnecting");
        setEngineState(ARTCAIChatEngineState.Connecting);
    }

    /**
     * A fresh login reaches Connected here, since loginIM's own success callback only logs.
     */
    public void onConnectSuccess() {
        Logger.i("IM onConnectSuccess");
        setEngineState(ARTCAIChatEngineState.Connected);
    }

    public void onConnectFailed(Error error) {
        Logger.e("IM onConnectFailed, code: " + error.code + ", msg: "+ error.msg);
        setEngineState(ARTCAIChatEngineState.ConnectFailed);
    }

    /**
     * Disconnect code 2 maps to KickedOutBySystem and 4 to KickedByUserReplace, and others to
     * UnknownError. The error is posted before the state changes to Disconnected, so the app sees
     * them in that order.
     */
    public void onDisconnect(int code) {
        Logger.e("IM onDisconnect, code: " + code);
        ARTCAIChatErrorCode errorCode = ARTCAIChatErrorCode.UnknownError;
        if (code == 2) {
            errorCode = ARTCAIChatErrorCode.KickedOutBySystem;
        } else if (code == 4) {
            errorCode = ARTCAIChatErrorCode.KickedByUserReplace;
        }

        notifyOnErrorOccurs(errorCode.ordinal(), "IM onDisconnect, code: " + code, "");
        setEngineState(ARTCAIChatEngineState.Disconnected);
    }

    /**
     * Asks the app for a new token for the current user and hands it to the IM engine as an ImAuth
     * with the same four fields; nothing is passed on when no engine callback is set.
     */
    public void onTokenExpired(ImTokenCallback callback) {
        Logger.e("IM onTokenExpired");
        if (mEngineCallback != null) {
            mEngineCallback.onRequestAuthToken(mUserInfo.userId, new IARTCAIChatAuthTokenCallback() {
                @Override
                public void onSuccess(ARTCAIChatAuthToken data) {
                    ImAuth auth = new ImAuth();
                    auth.nonce = data.nonce;
                    auth.role = data.role;
                    auth.timestamp = data.timestamp;
                    auth.token = data.token;

                    callback.onSuccess(() ->auth);
                }
            });
        }
    }

    /**
     * Non-stream messages carry JSON with a msgType: CustomMessage passes data.text to the app and
     * Subtitle turns data into a message. Other types are ignored, and non-JSON bodies are only
     * logged.
     */
    public void onRecvC2cMessage(ImMessage msg) {
        try {
            JSONObject msgObject = new JSONObject(msg.data);

            if (msgObject.getString("msgType") != null) {
                String msgType = msgObject.getString("msgType");
                if (msgType.equals(CHAT_BOT_CUSTOM_MSG)) {
                    JSONObject data = msgObject.getJSONObject("data");
                    notifyOnReceivedCustomMessage(data.getString("text"));
                } else if (msgType.equals(CHAT_BOT_SUBTITLE_MSG)) {
                    ARTCAIChatMessage chat = new ARTCAIChatMessage(msgObject.getJSONObject("data"), mUserInfo.userId, mAgentInfo.agentId);
                    notifyOnReceivedMessage(chat);
                }
            }
        } catch (JSONException e) {
            Logger.e("onRecvC2cMessage, msg is not json" + msg.data);
        }
    }

    public void onRecvGroupMessage(ImMessage msg, String groupId) {

    }

    public void onDeleteGroupMessage(String msgId, String groupId) {

    }

    public void onLinkStateEvent(ImLinkStateEvent event) {
        Logger.i("IM onLinkStateEvent, current: " + event.getCurrentState().getValue() + ", previous: " + event.getPreviousState().getValue());
    }

    public void onReconnectSuccess(ArrayList<ImGroupInfo> groupStatus) {
        Logger.i("IM onReconnectSuccess");
    }

    /**
     * Handles stream messages only from the current agent. The payload is parsed as a frame and
     * routed by the header's msgType; frames with no parsable header, or with other types, are
     * dropped.
     */
    public void onReceiveStreamMessage(ImStreamMessage message) {
        if (mAgentInfo != null && message.getSender().userId.equals(mAgentInfo.agentId)) {
            ARTCAIChatIMData imData = new ARTCAIChatIMData(message.getData().getByteData());
            if (imData.mHeaderInfo != null) {
                try {
                    if (imData.mHeaderInfo.getString("msgType") != null) {
                        if (imData.mHeaderInfo.getString("msgType").equals(CHAT_BOT_TEXT_RESPONSE_MSG)) {
                            onReceiveTextResponse(imData.mHeaderInfo, message.getMessageId());
                        } else if (imData.mHeaderInfo.getString("msgType").equals(CHAT_BOT_ERROR_MSG)) {
                            onReceiveErrorMessage(imData.mHeaderInfo);
                        } else if (imData.mHeaderInfo.getString("msgType").equals(CHAT_BOT_TTS_RESPONSE_MSG)) {
                            onReceiveTTSResponse(imData, message.getMessageId());
                        } else if (imData.mHeaderInfo.getString("msgType").equals(CHAT_BOT_SPEECH_TRANSCRIPTION_MSG)) {
                            onReceiveSpeechTranscriptionResponse(imData.mHeaderInfo, message.getMessageId());
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On a successful end that matches the round's reply stream, the id is cleared, so interrupt
     * and stop no longer try to reject a stream that has finished.
     */
    public void onStreamMessageEnd(String messageId, int endCode, int subCode, String subMsg) {
        Logger.i("IM onStreamMessageEnd, messageId: " + messageId + ", endCode: " + endCode +  ", subCode: " + subCode + ", subMsg: " + subMsg);
        if (endCode == 0) {
            if (!TextUtils.isEmpty(messageId) && mCurrentRound != null && !TextUtils.isEmpty(mCurrentRound.imMessageId)) {
                if (messageId.equals(mCurrentRound.imMessageId)) {
                    mCurrentRound.imMessageId = null;
                }
            }
        }
    }

    /**
     * Maps an Error header to an ARTCAIChatError: code Success gives null, AgentNotFound gives
     * AgentNotFound, and anything else gives ChatInternalError. The text is the message field or,
     * if that is missing, the code itself, so a header with only code Busy yields message Busy. A
     * header without code gives null.
     */
    private ARTCAIChatError parseError(JSONObject paramData) {
        if (paramData == null) {
            return null;
        }

        try {
            String code = paramData.getString("code");
            if (code.equals("Success")) {
                return null;
            }

            String message = null;
            if (paramData.has("message")) {
                message = paramData.getString("message");
            } else {
                message = code;
            }

            if (code.equals("AgentNotFound")) {
                return new ARTCAIChatError(ARTCAIChatErrorCode.AgentNotFound.ordinal(), message);
            } else {
                return new ARTCAIChatError(ARTCAIChatErrorCode.ChatInternalError.ordinal(), message);
            }
        } catch (JSONException e) {
            Logger.i("parseError exception");
        }

        return null;
    }

    /**
     * Applies one TextResponse chunk to the reply of the current text round. With node metadata
     * the chunk goes to that node's message, and nodes after the first become sub replies; without
     * it, it goes to the single reply for the requestId. Chunks whose requestId differs from the
     * text round are not applied. Thinking-stage text goes to reasoningText and other text to
     * text; after each chunk the agent state is rechecked and the message posted.
     */
    private void onReceiveTextResponse(JSONObject headerInfo, String streamId) {
        try {
            boolean hasMeteData = false;
            ARTCAIChatMessageMetaData metaData = null;
            if (headerInfo.has("aliImsMetadata")) {
                hasMeteData = true;
                JSONObject aliImsMetadata = headerInfo.getJSONObject("aliImsMetadata");
                metaData = new ARTCAIChatMessageMetaData(aliImsMetadata);
            } else {
                hasMeteData = false;
            }


            ARTCAIChatMessage responseMessage = null;
            // Example: the placeholder reply has no nodeID, so the first node n1 claims it and
            // becomes the round's main reply; a later node n2 finds no match, gets a new message
            // and is added to the sub list.
            if (hasMeteData && metaData != null && !TextUtils.isEmpty(metaData.nodeID)) {
                responseMessage = getResponseMessage(headerInfo.getString("requestId"), metaData);
                responseMessage.nodeID = metaData.nodeID;
                responseMessage.extend = metaData.extend;

                addSubChatMessageToRoundIfNeed(responseMessage);
            } else {
                responseMessage = getResponseMessage(headerInfo.getString("requestId"));
            }
            responseMessage.senderId = mAgentInfo.agentId;

            if (mCurrentRound != null && mCurrentRound.mRoundType.equals(CHAT_BOT_TEXT_QUERY_MSG) && responseMessage.requestId.equals( mCurrentRound.mRequestId)) {
                mCurrentRound.imMessageId = streamId;

                // userDialogueId, userTime and agentDialogueId are read with getString and
                // getLong, which throw when the key is missing, and the catch below then drops the
                // whole chunk.
                if (!TextUtils.isEmpty(headerInfo.getString("userDialogueId")) && mCurrentRound.mUserCurrentMsg != null) {
                    mCurrentRound.mUserCurrentMsg.dialogueId = headerInfo.getString("userDialogueId");
                }

                // userTime is divided by 1000, the inverse of the scaling in queryMessageList:
                // 12345678 becomes 12345.
                long sendTime = headerInfo.getLong("userTime") / 1000;
                if (mCurrentRound.mUserCurrentMsg != null) {
                    mCurrentRound.mUserCurrentMsg.sendTime = sendTime;
                }
                notifyUserMessageUpdated(mCurrentRound.mUserCurrentMsg);

                if (!TextUtils.isEmpty(headerInfo.getString("agentDialogueId"))) {
                    responseMessage.dialogueId = headerInfo.getString("agentDialogueId");
                }

                responseMessage.messageType = ARTCAIChatMessageType.Text;
                // Reasoning text keeps the message Printing and open; the first non-thinking chunk
                // marks reasoning as ended.
                if (headerInfo.has("stage") && headerInfo.getString("stage").equals("thinking")) {
                    responseMessage.reasoningText = responseMessage.reasoningText + headerInfo.getString("text");
                    responseMessage.isReasoningEnd = false;
                    responseMessage.messageState = ARTCAIChatMessageState.Printing;
                    responseMessage.isEnd = false;
                    responseMessage.isDialogueEnd = false;
                } else {
                    if (!TextUtils.isEmpty(responseMessage.reasoningText) && !responseMessage.isReasoningEnd) {
                        responseMessage.isReasoningEnd = true;
                    }
                    responseMessage.text = responseMessage.text + headerInfo.getString("text");
                    // Without an isEnd field the text is appended and the state is left as it was.
                    if (headerInfo.has("isEnd")) {
                        // isEnd true ends the whole dialogue: the main reply and each sub reply of
                        // another node are forced to Finished and posted, then the round is
                        // dropped, so checkAgentStateChanged below reports Listening.
                        if (headerInfo.getBoolean("isEnd")) {
                            responseMessage.messageState = ARTCAIChatMessageState.Finished;
                            responseMessage.isEnd = true;
                            responseMessage.isDialogueEnd = true;
                            if (hasMeteData && mCurrentRound.mAgentCurrentResponseMsg != null) {
                                if (!mCurrentRound.mAgentCurrentResponseMsg.isDialogueEnd) {
                                    mCurrentRound.mAgentCurrentResponseMsg.isEnd = true;
                                    mCurrentRound.mAgentCurrentResponseMsg.isDialogueEnd = true;
                                    mCurrentRound.mAgentCurrentResponseMsg.messageState = ARTCAIChatMessageState.Finished;
                                    notifyOnReceivedMessage(mCurrentRound.mAgentCurrentResponseMsg);
                                }
                            }

                            if (mCurrentRound.mAgentCurrentResponseSubMsgList.size() > 0) {
                                for (int i = 0; i < mCurrentRound.mAgentCurrentResponseSubMsgList.size(); i++) {
                                    ARTCAIChatMessage subMsg = mCurrentRound.mAgentCurrentResponseSubMsgList.get(i);
                                    if (!subMsg.nodeID.equals(responseMessage.nodeID)) {
                                        subMsg.isEnd = true;
                                        subMsg.isDialogueEnd = true;
                                        subMsg.messageState = ARTCAIChatMessageState.Finished;
                                        notifyOnReceivedMessage(subMsg);
                                    }
                                }
                            }
                            resetChatRoundIfNeed();
                        } else {
                            // Otherwise the node's own isEnd from metadata decides: a finished
                            // node becomes Finished while the dialogue goes on.
                            if (hasMeteData && metaData != null) {
                                responseMessage.isEnd = metaData.isNodeEnd;
                            } else {
                                responseMessage.isEnd = false;
                            }
                            if (responseMessage.isEnd) {
                                responseMessage.messageState = ARTCAIChatMessageState.Finished;
                            } else {
                                responseMessage.messageState = ARTCAIChatMessageState.Printing;
                            }
                            responseMessage.isDialogueEnd = false;
                        }
                    }
                }

                checkAgentStateChanged();
                notifyOnReceivedMessage(responseMessage);
            }
        } catch (JSONException e) {
            Logger.i("onReceiveTextResponse exception");
        }
    }



    /**
     * Handles one TTSResponse chunk of the current TTS round. The first chunk creates and starts
     * the player from the header's format, sampleRate, channels and bitDepth, and later chunks
     * reuse it. Each body is pushed as audio, and isEnd closes the input.
     */
    private void onReceiveTTSResponse(ARTCAIChatIMData imData, String streamId) {
        try {
            if (mCurrentRound != null && mCurrentRound.mRoundType.equals(CHAT_BOT_TTS_QUERY_MSG)) {
                if (mCurrentRound.mRequestId.equals(imData.mHeaderInfo.getString("requestId"))) {
                    byte[] playData = imData.mBodyInfo;
                    // Stored on each chunk so stopPlayMessage can reject the reply stream.
                    mCurrentRound.imMessageId = streamId;
                    if (mCurrentRound.mStreamPlayer == null) {
                        String format = imData.mHeaderInfo.getString("format");
                        int sampleRate = imData.mHeaderInfo.getInt("sampleRate");
                        int channel = imData.mHeaderInfo.getInt("channels");
                        int bitDepth = imData.mHeaderInfo.getInt("bitDepth");
                        if (format != null && format.equals("pcm")) {
                            // bitDepth 16 selects Int16 samples; any other value, such as 32,
                            // selects Float32.
                            ARTCAIChatStreamPlayer player = new ARTCAIChatStreamPlayer(mContext, sampleRate, channel, bitDepth == 16 ? ARTCAIChatStreamPlayer.ARTCAIChatStreamDataType.Int16 : ARTCAIChatStreamPlayer.ARTCAIChatStreamDataType.Float32);
                            player.setStreamPlayerCallback(mAIChatPlayerCallback);
                            mCurrentRound.mStreamPlayer = player;
                            player.startPlayer();
                        } else {
                            // Non-pcm audio cancels the outgoing stream with code -1 and ends
                            // playback.
                            Logger.e("unsupport format");
                            mCurrentRound.cancel(-1, "unsupport format");
                            stopPlayMessage();
                            return;
                        }
                    }
                    boolean isEnd = imData.mHeaderInfo.getBoolean("isEnd");
                    if (playData != null && playData.length > 0) {
                        mCurrentRound.mStreamPlayer.pushPlayData(playData);
                    }

                    if (isEnd) {
                        mCurrentRound.mStreamPlayer.finishPushPlayData();
                    }
                }
            }
        } catch (JSONException e) {
            Logger.e("onReceiveTTSResponse exception");
        }
    }

    /**
     * Each transcription header replaces mASRResult with its text. On isEnd the text becomes a
     * Finished user message carrying the round's attachments. onSendTextMessageSuccess then
     * replaces the speech round with a text round of the same requestId, so the following
     * TextResponse chunks match, and the finish callback receives the message.
     */
    private void onReceiveSpeechTranscriptionResponse(JSONObject headerInfo, String streamId) {
        try {
            String requestId = headerInfo.getString("requestId");
            if (requestId != null && mCurrentRound != null && mCurrentRound.mRoundType.equals(CHAT_BOT_SPEECH_QUERY_MSG) && requestId.equals(mCurrentRound.mRequestId)) {
                mCurrentRound.imMessageId = streamId;
                mCurrentRound.mASRResult = headerInfo.getString("text");

                if (headerInfo.getBoolean("isEnd")) {
                    ARTCAIChatMessage message = new ARTCAIChatMessage(requestId, mUserInfo.userId, ARTCAIChatMessageState.Finished, mCurrentRound.mASRResult);
                    message.isEnd = true;
                    if (mCurrentRound.mVoiceAttachmentUploader != null && mCurrentRound.mVoiceAttachmentUploader.getAttachmentList().size() > 0) {
                        message.attachmentList = mCurrentRound.mVoiceAttachmentUploader.getAttachmentList();
                    }
                    onSendTextMessageSuccess(message);

                    if (mVoiceFinshCallback != null) {
                        mVoiceFinshCallback.onSuccess(message);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.e("onReceiveSpeechTranscriptionResponse exception");
        }
    }

    /**
     * Asks the IM engine to reject an incoming stream with a byte code and a message. An empty id
     * fails at once with code 0, and results come back with an empty request id.
     */
    private void rejectStreamMessage(String streamId, int code, String subMsg, IARTCAIChatStreamMessageCallback streamMessageCallback) {
        if (TextUtils.isEmpty(streamId)) {
            if (streamMessageCallback != null) {
                streamMessageCallback.onFailed("", 0, "streamId is null");
            }
            return;
        }
        ImRejectStreamMessageReq imRejectStreamMessageReq =
                new ImRejectStreamMessageReq.Builder(streamId, ImStreamReceiverType.REGISTER_URL)
                        .rejectCode((byte) code)
                        .rejectMsg(subMsg)
                        .build();

        AliVCIMEngine.instance().getMessageManager().rejectStreamMessage(imRejectStreamMessageReq, new ImSdkCallback() {
            @Override
            public void onSuccess() {
                if (streamMessageCallback != null) {
                    streamMessageCallback.onSuccess("", streamId);
                }
            }

            @Override
            public void onFailure(Error error) {
                Logger.e("rejectStreamMessage failed , streamId: " + streamId + ", errorCode: " + error.code + ", errorMsg: " + error.msg);
                if (streamMessageCallback != null) {
                    streamMessageCallback.onFailed("", error.code, error.msg);
                }
            }
        });
    }

    /**
     * Handles an Error header. If it belongs to the current text round, the reply for its node (or
     * the single reply) is marked Failed, open replies of other nodes are failed as well, the
     * round is dropped and the agent returns to Listening. Separately, any non-Success code is
     * posted to the app as AgentError with the parsed message.
     */
    private void onReceiveErrorMessage(JSONObject headerInfo) {
        try {
            Logger.i("onReceiveErrorMessage :" + headerInfo.toString());
            String requestId = headerInfo.getString("requestId");
            ARTCAIChatError error = parseError(headerInfo);

            if (requestId != null && mCurrentRound != null && mCurrentRound.mRequestId.equals(requestId) && mCurrentRound.mRoundType.equals(CHAT_BOT_TEXT_QUERY_MSG)) {
                boolean hasMeteData = false;
                ARTCAIChatMessageMetaData metaData = null;
                if (headerInfo.has("aliImsMetadata")) {
                    hasMeteData = true;
                    JSONObject aliImsMetadata = headerInfo.getJSONObject("aliImsMetadata");
                    metaData = new ARTCAIChatMessageMetaData(aliImsMetadata);
                } else {
                    hasMeteData = false;
                }

                ARTCAIChatMessage responseMessage = null;
                if (hasMeteData && metaData != null && !TextUtils.isEmpty(metaData.nodeID)) {
                    responseMessage = getResponseMessage(requestId, metaData);
                } else {
                    responseMessage = getResponseMessage(requestId);
                }
                responseMessage.messageState = ARTCAIChatMessageState.Failed;

                if (hasMeteData && mCurrentRound.mAgentCurrentResponseMsg != null) {
                    // With metadata, a main reply of another node that has not ended is also
                    // failed; without metadata it is left alone.
                    if (!mCurrentRound.mAgentCurrentResponseMsg.isEnd && !mCurrentRound.mAgentCurrentResponseMsg.nodeID.equals(responseMessage.nodeID)) {
                        mCurrentRound.mAgentCurrentResponseMsg.messageState = ARTCAIChatMessageState.Failed;
                        notifyOnReceivedMessage(mCurrentRound.mAgentCurrentResponseMsg);
                    }
                }

                if (mCurrentRound.mAgentCurrentResponseSubMsgList.size() > 0) {
                    for (ARTCAIChatMessage message : mCurrentRound.mAgentCurrentResponseSubMsgList) {
                        if (!message.isEnd && !message.nodeID.equals(responseMessage.nodeID)) {
                            message.messageState = ARTCAIChatMessageState.Failed;
                            notifyOnReceivedMessage(message);
                        }
                    }
                }

                resetChatRoundIfNeed();
                checkAgentStateChanged();

                notifyOnReceivedMessage(responseMessage);
            }

            if (error != null) {
                notifyOnErrorOccurs(ARTCAIChatErrorCode.AgentError.ordinal(), error.errorMsg, requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the agent reply for requestId in the cache, or creates a Printing one and caches it;
     * the match keys on requestId with the agent as sender.
     */
    private ARTCAIChatMessage getResponseMessage(String requestId) {
        for (ARTCAIChatMessage message : mMessageList) {
            if (message.requestId.equals(requestId) && message.senderId.equals(mAgentInfo.agentId)) {
                return message;
            }
        }
        ARTCAIChatMessage responseMessage = new ARTCAIChatMessage(requestId, mAgentInfo.agentId, ARTCAIChatMessageState.Printing, "");
        mMessageList.add(responseMessage);

        return responseMessage;
    }

    /**
     * Node-aware lookup: an agent reply with the same requestId matches if it has no nodeID yet or
     * the same nodeID, so an unassigned placeholder is claimed by the first node to arrive. A new
     * message gets the node's id and extend.
     */
    private ARTCAIChatMessage getResponseMessage(String requestId, ARTCAIChatMessageMetaData metaData) {
        for (ARTCAIChatMessage message : mMessageList) {
            if (message.requestId.equals(requestId) && message.senderId.equals(mAgentInfo.agentId)
                    && (TextUtils.isEmpty(message.nodeID) || (message.nodeID != null && message.nodeID.equals(metaData.nodeID)))) {
                return message;
            }
        }
        ARTCAIChatMessage responseMessage = new ARTCAIChatMessage(requestId, mAgentInfo.agentId, ARTCAIChatMessageState.Printing, "");
        responseMessage.nodeID = metaData.nodeID;
        responseMessage.extend = metaData.extend;
        mMessageList.add(responseMessage);

        return responseMessage;
    }

    /**
     * Reuses a cached user message for a repeated requestId and updates its text. A new message is
     * not cached here but by onSendTextMessageSuccess once it has been sent.
     */
    private ARTCAIChatMessage getRequestMessage(String requestId, String text) {
        for (ARTCAIChatMessage message : mMessageList) {
            if (message.requestId.equals(requestId) && message.senderId.equals(mUserInfo.userId)) {
                message.text = text;
                return message;
            }
        }
        return new ARTCAIChatMessage(requestId, text);
    }

    /**
     * Tracks node replies within the current round: the first becomes the main reply if none is
     * set, and a reply for a node other than the main one is added to the sub list once per
     * nodeID.
     */
    private void addSubChatMessageToRoundIfNeed(ARTCAIChatMessage message) {
        if (TextUtils.isEmpty(message.nodeID)) {
            return;
        }

        if (mCurrentRound != null && mCurrentRound.mRequestId.equals(message.requestId)) {
            if (mCurrentRound.mAgentCurrentResponseMsg == null) {
                mCurrentRound.mAgentCurrentResponseMsg = message;
            } else if (!TextUtils.isEmpty(mCurrentRound.mAgentCurrentResponseMsg.nodeID) && !message.nodeID.equals(mCurrentRound.mAgentCurrentResponseMsg.nodeID)) {
                boolean hasSubMessage = false;
                for (ARTCAIChatMessage subMessage : mCurrentRound.mAgentCurrentResponseSubMsgList) {
                    if (subMessage.nodeID != null && subMessage.nodeID.equals(message.nodeID)) {
                        hasSubMessage = true;
                        break;
                    }
                }
                if (!hasSubMessage) {
                    mCurrentRound.mAgentCurrentResponseSubMsgList.add(message);
                }
            }
        }
    }

    /**
     * Notifies with the old and new state before storing the new one. Reaching Connected triggers
     * fetchVoiceList, which sends its request only once per engine instance.
     */
    private void setEngineState(ARTCAIChatEngineState engineState) {
        if (engineState == ARTCAIChatEngineState.Connected) {
            fetchVoiceList();
        }

        notifyOnEngineStateChange(mEngineState, engineState);
        mEngineState = engineState;
    }

    /**
     * Needs appId, appSign and token, otherwise the state becomes ConnectFailed. The IM engine is
     * uninitialised and initialised again with this app and the area from getIMAreaCode, listeners
     * are registered, and login runs with the token fields. Connected comes later through
     * onConnectSuccess, and a login failure posts InvalidAuthInfo.
     */
    private void loginIM(ARTCAIChatAuthToken authInfo) {

        if (!TextUtils.isEmpty(authInfo.appId) && !TextUtils.isEmpty(authInfo.appSign) && !TextUtils.isEmpty(authInfo.token)) {
            ImSdkConfig config = new ImSdkConfig();
            config.deviceId = mUserInfo.deviceId;
            config.appId = authInfo.appId;
            config.appSign = authInfo.appSign;
            config.areaCode = getIMAreaCode();

            AliVCIMEngine.instance().unInit();
            AliVCIMEngine.instance().init(mContext,config);

            AliVCIMEngine.instance().addSdkListener(this);
            AliVCIMEngine.instance().getMessageManager().addMessageListener(this);

            ImLoginReq loginReq = new ImLoginReq();
            loginReq.user.userId = mUserInfo.userId;
            loginReq.userAuth = new ImAuth();
            loginReq.userAuth.nonce = authInfo.nonce;
            loginReq.userAuth.role = authInfo.role;
            loginReq.userAuth.timestamp = authInfo.timestamp;
            loginReq.userAuth.token = authInfo.token;

            setEngineState(ARTCAIChatEngineState.Connecting);
            AliVCIMEngine.instance().login(loginReq, new ImSdkCallback() {
                @Override
                public void onSuccess() {
                    Logger.i("IM log success");
                }

                @Override
                public void onFailure(Error error) {
                    Logger.e("IM log failed:" + error.code);
                    notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidAuthInfo.ordinal(), error.msg, null);
                }
            });
        } else {
            Logger.e("invalid appId or appSign");
            setEngineState(ARTCAIChatEngineState.ConnectFailed);
            notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidAuthInfo.ordinal(), "invalid appId or appSign", null);
        }
    }

    /**
     * With SDK env AUTO, a non-empty agent region that does not start with cn, such as
     * ap-southeast-1, selects SEA, while a cn region or an empty one keeps DEFAULT. The CN and
     * OVERSEA envs force CN and SEA.
     */
    private ImAreaCode getIMAreaCode() {
        ImAreaCode imAreaCode = ImAreaCode.DEFAULT;
        if (ARTCAICallBase.sdkEnv == ARTCAICallBase.ARTCAICallSDKEnv.AUTO) {
            if (!TextUtils.isEmpty(mAgentInfo.region) && !mAgentInfo.region.startsWith("cn")) {
                imAreaCode = ImAreaCode.SEA;
            }
        } else if (ARTCAICallBase.sdkEnv == ARTCAICallBase.ARTCAICallSDKEnv.CN) {
            imAreaCode = ImAreaCode.CN;
        } else if (ARTCAICallBase.sdkEnv == ARTCAICallBase.ARTCAICallSDKEnv.OVERSEA) {
            imAreaCode = ImAreaCode.SEA;
        }
        return imAreaCode;
    }

    /**
     * Creates a stream when none exists and sends paramData as a single frame once it is created;
     * the listener reports end results with the requestId read from paramData. Unlike
     * createIMStreamMessage, it does not release the sender when the stream ends.
     */
    private void sendIMStreamTextMessage(JSONObject paramData, IARTCAIChatStreamMessageCallback streamMessageCallback) {
        if (mStreamMessageSender.mImStreamSender == null) {
            ImCreateStreamMessageReq createStreamMessageReq = new ImCreateStreamMessageReq.Builder(mAgentInfo.agentId)
                    .receiverType(ImStreamReceiverType.REGISTER_URL)
                    .dataType(ImStreamDataType.FILE)
                    .listener(new ImStreamSender.OnStreamListener() {
                        @Override
                        public void onStreamEnd(String streamId, int endCode, int subCode, String subMsg) {
                            if (endCode == 0) {
                                if (streamMessageCallback != null) {
                                    try {
                                        streamMessageCallback.onSuccess(paramData.getString("requestId"), streamId);
                                    } catch (JSONException e) {
                                        Logger.i("onStreamEnd get requestId failed，streamId: " + streamId);
                                    }
                                }
                            }
                            else {
                                Logger.i("onStreamEnd failed, endCode:" + endCode + ", subCode:" + subCode + ", subMsg:" + subMsg + ", streamId:" + streamId);
                                if (streamMessageCallback != null) {
                                    try {
                                        streamMessageCallback.onFailed(paramData.getString("requestId"), endCode, "subCode:" + subCode + ", subMsg:" + subMsg);
                                    } catch (JSONException e) {
                                        Logger.e("onStreamEnd get requestId failed，streamId: " + streamId);
                                    }
                                }
                            }
                        }
                    })
                    .build();
            AliVCIMEngine.instance().getMessageManager().createStreamMessage(createStreamMessageReq,
                    new ImSdkValueCallback<ImStreamSender>() {
                        @Override
                        public void onSuccess(ImStreamSender data) {
                            mStreamMessageSender.mImStreamSender = data;

                            ARTCAIChatIMData sendData = new ARTCAIChatIMData(paramData, null);
                            try {
                                byte[] sendDataByte = sendData.toSendData();
                                mStreamMessageSender.mImStreamSender.sendByteData(sendDataByte, sendDataByte.length, true);
                            } catch (IOException e) {
                                Logger.e("create stream message failed");
                            }
                        }

                        @Override
                        public void onFailure(Error error) {
                            Logger.e("createStreamMessage failed, error: " + error.toString());
                            if (streamMessageCallback != null) {
                                try {
                                    streamMessageCallback.onFailed(paramData.getString("requestId"), ARTCAIChatErrorCode.SendMessageFailed.ordinal(), "code:" + error.code + ", msg:" + error.msg);
                                } catch (JSONException e) {
                                    Logger.e("get requestId failed");
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Creates a stream for voice when none exists and reports the stream id to the callback once
     * it is created; the listener reports only ends with a non-zero code.
     */
    private void sendIMStreamVoiceMessage(String requestId, IARTCAIChatStreamMessageCallback streamMessageCallback) {
        if (mStreamMessageSender.mImStreamSender == null) {
            ImCreateStreamMessageReq createStreamMessageReq = new ImCreateStreamMessageReq.Builder(mAgentInfo.agentId)
                    .receiverType(ImStreamReceiverType.REGISTER_URL)
                    .dataType(ImStreamDataType.FILE)
                    .listener(new ImStreamSender.OnStreamListener() {
                        @Override
                        public void onStreamEnd(String streamId, int endCode, int subCode, String subMsg) {
                            if (endCode != 0) {
                                // 发送失败
                                if (streamMessageCallback != null) {
                                    streamMessageCallback.onFailed(requestId, endCode, "subCode:" + subCode + ", subMsg:" + subMsg);
                                }
                            }
                        }
                    })
                    .build();
            AliVCIMEngine.instance().getMessageManager().createStreamMessage(createStreamMessageReq,
                    new ImSdkValueCallback<ImStreamSender>() {
                        @Override
                        public void onSuccess(ImStreamSender data) {
                            mStreamMessageSender.mImStreamSender = data;
                            streamMessageCallback.onSuccess(requestId, data.getStreamId());
                        }

                        @Override
                        public void onFailure(Error error) {
                            Logger.e("create message failed: errorCode=" + error.code + ", errorMsg=" + error.msg);
                            if (streamMessageCallback != null) {
                                streamMessageCallback.onFailed(requestId, ARTCAIChatErrorCode.SendMessageFailed.ordinal(), "code:" + error.code + ", msg:" + error.msg);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Sends a one-shot JSON request to the agent as a forwarded custom message. The reply's data
     * is parsed as JSON, and its code selects onSuccess or onFailed with the message field. A
     * reply that is not JSON is only logged, so neither callback runs.
     */
    private void sendIMControllerMessage(String reqId, JSONObject paramData, IARTCAIChatControllerMessageCallback controlMessageCallback) {
        ImForwardMessageReq forwardMessageReq = new ImForwardMessageReq.Builder(mAgentInfo.agentId, paramData.toString()).build();
        AliVCIMEngine.instance().getMessageManager().forwardCustomMessage(forwardMessageReq,
                new ImSdkValueCallback<ImForwardMessageRsp>() {
                    @Override
                    public void onSuccess(ImForwardMessageRsp rsp) {
                        if (controlMessageCallback != null) {
                            String data = rsp.getData();
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                String code = jsonObject.getString("code");
                                if (code != null && (code.equals("Success") || code.equals("ChatLogNotFound"))) {
                                    controlMessageCallback.onSuccess(reqId, jsonObject);
                                } else {
                                    controlMessageCallback.onFailed(reqId, ARTCAIChatErrorCode.ChatInternalError.ordinal(), jsonObject.optString("message"));
                                }
                            } catch (JSONException e) {
                                Logger.e("sendIMControllerMessage parase json failed");
                            }
                        }

                    }

                    @Override
                    public void onFailure(Error error) {
                        if (controlMessageCallback != null) {
                            controlMessageCallback.onFailed(reqId, error.code, error.msg);
                        }
                    }
                }
        );
    }

    /**
     * Opens the TTS round for requestId with the played message, once the query stream has ended
     * successfully.
     */
    private void onSendTTSQueryMessageSuccess(ARTCAIChatMessage playingMessage, String requestId) {
        resetChatRoundIfNeed();
        mCurrentRound = new ARTCAIChatRound(CHAT_BOT_TTS_QUERY_MSG, null, playingMessage, requestId);
    }

    /**
     * Caches the sent user message and, when it has text or attachments, creates a Transfering
     * agent placeholder, opens a text round for the same requestId and posts the placeholder.
     * Transfering is neither Printing nor a final state, so the agent state becomes Thinking until
     * the first chunk arrives.
     */
    private void onSendTextMessageSuccess(ARTCAIChatMessage message) {
        mMessageList.add(message);
        boolean hasMedia = message.attachmentList.size() > 0;
        if (!TextUtils.isEmpty(message.text) || hasMedia) {
            ARTCAIChatMessage responseMessage = new ARTCAIChatMessage(message.requestId, "");
            responseMessage.messageType = ARTCAIChatMessageType.Text;
            responseMessage.senderId = mAgentInfo.agentId;
            responseMessage.messageState = ARTCAIChatMessageState.Transfering;

            resetChatRoundIfNeed();
            mCurrentRound = new ARTCAIChatRound(CHAT_BOT_TEXT_QUERY_MSG, message, responseMessage, responseMessage.requestId);
            checkAgentStateChanged();

            notifyOnReceivedMessage(responseMessage);
            mMessageList.add(responseMessage);
        }
    }

    /**
     * Derives the agent state from the round's main reply: Failed, Interrupted, Finished or no
     * reply gives Listening, Printing gives Replaying, and any other state gives Thinking. Only a
     * change is reported, with the reply's requestId or an empty one.
     */
    private void checkAgentStateChanged() {
        ARTCAIChatAgentState oldState = mAgentState;
        ARTCAIChatAgentState newState = mAgentState;
        ARTCAIChatMessage agentCurrentResponseMsg = null;

        if (mCurrentRound != null && mCurrentRound.mAgentCurrentResponseMsg != null) {
            agentCurrentResponseMsg = mCurrentRound.mAgentCurrentResponseMsg;
            if (agentCurrentResponseMsg.messageState == ARTCAIChatMessageState.Failed ||
                    agentCurrentResponseMsg.messageState == ARTCAIChatMessageState.Interrupted ||
                    agentCurrentResponseMsg.messageState == ARTCAIChatMessageState.Finished) {
                newState = ARTCAIChatAgentState.Listening;
            } else {
                if (agentCurrentResponseMsg.messageState == ARTCAIChatMessageState.Printing ) {
                    newState = ARTCAIChatAgentState.Replaying;
                } else {
                    newState = ARTCAIChatAgentState.Thinking;
                }
            }
        } else {
            newState = ARTCAIChatAgentState.Listening;
        }

        if (oldState != newState) {
            notifyOnAgentResponseStateChange(newState, agentCurrentResponseMsg == null ? "" : agentCurrentResponseMsg.requestId);
        }
    }

    /**
     * Sends DescribeAIAgent and fills mVoiceIdList from templateConfig, which arrives as a JSON
     * string, then messageChat.voiceIdList. The flag is set before sending and is not reset in
     * this class, so a failed request is not retried.
     */
    private void fetchVoiceList() {
        if (mAgentInfo == null) {
            return;
        }

        if (!hasFetchVoiceList) {
            hasFetchVoiceList = true;
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("msgType", CHAT_BOT_DESCRIBE_AI_AGENT_MSG);
                jsonObject.put("region", TextUtils.isEmpty(mAgentInfo.region) ? "" : mAgentInfo.region);

                String requestId = UUID.randomUUID().toString();
                jsonObject.put("requestId",requestId);
                jsonObject.put("aiAgentId", mAgentInfo.agentId);

                sendIMControllerMessage(requestId, jsonObject, new IARTCAIChatControllerMessageCallback() {
                    @Override
                    public void onSuccess(String reId, JSONObject data) {
                        if (requestId.equals(reId)) {
                            try {
                                if (data.has("templateConfig")) {
                                    JSONObject templateConfig = new JSONObject(data.optString("templateConfig"));
                                    if (templateConfig != null && templateConfig.has("messageChat")) {
                                        JSONObject messageChat = templateConfig.getJSONObject("messageChat");
                                        if (messageChat != null && messageChat.has("voiceIdList")) {
                                            JSONArray voiceIdList = messageChat.getJSONArray("voiceIdList");
                                            mVoiceIdList.clear();
                                            for (int i = 0; i < voiceIdList.length(); i++) {
                                                String voiceId = (String) voiceIdList.get(i);
                                                mVoiceIdList.add(voiceId);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String requestId, int errorCode, String errorMsg) {
                        Logger.i("fetchVoiceList failed, errorCode " + errorCode + ", errorMsg " + errorMsg);

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Uploads attachments through the IM engine's attachment manager. mAttachments holds each
     * added attachment, in order, with its state; mImAttachments holds the engine-side records of
     * finished uploads, keyed by attachmentId, which are sent with the query.
     */
    private class ARTCAIChatAttachmentUploaderImpl extends ARTCAIChatAttachmentUploader {

        private List<ARTCAIChatAttachment> mAttachments = new ArrayList<>();
        private List<ARTCAIChatIMAttachmentData> mImAttachments = new ArrayList<>();
        private IARTCAIChatAttachmentUploadCallback mCallback;

        @Override
        public void registerAttachmentUploadCallback(IARTCAIChatAttachmentUploadCallback callback) {
            mCallback = callback;
        }

        /**
         * The attachment id doubles as the upload request id, so removeAttachment can cancel an
         * upload still in progress. The attachment is listed right away whatever its state, and
         * allUploadSussess stays false until it succeeds.
         */
        @Override
        public void addAttachment(ARTCAIChatAttachment attachment) {
            if (mEngineState != ARTCAIChatEngineState.Connected) {
                Logger.e("addAttachment failed, current engineState: " + mEngineState);
                notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "addAttachment failed, current engineState: " + mEngineState, "");
                return;
            }

            // Image, Audio, Video and Other each map to their own request kind.
            ImAttachmentReq attachmentReq = null;
            if (attachment.attachmentType == ARTCAIChatAttachmentType.Image) {
                attachmentReq = ImAttachmentReq.CreateImageAttachment(attachment.attachmentId, attachment.attachmentName, attachment.path);

            } else if (attachment.attachmentType == ARTCAIChatAttachmentType.Audio) {
                attachmentReq = ImAttachmentReq.CreateAudioAttachment(attachment.attachmentId, attachment.attachmentName, attachment.path);

            } else if (attachment.attachmentType == ARTCAIChatAttachmentType.Video) {
                attachmentReq = ImAttachmentReq.CreateVideoAttachment(attachment.attachmentId, attachment.attachmentName, attachment.path);

            } else if (attachment.attachmentType == ARTCAIChatAttachmentType.Other) {
                attachmentReq = ImAttachmentReq.CreateFileAttachment(attachment.attachmentId, attachment.attachmentName, attachment.path);
            }
            if (!TextUtils.isEmpty(attachment.extra)) {
                attachmentReq.setExtra(attachment.extra);
            }
            AliVCIMEngine.instance().GetAttachmentManager().uploadAttachment(new ImRequestId(attachment.attachmentId), attachmentReq, new ImSdkValueCallback<ImAttachment>() {
                @Override
                public void onSuccess(ImAttachment imAttachment) {
                    // The success state and callback need a registered callback and a matching id;
                    // the engine record is kept either way.
                    if (mCallback != null && imAttachment.getId().equals(attachment.attachmentId)) {
                        attachment.state = ARTCAIChatAttachmentState.Success;
                        mCallback.onSuccess(attachment);
                    }

                    mImAttachments.add(new ARTCAIChatIMAttachmentData(attachment.attachmentId, imAttachment));
                }

                @Override
                public void onFailure(Error error) {
                    if (mCallback != null) {
                        attachment.state = ARTCAIChatAttachmentState.Failed;
                        mCallback.onFailure(attachment, new ARTCAIChatError(error.getCode(), error.getMsg()));
                    }
                }
            }, new ImAttachmentProgressCallback() {
                @Override
                public void onProgress(ImAttachmentProgress imAttachmentProgress) {
                    if (mCallback != null) {
                        attachment.progress = imAttachmentProgress.progress;
                        attachment.state = ARTCAIChatAttachmentState.Uploading;
                        mCallback.onProgress(attachment, imAttachmentProgress.progress);
                    }
                }
            });
            mAttachments.add(attachment);
        }

        private class ARTCAIChatIMAttachmentData {
            public String attachmentId;
            public  ImAttachment imAttachment;

            public ARTCAIChatIMAttachmentData(String attachmentId, ImAttachment imAttachment) {
                this.imAttachment = imAttachment;
                this.attachmentId = attachmentId;
            }
        }

        /**
         * Removes the first attachment with the id, then deletes its uploaded copy or, if its
         * upload has not finished, cancels the upload.
         */
        @Override
        public void removeAttachment(String attachmentId) {
            if (mEngineState != ARTCAIChatEngineState.Connected) {
                Logger.e("deleteAttachment failed, current engineState: " + mEngineState);
                notifyOnErrorOccurs(ARTCAIChatErrorCode.InvalidEngineState.ordinal(), "deleteAttachment failed, current engineState: " + mEngineState, "");
                return;
            }

            for (int i = 0; i < mAttachments.size(); i++) {
                if (mAttachments.get(i).attachmentId.equals(attachmentId)) {
                    mAttachments.remove(i);
                    removeImAttachmentByID(attachmentId, true);
                    break;
                }
            }
        }

        /**
         * True when each listed attachment is Success, and also for an empty list.
         */
        @Override
        public boolean allUploadSussess() {
            for (ARTCAIChatAttachment attachment : mAttachments) {
                if (attachment.state != ARTCAIChatAttachmentState.Success) return false;
            }
            return true;
        }

        public ArrayList<ImAttachment> getIMAttachmentList() {
            ArrayList<ImAttachment> imAttachments = new ArrayList<>();
            for (int i = 0; i < mImAttachments.size(); i++) {
                ARTCAIChatIMAttachmentData imAttachmentData = mImAttachments.get(i);
                imAttachments.add(imAttachmentData.imAttachment);
            }
            return imAttachments;
        }

        /**
         * Keeps the last entry found with the id. When found, its remote copy is deleted if asked
         * and the entry is dropped; otherwise the upload request with that id is cancelled.
         */
        public void removeImAttachmentByID(String attachmentId, boolean isRemoveRemoteImAttachment) {
            int position = -1;
            for (int i = 0; i < mImAttachments.size(); i++) {
                ARTCAIChatIMAttachmentData imAttachmentData = mImAttachments.get(i);
                if (attachmentId.equals(imAttachmentData.attachmentId)) {
                    position = i;
                }
            }

            if (position != -1) {
                ImAttachment imAttachment = mImAttachments.get(position).imAttachment;
                if (isRemoveRemoteImAttachment) {
                    AliVCIMEngine.instance().GetAttachmentManager().deleteAttachment(imAttachment, new ImSdkCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.i("deleteAttachment onSuccess");
                        }

                        @Override
                        public void onFailure(Error error) {
                            Logger.e("deleteAttachment onFailure " + error.toString());
                        }
                    });
                }
                mImAttachments.remove(position);
            } else {
                AliVCIMEngine.instance().GetAttachmentManager().cancelAttachmentUpload(new ImRequestId(attachmentId), new ImSdkCallback() {

                    @Override
                    public void onSuccess() {
                        Logger.i("cancelAttachmentUpload onSuccess");
                    }

                    @Override
                    public void onFailure(Error error) {
                        Logger.e("cancelAttachmentUpload onFailure " + error.toString());
                    }
                });
            }
        }

        @Override
        public List<ARTCAIChatAttachment> getAttachmentList() {
            return mAttachments;
        }

        /**
         * Lists each attachment kind present once, in the fixed order images, audios, videos,
         * docs: two images and a video give [images, videos].
         */
        public JSONArray getAttachmentsType() {
            JSONArray attachmentsTypeJsonArray = new JSONArray();
            boolean hasImage = false, hasAudio = false, hasVideo = false, hasOther = false;
            for (ARTCAIChatAttachment attachment : mAttachments) {
                switch (attachment.attachmentType) {
                    case Image:
                        hasImage = true;
                        break;
                    case Audio:
                        hasAudio = true;
                        break;
                    case Video:
                        hasVideo = true;
                        break;
                    case Other:
                        hasOther = true;
                        break;
                    default:
                        break;
                }
            }
            if (hasImage) {
                attachmentsTypeJsonArray.put("images");
            }
            if (hasAudio) {
                attachmentsTypeJsonArray.put("audios");
            }
            if (hasVideo) {
                attachmentsTypeJsonArray.put("videos");
            }
            if (hasOther) {
                attachmentsTypeJsonArray.put("docs");
            }
            return attachmentsTypeJsonArray;
        }
    }

    /**
     * The notify methods post to the main looper and capture their arguments at call time;
     * mEngineCallback is read when the runnable runs, and a null callback drops the event.
     */
    protected void notifyOnEngineStateChange(ARTCAIChatEngineState oldState, ARTCAIChatEngineState newState) {
        Logger.i("onEngineStateChange: [oldState: " + oldState + ", newState: " + newState + "]");
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEngineCallback != null) {
                    mEngineCallback.onEngineStateChange(oldState, newState);
                }
            }
        });
    }

    /**
     * mAgentState is updated here, before posting, so checkAgentStateChanged compares later
     * changes with the state just reported.
     */
    protected void notifyOnAgentResponseStateChange(ARTCAIChatAgentState agentState, String requestId) {
        Logger.i("OnAgentResponseStateChange: [agentState: " + agentState + ", requestId: " + requestId + "]");

        mAgentState = agentState;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEngineCallback != null) {
                    mEngineCallback.onAgentResponseStateChange(agentState, requestId);
                }
            }
        });
    }

    protected void notifyOnReceivedMessage(ARTCAIChatMessage message) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEngineCallback != null) {
                    mEngineCallback.onReceivedMessage(message);
                }
            }
        });
    }

    protected void notifyUserMessageUpdated(ARTCAIChatMessage message) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEngineCallback != null) {
                    mEngineCallback.onUserMessageUpdated(message);
                }
            }
        });
    }

    protected void notifyOnErrorOccurs(int errCode, String errorMsg, String requestId) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEngineCallback != null) {
                    mEngineCallback.onErrorOccurs(new ARTCAIChatError(errCode, errorMsg), requestId);
                }
            }
        });
    }

    protected void notifyOnPlayStateChange(ARTCAIChatMessage message, ARTCAIChatMessagePlayState state) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEngineCallback != null) {
                    mEngineCallback.onMessagePlayStateChange(message, state);
                }
            }
        });
    }

    protected void notifyOnReceivedCustomMessage(String text) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEngineCallback != null) {
                    mEngineCallback.onReceivedCustomMessage(text);
                }
            }
        });
    }

    /**
     * Cancelling the round releases the shared stream sender and stops any recorder; the finally
     * clears the round even when either step throws.
     */
    private synchronized void resetChatRoundIfNeed() {
        if (mCurrentRound != null) {
            try {
                mCurrentRound.cancel();
                mCurrentRound.resetStreamRecorderIfNeed();
            } catch (Exception ex) {
                Logger.e("Error during resetChatRound" + ex.getMessage());
            } finally {
                mCurrentRound = null;
            }
        }
    }
}
