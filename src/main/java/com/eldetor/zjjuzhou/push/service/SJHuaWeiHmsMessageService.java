/*
 * Huawei HMS message callback whose handler body is empty, so received messages are not processed
 * here.
 */
package com.eldetor.zjjuzhou.push.service;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class SJHuaWeiHmsMessageService extends HmsMessageService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

}
