// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.common.Error;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uploads attachments into an in-process store: the file at the request's path is read in a few
 * parts on a worker thread, with progress after each part. A pending upload can be cancelled and an
 * uploaded attachment deleted.
 */
public class ImAttachmentManager {
    public static final int ERROR_FILE_NOT_FOUND = 2001;
    public static final int ERROR_UPLOAD_FAILED = 2002;
    public static final int ERROR_NOT_FOUND = 2003;
    private static final int PARTS = 4;
    private static final long PART_INTERVAL_MS = 20;

    private final AliVCIMEngine engine;
    private final ExecutorService uploader = Executors.newCachedThreadPool();
    private final Map<String, AtomicBoolean> pending = new ConcurrentHashMap<>();
    private final Map<String, ImAttachment> stored = new ConcurrentHashMap<>();

    public ImAttachmentManager(AliVCIMEngine engine) {
        this.engine = engine;
    }

    public void uploadAttachment(ImRequestId requestId, ImAttachmentReq req, ImSdkValueCallback<ImAttachment> callback,
                                 ImAttachmentProgressCallback progressCallback) {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        pending.put(requestId.id, cancelled);
        uploader.execute(() -> {
            File file = new File(req.path);
            if (!file.isFile()) {
                pending.remove(requestId.id);
                engine.post(() -> callback.onFailure(new Error(ERROR_FILE_NOT_FOUND, "no file at " + req.path)));
                return;
            }
            long size = file.length();
            long partSize = Math.max(1, (size + PARTS - 1) / PARTS);
            byte[] part = new byte[(int) Math.min(partSize, Integer.MAX_VALUE)];
            long read = 0;
            try (InputStream in = new FileInputStream(file)) {
                int n;
                do {
                    Thread.sleep(PART_INTERVAL_MS);
                    if (cancelled.get()) {
                        return;
                    }
                    n = in.read(part);
                    read += Math.max(n, 0);
                    int percent = size == 0 ? 100 : (int) (read * 100 / size);
                    engine.post(() -> {
                        if (!cancelled.get()) {
                            progressCallback.onProgress(new ImAttachmentProgress(percent));
                        }
                    });
                } while (n > 0 && read < size);
            } catch (IOException | InterruptedException e) {
                pending.remove(requestId.id);
                engine.post(() -> callback.onFailure(new Error(ERROR_UPLOAD_FAILED, String.valueOf(e.getMessage()))));
                return;
            }
            if (pending.remove(requestId.id) == null) {
                return;
            }
            String url = "im://attachments/" + requestId.id + "/" + file.getName();
            ImAttachment attachment = new ImAttachment(req.id, req.name, req.type, url, size);
            stored.put(url, attachment);
            engine.post(() -> callback.onSuccess(attachment));
        });
    }

    public void cancelAttachmentUpload(ImRequestId requestId, ImSdkCallback callback) {
        AtomicBoolean cancelled = pending.remove(requestId.id);
        if (cancelled != null) {
            cancelled.set(true);
        }
        engine.post(() -> {
            if (cancelled != null) {
                callback.onSuccess();
            } else {
                callback.onFailure(new Error(ERROR_NOT_FOUND, "no pending upload " + requestId.id));
            }
        });
    }

    public void deleteAttachment(ImAttachment attachment, ImSdkCallback callback) {
        boolean removed = stored.remove(attachment.getUrl()) != null;
        engine.post(() -> {
            if (removed) {
                callback.onSuccess();
            } else {
                callback.onFailure(new Error(ERROR_NOT_FOUND, "no attachment " + attachment.getUrl()));
            }
        });
    }
}
