/*
 * Checks how the chat engine connects. A good startChat asks for one token, goes from Connecting
 * to Connected and loads the agent's voices, and endChat returns to Init and logs the IM engine
 * out. It also checks which inputs startChat rejects and whether a token is requested first. Last,
 * it checks that a call engine keeps the context and user id it was given.
 */
package com.aliyun.auikits.aiagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentInfo;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAuthToken;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatEngineState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatErrorCode;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatUserInfo;
import com.aliyun.im.AliVCIMEngine;

import org.junit.Test;

import java.util.Arrays;

public class ConnectTest extends ChatEngineTestBase {

    @Test
    public void startChatConnectsAndEndChatLogsOut() {
        connect("voice-a", "voice-b");
        // Exactly one token request for one connect.
        assertEquals(1, events.tokenRequests);
        assertEquals(ARTCAIChatEngineState.Connecting, events.states.get(0));
        assertEquals(ARTCAIChatEngineState.Connected, events.states.get(events.states.size() - 1));
        waitFor(() -> engine.getVoiceList().size() == 2, "the voice list");
        assertEquals(Arrays.asList("voice-a", "voice-b"), engine.getVoiceList());

        engine.endChat(true);
        waitFor(() -> engine.getEngineState() == ARTCAIChatEngineState.Init, "the return to Init");
        assertFalse(AliVCIMEngine.instance().isLogin());
    }

    @Test
    public void startChatRejectsWhatItChecks() {
        ARTCAIChatUserInfo user = new ARTCAIChatUserInfo(userId, "device");
        // An empty agent id is rejected before any token is requested.
        engine.startChat(user, new ARTCAIChatAgentInfo(""), null);
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.InvalidUserInfo), "InvalidUserInfo");
        assertEquals(0, events.tokenRequests);

        // A null token makes the connect fail, which leaves the engine in ConnectFailed.
        nextToken = null;
        engine.startChat(user, new ARTCAIChatAgentInfo(agentId), null);
        waitFor(() -> engine.getEngineState() == ARTCAIChatEngineState.ConnectFailed, "ConnectFailed");

        // From ConnectFailed, startChat is refused with InvalidEngineState and asks for no new
        // token, so the count stays at 1.
        engine.startChat(user, new ARTCAIChatAgentInfo(agentId), null);
        waitFor(() -> events.hasError(ARTCAIChatErrorCode.InvalidEngineState), "InvalidEngineState");
        assertEquals(1, events.tokenRequests);

        // A second engine is used because the first one stays in ConnectFailed.
        ChatEngineTestBase.Events second = new Events();
        ARTCAIChatEngineImpl other = new ARTCAIChatEngineImpl(app);
        other.setEngineCallback(second);
        // An empty app id in an otherwise valid token gives InvalidAuthInfo and leaves the IM
        // engine logged out.
        nextToken = new ARTCAIChatAuthToken("", "sign", "token", token(3600).timestamp, "user", "nonce");
        other.startChat(user, new ARTCAIChatAgentInfo(agentId), null);
        waitFor(() -> second.hasError(ARTCAIChatErrorCode.InvalidAuthInfo), "InvalidAuthInfo");
        assertFalse(AliVCIMEngine.instance().isLogin());
    }

    @Test
    public void callEngineKeepsContextAndUser() {
        // The base class stores the context and user id exactly as passed.
        ARTCAICallCustomEngineImpl callEngine = new ARTCAICallCustomEngineImpl(app, userId);
        assertSame(app, callEngine.mContext);
        assertEquals(userId, callEngine.mUserId);
    }
}
