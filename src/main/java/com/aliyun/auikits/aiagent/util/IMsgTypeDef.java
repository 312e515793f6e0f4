/*
 * Integer codes for messages exchanged with the AI agent, plus nested groups for agent error codes
 * and agent states. Interface fields are implicitly public static final compile-time constants, so
 * their values are inlined into any code that uses them. Changing a value therefore means
 * recompiling every user of that constant. The top-level codes fall into two contiguous ranges
 * with no duplicates.
 */
package com.aliyun.auikits.aiagent.util;

/**
 * Message type definitions for the ARTC AI Engine.
 * Defines all notification and control message types used in the system.
 */
public interface IMsgTypeDef {
    /**
     * First range, from 1000 through 1018 with no gaps. These names mark notifications or results,
     * and a new code here would take 1019.
     */
    int MSG_TYPE_AI_AGENT_ERROR_NOTIFY = 1000;
    int MSG_TYPE_AI_AGENT_STATE_CHANGE = 1001;
    int MSG_TYPE_ROBOT_TEXT = 1002;
    int MSG_TYPE_USER_ASR_TEXT = 1003;
    int MSG_TYPE_SWITCH_VOICE_INTERRUPT_RESULT = 1004;
    int MSG_TYPE_SWITCH_VOICE_ID_RESULT = 1005;
    int MSG_TYPE_RTC_TOKEN_REFRESH_RESULT = 1006;
    int MSG_TYPE_PUSH_TO_TALK_ENABLE_RESULT = 1007;
    int MSG_TYPE_VOICE_PRINT_ENABLE_RESULT = 1008;
    int MSG_TYPE_DELETE_PRINT_ENABLE_RESULT = 1009;
    int MSG_TYPE_AI_AGENT_LEAVE_NOTIFY = 1010;
    int MSG_TYPE_AI_AGENT_CUSTOM_MESSAGE_NOTIFY = 1011;
    int MSG_TYPE_AI_AGENT_HUMAN_WILL_TAKE_OVER_AGENT = 1012;
    int MSG_TYPE_AI_AGENT_HUMAN_CONNECT_TAKE_OVER_AGENT = 1013;
    int MSG_TYPE_AI_AGENT_EMOTION_NOTIFY = 1014;
    int MSG_TYPE_AI_AGENT_VISION_FRAME_CAPTURE_STATUS_NOTIFY = 1015;
    int MSG_TYPE_AI_AGENT_SPEAKING_INTERRUPT_REASON = 1016;
    int MSG_TYPE_AI_AGENT_LLM_REPLAY_COMPLETED = 1017;
    int MSG_TYPE_AI_AGENT_VCR_RESULT_RECEIVED = 1018;
    /**
     * Second range, from 1100 through 1120 with no gaps. The jump from 1018 keeps it apart from
     * the first range, and a new code here would take 1121.
     */
    int MSG_TYPE_STOP_AI_AGENT = 1100;
    int MSG_TYPE_INTERRUPT_ROBOT_SPEAK = 1101;
    int MSG_TYPE_SWITCH_VOICE_INTERRUPT = 1102;
    int MSG_TYPE_SWITCH_VOICE_ID = 1103;
    int MSG_TYPE_REFRESH_RTC_TOKEN = 1104;
    int MSG_TYPE_ENABLE_PUSH_TO_TALK = 1105;
    int MSG_TYPE_START_PUSH_TO_TALK = 1106;
    int MSG_TYPE_FINISH_PUSH_TO_TALK = 1107;
    int MSG_TYPE_CANCEL_PUSH_TO_TALK = 1108;
    int MSG_TYPE_ENABLE_VOICE_PRINT = 1109;
    int MSG_TYPE_CLEAR_VOICE_PRINT = 1110;
    int MSG_TYPE_SEND_CUSTOM_MESSAGE = 1111; // Send custom message to agent.
    int MSG_TYPE_SEND_CUSTOM_MESSAGE_TO_APPSERVER = 1112; // Send custom message to app server.
    int MSG_TYPE_AGENT_VISION_START_FRAME_CAPTURE = 1113;
    int MSG_TYPE_AGENT_VISION_STOP_FRAME_CAPTURE = 1114;
    int MSG_TYPE_AGENT_UPDATE_LLM_SYSTEM_PROMPT = 1115; // Update llm system prompt
    int MSG_TYPE_AGENT_UPDATE_VCR_CONFIG = 1116;
    int MSG_TYPE_AGENT_UPDATE_BAILIANPARAMS = 1117;
    int MSG_TYPE_AGENT_UPDATE_ASR_MAX_SILENCE = 1118;
    int MSG_TYPE_QUARY_AGENT_STATE = 1119;
    int MSG_TYPE_AGENT_UPDATE_TTS_SPEECH_RATE = 1120;

    /**
     * AI agent error code definitions.
     */
    public static interface AI_AGENT_ERROR_CODE {
        /**
         * These values are not consecutive: 4001, then 4004 to 4006. Members of a nested interface
         * are implicitly public and static.
         */
        int AI_AGENT_CONCURRENT_ROUTES_EXHAUSTED = 4001;
        int AI_AGENT_AUDIO_SUBSCRIBE_FAILED = 4004;
        int AI_AGENT_ASR_UNAVAILABLE = 4005;
        int AI_AGENT_AVATAR_AGENT_UNAVAILABLE = 4006;
    }

    /**
     * AI agent state values.
     */
    public static interface ROBOT_STATE {
        /**
         * States run from 1 to 3, and no constant here is defined for 0.
         */
        int ROBOT_STATE_LISTENING = 1;
        int ROBOT_STATE_THINKING = 2;
        int ROBOT_STATE_SPEAKING = 3;
    }
}
