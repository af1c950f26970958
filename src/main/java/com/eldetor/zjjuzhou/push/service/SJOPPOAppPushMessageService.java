/*
 * Handles OPPO data-message callbacks by passing each message, with the given context, to the base
 * service, then logging it. The content is not used further.
 */
package com.eldetor.zjjuzhou.push.service;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class SJOPPOAppPushMessageService extends DataMessageCallbackService {
    private static final String TAG = "OPPOPushReceiver";

    @Override
    public void  processMessage(Context context, DataMessage message) {
        super.processMessage(context, message);
        Log.i(TAG, "OPPO推送注册成功, message: " + message.toString());
    }
}
