/*
 * Tests token renewal while connecting, pushed IM messages and the mapping of disconnect codes to
 * errors. The token tests install an Events subclass that counts token requests and hands out an
 * already-expired first token. The other tests call the engine's ImMessageListener and
 * ImSdkListener methods directly, as IM delivery would. Each test then checks the errors, messages
 * and states recorded in events.
 */
package com.aliyun.auikits.aiagent;

import static org.junit.Assert.assertEquals;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentInfo;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatEngineState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatErrorCode;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatMessage;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatUserInfo;
import com.aliyun.im.interaction.ImMessage;
import com.aliyun.im.interaction.ImMessageListener;
import com.aliyun.im.interaction.ImSdkListener;

import org.junit.Test;

import java.util.Arrays;

public class PushAndLinkTest extends ChatEngineTestBase {

    /** An app whose first token has already expired; the later ones last as long as given. */
    private Events appWithExpiredToken(long laterSecondsLeft) {
        Events app = new Events() {
            @Override
            public void onRequestAuthToken(String userId, ARTCAIChatEngine.IARTCAIChatAuthTokenCallback callback) {
                // tokenRequests counts every request, so tests can check how many tokens the
                // engine asked for.
                tokenRequests++;
                // The first token expired 60 seconds ago. Every later one lasts laterSecondsLeft
                // seconds, and a negative value makes it expired too.
                callback.onSuccess(token(tokenRequests == 1 ? -60 : laterSecondsLeft));
            }
        };
        // The callback is set before startChat so the very first token request reaches this app.
        engine.setEngineCallback(app);
        engine.startChat(new ARTCAIChatUserInfo(userId, "device"), new ARTCAIChatAgentInfo(agentId), null);
        return app;
    }

    @Test
    public void expiredTokenIsReplacedThroughTheApp() {
        Events app = appWithExpiredToken(3600);
        waitFor(() -> engine.getEngineState() == ARTCAIChatEngineState.Connected, "the chat to connect");
        // Exactly two requests are made: the expired token, then one fresh token that connects.
        assertEquals(2, app.tokenRequests);
    }

    @Test
    public void tokenExpiredAgainFailsTheConnection() {
        Events app = appWithExpiredToken(-1);
        waitFor(() -> engine.getEngineState() == ARTCAIChatEngineState.ConnectFailed, "ConnectFailed");
        // When the replacement token is expired as well, the engine makes no third request. It
        // fails the connection with InvalidAuthInfo.
        assertEquals(2, app.tokenRequests);
        assertEquals(true, app.hasError(ARTCAIChatErrorCode.InvalidAuthInfo));
    }

    @Test
    public void pushedMessagesReachTheApp() {
        connect();
        // The engine itself is the IM message listener, so calling it directly stands for a
        // message arriving.
        ImMessageListener im = engine;
        // A CustomMessage hands its data.text to the app's custom message callback, not to the
        // message list.
        im.onRecvC2cMessage(new ImMessage("{\"msgType\":\"CustomMessage\",\"data\":{\"text\":\"weather alert\"}}"));
        // A Subtitle carries a message in history form. Producer agent makes the agent the sender,
        // and the time in milliseconds becomes seconds: 1700000000999 gives 1700000000.
        im.onRecvC2cMessage(new ImMessage("{\"msgType\":\"Subtitle\",\"data\":{\"dialogueId\":\"d1\",\"roundId\":\"r1\","
                + "\"text\":\"spoken words\",\"producer\":\"agent\",\"time\":1700000000999}}"));
        waitFor(() -> !events.messages.isEmpty(), "the subtitle");
        // The custom message was pushed first, so it is checked once the subtitle has arrived.
        assertEquals(Arrays.asList("weather alert"), events.customMessages);
        ARTCAIChatMessage subtitle = events.messages.get(0);
        assertEquals("spoken words", subtitle.text);
        assertEquals(agentId, subtitle.senderId);
        assertEquals(1700000000L, subtitle.sendTime);
    }

    @Test
    public void disconnectCodesMapToErrors() {
        connect();
        ImSdkListener im = engine;
        // Code 2 maps to KickedOutBySystem, 4 to KickedByUserReplace, and 9 to UnknownError. Each
        // code gives one error.
        for (int code : new int[]{2, 4, 9}) {
            im.onDisconnect(code);
        }
        waitFor(() -> events.errors.size() == 3, "three errors");
        assertEquals(ARTCAIChatErrorCode.KickedOutBySystem.ordinal(), events.errors.get(0).errorCode);
        assertEquals(ARTCAIChatErrorCode.KickedByUserReplace.ordinal(), events.errors.get(1).errorCode);
        assertEquals(ARTCAIChatErrorCode.UnknownError.ordinal(), events.errors.get(2).errorCode);
        assertEquals(ARTCAIChatEngineState.Disconnected, engine.getEngineState());
        // After the disconnects, the engine is Disconnected and that is the last state it
        // reported.
        assertEquals(ARTCAIChatEngineState.Disconnected, events.states.get(events.states.size() - 1));
    }
}
