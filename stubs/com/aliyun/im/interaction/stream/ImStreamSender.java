// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction.stream;

import com.aliyun.im.interaction.ImAttachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One outgoing stream. Frames are kept until the frame that ends the stream; then the listener
 * hears the end and the receiver gets every frame. A cancelled stream ends silently and drops its
 * frames.
 */
public class ImStreamSender {

    public interface OnStreamListener {
        void onStreamEnd(String streamId, int endCode, int subCode, String subMsg);
    }

    /** Where a finished stream goes: the IM service's side. */
    public interface Delivery {
        void onStreamSent(ImStreamSender sender, List<byte[]> frames, List<ImAttachment> attachments);
    }

    private final String streamId;
    private final OnStreamListener listener;
    private final Delivery delivery;
    private final List<byte[]> frames = new ArrayList<>();
    private final List<ImAttachment> attachments = new ArrayList<>();
    private boolean closed = false;

    public ImStreamSender(String streamId, OnStreamListener listener, Delivery delivery) {
        this.streamId = streamId;
        this.listener = listener;
        this.delivery = delivery;
    }

    public String getStreamId() {
        return streamId;
    }

    public OnStreamListener getListener() {
        return listener;
    }

    public void sendByteData(byte[] data, int length, boolean isEnd) {
        sendByteDataWithAttachments(data, length, null, isEnd);
    }

    public void sendByteDataWithAttachments(byte[] data, int length, ArrayList<ImAttachment> imAttachments, boolean isEnd) {
        synchronized (this) {
            if (closed) {
                return;
            }
            frames.add(Arrays.copyOf(data, length));
            if (imAttachments != null) {
                attachments.addAll(imAttachments);
            }
            if (!isEnd) {
                return;
            }
            closed = true;
        }
        delivery.onStreamSent(this, new ArrayList<>(frames), new ArrayList<>(attachments));
    }

    public synchronized void cancel() {
        closed = true;
        frames.clear();
    }

    public void cancel(byte code, String msg) {
        cancel();
    }
}
