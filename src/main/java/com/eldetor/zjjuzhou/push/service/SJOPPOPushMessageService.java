/*
 * Handles OPPO data messages through the compatible callback service. The base class gets the
 * application context rather than the caller's context, then the message is logged. No further
 * processing happens.
 */
package com.eldetor.zjjuzhou.push.service;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class SJOPPOPushMessageService extends CompatibleDataMessageCallbackService {

    private static final String TAG = "OppoPushService";

    @Override
    public void processMessage(Context context, DataMessage message) {
        // 已拉起APP，在该方法中可根据推送内容进行业务操作
        super.processMessage(context.getApplicationContext(), message);
        Log.i(TAG, "OPPO推送注册成功, message: " + message.toString());
    }
}
