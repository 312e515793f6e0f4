/*
 * Subclasses the call engine unchanged, passing context and user id upward.
 */
package com.aliyun.auikits.aiagent;

import android.content.Context;

public class ARTCAICallCustomEngineImpl extends ARTCAICallEngineImpl {

    public ARTCAICallCustomEngineImpl(Context context, String userId) {
        super(context, userId);
    }
}
