// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImAttachmentManager;
import com.aliyun.im.interaction.ImAuth;
import com.aliyun.im.interaction.ImLoginReq;
import com.aliyun.im.interaction.ImMessageManager;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkConfig;
import com.aliyun.im.interaction.ImSdkListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The one IM engine of the process: configuration, login of one user and the SDK listeners. Every
 * callback is posted to the main looper.
 */
public class AliVCIMEngine {
    public static final int ERROR_NOT_INIT = 1;
    public static final int ERROR_TOKEN_EXPIRED = 2;

    private static final AliVCIMEngine sInstance = new AliVCIMEngine();

    private final List<ImSdkListener> sdkListeners = new CopyOnWriteArrayList<>();
    private final ImMessageManager messageManager = new ImMessageManager(this);
    private final ImAttachmentManager attachmentManager = new ImAttachmentManager(this);
    private volatile ImSdkConfig config;
    private volatile String currentUserId;

    public static AliVCIMEngine instance() {
        return sInstance;
    }

    public void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void init(Context context, ImSdkConfig config) {
        this.config = config;
    }

    public void unInit() {
        config = null;
        currentUserId = null;
        sdkListeners.clear();
        messageManager.clear();
    }

    public boolean isLogin() {
        return currentUserId != null;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void addSdkListener(ImSdkListener listener) {
        if (!sdkListeners.contains(listener)) {
            sdkListeners.add(listener);
        }
    }

    public void removeSdkListener(ImSdkListener listener) {
        sdkListeners.remove(listener);
    }

    public ImMessageManager getMessageManager() {
        return messageManager;
    }

    public ImAttachmentManager GetAttachmentManager() {
        return attachmentManager;
    }

    /**
     * The token's timestamp is its expiry in seconds. An expired token is replaced through the
     * listeners' onTokenExpired; the first answer is used.
     */
    public void login(ImLoginReq req, ImSdkCallback callback) {
        if (config == null) {
            post(() -> callback.onFailure(new Error(ERROR_NOT_INIT, "init was not called")));
            return;
        }
        if (!isExpired(req.userAuth)) {
            connect(req.user.userId, req.userAuth, callback);
            return;
        }
        AtomicBoolean answered = new AtomicBoolean(false);
        post(() -> {
            for (ImSdkListener listener : sdkListeners) {
                listener.onTokenExpired(auth -> {
                    if (answered.compareAndSet(false, true)) {
                        connect(req.user.userId, auth.get(), callback);
                    }
                });
            }
        });
    }

    private void connect(String userId, ImAuth auth, ImSdkCallback callback) {
        if (isExpired(auth)) {
            Error error = new Error(ERROR_TOKEN_EXPIRED, "token expired");
            post(() -> {
                callback.onFailure(error);
                for (ImSdkListener listener : sdkListeners) {
                    listener.onConnectFailed(error);
                }
            });
            return;
        }
        currentUserId = userId;
        post(() -> {
            callback.onSuccess();
            for (ImSdkListener listener : sdkListeners) {
                listener.onConnectSuccess();
            }
        });
    }

    private static boolean isExpired(ImAuth auth) {
        return auth == null || auth.timestamp <= System.currentTimeMillis() / 1000;
    }

    public void logout(ImSdkCallback callback) {
        currentUserId = null;
        if (callback != null) {
            post(callback::onSuccess);
        }
    }
}
