/*
 * Tests sharing an agent. parseShareConfig decodes a Base64 JSON config, generateShareAgentChat
 * asks the app server for the agent and a token, and that token then connects. Each test starts
 * AppServer and points the static ARTCAICallBase.appServerHost at it, restoring the earlier host
 * afterwards. Failures are checked on both sides: some are refused locally before any request, and
 * one comes back from the server.
 */
package com.aliyun.auikits.aiagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentInfo;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAgentShareConfig;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatAuthToken;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatEngineState;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatError;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatErrorCode;
import com.aliyun.auikits.aiagent.ARTCAIChatEngine.ARTCAIChatUserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import standin.AppServer;

public class ShareAgentTest extends ChatEngineTestBase {
    private AppServer appServer;
    /**
     * This is read when the test object is created, before startAppServer changes the static
     * field. stopAppServer puts it back so that later tests use the usual host.
     */
    private final String defaultHost = ARTCAICallBase.appServerHost;
    private ARTCAIChatAgentInfo sharedAgent;
    private ARTCAIChatAuthToken sharedToken;
    private ARTCAIChatError shareError;

    @Before
    public void startAppServer() throws Exception {
        appServer = AppServer.start();
        ARTCAICallBase.appServerHost = appServer.host();
    }

    @After
    public void stopAppServer() {
        ARTCAICallBase.appServerHost = defaultHost;
        appServer.stop();
    }

    /**
     * Builds a share string in the form parseShareConfig reads. ExpireTime is formatted in UTC to
     * match how the engine parses it, and the Base64 has no line breaks.
     */
    private static String shareConfig(String agentId, long expireTime) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String json = new JSONObject().put("TemporaryAIAgentId", agentId).put("ExpireTime", format.format(new Date(expireTime)))
                .put("Region", "cn-beijing").toString();
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private void generate(ARTCAIChatAgentShareConfig config) {
        // The callbacks only store their result. Tests that expect the server's answer poll these
        // fields with waitFor.
        engine.generateShareAgentChat(config, userId, new ARTCAIChatEngine.IARTCAIChatGenerateShareAgentCallback() {
            @Override
            public void onSuccess(ARTCAIChatAgentInfo shareAgent, ARTCAIChatAuthToken authToken) {
                sharedAgent = shareAgent;
                sharedToken = authToken;
            }

            @Override
            public void onFailed(ARTCAIChatError error) {
                shareError = error;
            }
        });
    }

    @Test
    public void sharedAgentGetsATokenThatConnects() throws Exception {
        // The config expires 600000 ms, or ten minutes, from now.
        ARTCAIChatAgentShareConfig config = engine.parseShareConfig(shareConfig(agentId, System.currentTimeMillis() + 600_000));
        assertEquals(agentId, config.shareId);
        generate(config);
        waitFor(() -> sharedAgent != null || shareError != null, "the app server's answer");
        assertNull(shareError);
        assertEquals(agentId, sharedAgent.agentId);
        assertEquals("cn-beijing", sharedAgent.region);
        // The token is the SHA-256 of the fields joined in this exact order, with the agent and
        // user ids between appSign and nonce. The test recomputes it with AppServer.sha256.
        assertEquals(AppServer.sha256(sharedToken.appId + sharedToken.appSign + agentId + userId + sharedToken.nonce
                + sharedToken.role + sharedToken.timestamp), sharedToken.token);
        // timestamp is in seconds and is about an hour out: now / 1000 + 3600, within 60 seconds.
        assertTrue(Math.abs(sharedToken.timestamp - (System.currentTimeMillis() / 1000 + 3600)) < 60);

        nextToken = sharedToken;
        engine.startChat(new ARTCAIChatUserInfo(userId, "device"), sharedAgent, null);
        waitFor(() -> engine.getEngineState() == ARTCAIChatEngineState.Connected, "the shared chat");
    }

    @Test
    public void shareFailures() throws Exception {
        // An expired config is refused before the server is asked. No wait is needed because
        // shareError is already set when generate returns.
        generate(engine.parseShareConfig(shareConfig(agentId, System.currentTimeMillis() - 1000)));
        assertNotNull("expired without asking the server", shareError);
        assertEquals(ARTCAIChatErrorCode.InvalidParam.ordinal(), shareError.errorCode);

        shareError = null;
        // Input that is not Base64 JSON gives null rather than an exception, and passing that null
        // is refused locally with InvalidParam.
        assertNull(engine.parseShareConfig("not base64 json"));
        generate(null);
        assertEquals(ARTCAIChatErrorCode.InvalidParam.ordinal(), shareError.errorCode);

        shareError = null;
        // An empty agent id passes the local checks. The server then answers 400, and its code and
        // message reach the app unchanged.
        generate(engine.parseShareConfig(shareConfig("", System.currentTimeMillis() + 600_000)));
        waitFor(() -> shareError != null, "the app server's error");
        assertEquals(400, shareError.errorCode);
        assertEquals("ai_agent_id and user_id are required", shareError.errorMsg);
    }
}
