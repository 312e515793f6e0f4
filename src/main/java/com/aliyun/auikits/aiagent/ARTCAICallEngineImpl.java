package com.aliyun.auikits.aiagent;

import android.content.Context;

/**
 * Base of the call engines. It keeps the context and the user id it was built with.
 */
public class ARTCAICallEngineImpl {

    protected Context mContext;
    protected String mUserId;

    public ARTCAICallEngineImpl(Context context, String userId) {
        this.mContext = context;
        this.mUserId = userId;
    }
}
