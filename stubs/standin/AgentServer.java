// Stand-in for the AI agent service (a server, not to be had here): it hosts the agents that its
// caller registers and answers their users from what they send, through the IM stand-in.
package standin;

import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.interaction.ImAttachment;
import com.aliyun.im.interaction.ImMessageManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each stream that a user finishes with replies made up from the request, not from a real
 * model: text is echoed back with a word count, speech is described by its length rather than
 * transcribed, and text to speech gives tones instead of a voice. Work runs in order on one daemon
 * thread. The agents and the dialogue history live only in this process's memory.
 */
public final class AgentServer {
    public static final int SAMPLE_RATE = 16000;
    private static final long CHUNK_INTERVAL_MS = 40;
    private static final int TEXT_CHUNKS = 3;
    private static final int PCM_CHUNK_BYTES = 6400;
    private static final AgentServer sInstance = new AgentServer();

    private final Map<String, List<String>> agents = new ConcurrentHashMap<>();
    /** The dialogues of each session, as history records. */
    private final Map<String, List<JSONObject>> sessions = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "agent-standin");
        thread.setDaemon(true);
        return thread;
    });
    private long lastTime = 0;

    public static AgentServer instance() {
        return sInstance;
    }

    public void registerAgent(String agentId, List<String> voices) {
        agents.put(agentId, new ArrayList<>(voices));
    }

    /** A stream that a user finished: its frames are answered on the service's own thread. */
    public void onStream(String agentId, List<byte[]> frames, List<ImAttachment> attachments) {
        worker.execute(() -> {
            try {
                answerStream(agentId, frames, attachments);
            } catch (JSONException | InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    private void answerStream(String agentId, List<byte[]> frames, List<ImAttachment> attachments)
            throws JSONException, InterruptedException {
        JSONObject header = parseHeader(frames.get(frames.size() - 1));
        String requestId = header.optString("requestId");
        Reply reply = new Reply(agentId);
        if (!agents.containsKey(agentId)) {
            reply.send(new JSONObject().put("msgType", "Error").put("requestId", requestId)
                    .put("code", "AgentNotFound").put("message", "agent " + agentId + " not found"), null);
        } else {
            switch (header.optString("msgType")) {
                case "TextQuery":
                    answerText(reply, header, header.optString("text"), attachments);
                    break;
                case "SpeechQuery":
                    answerSpeech(reply, header, frames, attachments);
                    break;
                case "TTSQuery":
                    answerTTS(reply, header);
                    break;
                default:
                    reply.send(new JSONObject().put("msgType", "Error").put("requestId", requestId)
                            .put("code", "InvalidMessageType").put("message", "cannot answer " + header.optString("msgType")), null);
            }
        }
        reply.end();
    }

    private void answerText(Reply reply, JSONObject query, String text, List<ImAttachment> attachments)
            throws JSONException, InterruptedException {
        String requestId = query.optString("requestId");
        String sessionId = query.optString("sessionId");
        JSONObject userDialogue = record(sessionId, requestId, "user", text);
        if (!attachments.isEmpty()) {
            JSONArray files = new JSONArray();
            for (ImAttachment attachment : attachments) {
                files.put(new JSONObject().put("id", attachment.getId()).put("type", attachment.getType())
                        .put("name", attachment.getName()).put("url", attachment.getUrl()));
            }
            userDialogue.put("attachedFileList", files);
        }
        // In place of a model's answer, the reply is built from the query itself. It is then sent
        // in TEXT_CHUNKS pieces of ceil(length / 3) characters, so 10 characters go out as 4, 4
        // and 2, each sent 40 ms after the one before.
        String answer = replyText(text, attachments, query.optJSONArray("inputModalities"));
        String agentDialogueId = UUID.randomUUID().toString();
        StringBuilder sent = new StringBuilder();
        int chunkLength = (answer.length() + TEXT_CHUNKS - 1) / TEXT_CHUNKS;
        for (int start = 0; start < answer.length(); start += chunkLength) {
            String chunk = answer.substring(start, Math.min(answer.length(), start + chunkLength));
            JSONObject header = new JSONObject().put("msgType", "TextResponse").put("requestId", requestId)
                    .put("userDialogueId", userDialogue.getString("dialogueId"))
                    .put("userTime", userDialogue.getLong("time"))
                    .put("agentDialogueId", agentDialogueId).put("text", chunk)
                    .put("isEnd", start + chunkLength >= answer.length());
            if (!reply.send(header, null)) {
                break;
            }
            sent.append(chunk);
        }
        record(sessionId, requestId, "agent", sent.toString()).put("dialogueId", agentDialogueId);
    }

    /** The reply to a query: what the user said, counted, and the names and kinds of what came with it. */
    static String replyText(String text, List<ImAttachment> attachments, JSONArray modalities) throws JSONException {
        int words = text.trim().isEmpty() ? 0 : text.trim().split("\\s+").length;
        StringBuilder answer = new StringBuilder("You said \"" + text + "\" in " + words + (words == 1 ? " word." : " words."));
        if (!attachments.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (ImAttachment attachment : attachments) {
                names.add(attachment.getName());
            }
            answer.append(" You sent ").append(String.join(", ", names));
            if (modalities != null) {
                answer.append(" (").append(modalities.join(", ").replace("\"", "")).append(')');
            }
            answer.append('.');
        }
        return answer.toString();
    }

    private void answerSpeech(Reply reply, JSONObject closing, List<byte[]> frames, List<ImAttachment> attachments)
            throws JSONException, InterruptedException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            byte[] body = parseBody(frame);
            pcm.write(body, 0, body.length);
        }
        int bytesPerSecond = closing.optInt("sampleRate", SAMPLE_RATE) * closing.optInt("channels", 1) * 2;
        // Where a real agent service would transcribe the audio, this one only reports its length.
        // For example, 32000 bytes at the default 16 kHz mono 16-bit rate (32000 bytes a second)
        // gives "1.00 seconds".
        String text = String.format(Locale.US, "a voice message of %.2f seconds", pcm.size() / (double) bytesPerSecond);
        reply.send(new JSONObject().put("msgType", "SpeechTranscription").put("requestId", closing.optString("requestId"))
                .put("text", text).put("isEnd", true), null);
        answerText(reply, closing, text, attachments);
    }

    private void answerTTS(Reply reply, JSONObject query) throws JSONException, InterruptedException {
        String voice = "";
        JSONObject messageChat = new JSONObject(query.optString("templateConfig", "{}")).optJSONObject("MessageChat");
        if (messageChat != null) {
            voice = messageChat.optString("VoiceId");
        }
        byte[] pcm = synthesize(query.optString("text"), voice);
        for (int start = 0; start < pcm.length; start += PCM_CHUNK_BYTES) {
            int end = Math.min(pcm.length, start + PCM_CHUNK_BYTES);
            JSONObject header = new JSONObject().put("msgType", "TTSResponse").put("requestId", query.optString("requestId"))
                    .put("format", "pcm").put("sampleRate", SAMPLE_RATE).put("channels", 1).put("bitDepth", 16)
                    .put("isEnd", end == pcm.length);
            if (!reply.send(header, Arrays.copyOfRange(pcm, start, end))) {
                return;
            }
        }
    }

    /**
     * 16 kHz mono 16-bit PCM: each character a 50 ms tone whose pitch follows the character and
     * the voice.
     */
    public static byte[] synthesize(String text, String voice) {
        int samplesPerChar = SAMPLE_RATE / 20;
        ByteBuffer pcm = ByteBuffer.allocate(text.length() * samplesPerChar * 2).order(ByteOrder.LITTLE_ENDIAN);
        double voicePitch = 120 + Math.floorMod(voice.hashCode(), 120);
        for (char c : text.toCharArray()) {
            double frequency = voicePitch + 4 * (c % 64);
            for (int i = 0; i < samplesPerChar; i++) {
                pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
            }
        }
        return pcm.array();
    }

    /** A request forwarded as a custom message; the answer is its JSON reply. */
    public String onForward(String agentId, String data) {
        try {
            JSONObject request = new JSONObject(data);
            JSONObject answer = new JSONObject().put("requestId", request.optString("requestId"));
            List<String> voices = agents.get(agentId);
            if (voices == null) {
                return answer.put("code", "AgentNotFound").put("message", "agent " + agentId + " not found").toString();
            }
            switch (request.optString("msgType")) {
                case "DescribeAIAgent":
                    JSONObject messageChat = new JSONObject().put("voiceIdList", new JSONArray(voices));
                    return answer.put("code", "Success")
                            .put("templateConfig", new JSONObject().put("messageChat", messageChat).toString()).toString();
                case "ListAIAgentDialogues":
                    return listDialogues(request, answer).toString();
                case "DeleteAIAgentDialogue":
                    return deleteDialogue(request, answer).toString();
                default:
                    return answer.put("code", "InvalidMessageType").put("message", "cannot answer " + request.optString("msgType")).toString();
            }
        } catch (JSONException e) {
            return "{\"code\":\"InvalidMessage\",\"message\":\"the request is not JSON\"}";
        }
    }

    private JSONObject listDialogues(JSONObject request, JSONObject answer) throws JSONException {
        List<JSONObject> dialogues = sessions.get(request.optString("sessionId"));
        if (dialogues == null || dialogues.isEmpty()) {
            return answer.put("code", "ChatLogNotFound").put("message", "no dialogues in this session");
        }
        long startTime = request.optLong("startTime");
        long endTime = request.optLong("endTime", Long.MAX_VALUE);
        List<JSONObject> found = new ArrayList<>();
        synchronized (dialogues) {
            for (JSONObject dialogue : dialogues) {
                long time = dialogue.getLong("time");
                if (time >= startTime && time <= endTime) {
                    found.add(dialogue);
                }
            }
        }
        Comparator<JSONObject> byTime = Comparator.comparingLong(d -> d.optLong("time"));
        found.sort("desc".equals(request.optString("order")) ? byTime.reversed() : byTime);
        int pageSize = Math.max(1, request.optInt("pageSize", found.size()));
        int from = Math.max(0, request.optInt("pageNumber", 1) - 1) * pageSize;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(found.size(), from + pageSize); i++) {
            page.put(found.get(i));
        }
        return answer.put("code", "Success").put("dialogues", page);
    }

    private JSONObject deleteDialogue(JSONObject request, JSONObject answer) throws JSONException {
        String dialogueId = request.optString("dialogueId");
        String nodeId = request.optString("nodeId", null);
        List<JSONObject> dialogues = sessions.get(request.optString("sessionId"));
        boolean removed = false;
        if (dialogues != null) {
            synchronized (dialogues) {
                removed = dialogues.removeIf(d -> dialogueId.equals(d.optString("dialogueId"))
                        && (nodeId == null || nodeId.equals(d.optString("nodeId"))));
            }
        }
        if (!removed) {
            return answer.put("code", "DialogueNotFound");
        }
        return answer.put("code", "Success");
    }

    /** Adds a dialogue to the session's history, each later than the one before. */
    private JSONObject record(String sessionId, String roundId, String producer, String text) throws JSONException {
        long time;
        synchronized (this) {
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            time = lastTime;
        }
        JSONObject dialogue = new JSONObject().put("dialogueId", UUID.randomUUID().toString()).put("roundId", roundId)
                .put("text", text).put("producer", producer).put("time", time);
        List<JSONObject> dialogues = sessions.computeIfAbsent(sessionId, k -> new ArrayList<>());
        synchronized (dialogues) {
            dialogues.add(dialogue);
        }
        return dialogue;
    }

    /** One reply stream to the user, its frames spaced in time. */
    private static final class Reply {
        private final String agentId;
        private final ImMessageManager im = AliVCIMEngine.instance().getMessageManager();
        private final String messageId = im.openReplyStream();
        Reply(String agentId) {
            this.agentId = agentId;
        }

        /** False once the user has stopped the stream. */
        boolean send(JSONObject header, byte[] body) throws InterruptedException {
            Thread.sleep(CHUNK_INTERVAL_MS);
            return im.sendReplyFrame(agentId, messageId, buildFrame(header, body));
        }

        void end() {
            im.endReplyStream(messageId);
        }
    }

    // The chat frame: "AIAB", a 2-byte big-endian header length, the UTF-8 JSON header, a 2-byte
    // big-endian body length and the body.
    private static final byte[] MAGIC = "AIAB".getBytes(StandardCharsets.US_ASCII);

    public static byte[] buildFrame(JSONObject header, byte[] body) {
        byte[] json = header.toString().getBytes(StandardCharsets.UTF_8);
        byte[] payload = body == null ? new byte[0] : body;
        return ByteBuffer.allocate(MAGIC.length + 2 + json.length + 2 + payload.length).order(ByteOrder.BIG_ENDIAN)
                .put(MAGIC).putShort((short) json.length).put(json).putShort((short) payload.length).put(payload).array();
    }

    static JSONObject parseHeader(byte[] frame) throws JSONException {
        if (frame.length < MAGIC.length + 2 || !Arrays.equals(MAGIC, Arrays.copyOf(frame, MAGIC.length))) {
            throw new JSONException("not a chat frame");
        }
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);
        int headerLength = buffer.getShort(MAGIC.length) & 0xFFFF;
        return new JSONObject(new String(frame, MAGIC.length + 2, headerLength, StandardCharsets.UTF_8));
    }

    static byte[] parseBody(byte[] frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);
        int bodyStart = MAGIC.length + 2 + (buffer.getShort(MAGIC.length) & 0xFFFF);
        if (frame.length < bodyStart + 2) {
            return new byte[0];
        }
        int bodyLength = buffer.getShort(bodyStart) & 0xFFFF;
        return Arrays.copyOfRange(frame, bodyStart + 2, Math.min(frame.length, bodyStart + 2 + bodyLength));
    }
}
