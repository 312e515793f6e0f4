package com.aliyun.auikits.aiagent.service;

import org.json.JSONObject;

/**
 * Calls to the app server. Results come back on the main thread.
 */
public interface IARTCAICallService {

    interface IARTCAICallServiceCallback {
        void onSuccess(JSONObject jsonObject);

        void onFail(int errorCode, String msg);
    }
}
