/*
 * Receives Honor push callbacks: each new token and each data message goes to the Honor base
 * service first and is then only logged. Nothing is stored or forwarded.
 */
package com.eldetor.zjjuzhou.push.service;

import android.util.Log;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

public class SJHonorPushMessageReceiver extends HonorMessageService {
    private final static String TAG = "HonorPushReceiver";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "荣耀推送注册成功，token: " + token);
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg msg) {
        super.onMessageReceived(msg);
        Log.d(TAG, "onMessageReceived 收到推送消息: " + msg.toString());
    }

}
