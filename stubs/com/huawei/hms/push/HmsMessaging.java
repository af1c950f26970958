// Stand-in for the Huawei HMS push SDK (not served by any registry): topic subscription, checked against the SDK's topic pattern.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;

public class HmsMessaging {
    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging();
    }

    public Task<Void> subscribe(String topic) {
        boolean valid = topic != null && topic.matches("[\\u4e00-\\u9fa5\\w\\-.~%]{1,900}");
        return new Task<>(valid ? null : new ApiException(907122043, "topic 不合法: " + topic));
    }
}
