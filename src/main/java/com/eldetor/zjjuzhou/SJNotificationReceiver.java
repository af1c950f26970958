/*
 * Handles taps on the notification button built by SJDeviceInfo. It brings SJActivity to the
 * front, parses the JSON data extra back into an object, and reports a notifyMsg callback whose
 * msg is clicked_notify. That callback shares its name with the post result, so JS tells the two
 * apart by msg.
 */
package com.eldetor.zjjuzhou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

// 广播接收器，处理按钮点击事件
public class SJNotificationReceiver extends BroadcastReceiver {
    /**
     * Must match the action set on the button intent; other actions are ignored.
     */
    public static final String ACTION_BUTTON_CLICK = "SJNotificationReceiver.ACTION_BUTTON_CLICK";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_BUTTON_CLICK.equals(intent.getAction())) {
            // 启动被点击的 Activity
            Intent contentIntent = new Intent(SJActivity.getCurrentContext(), SJActivity.class);
            // Required because a receiver's context is not an Activity.
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(contentIntent);
            // 获取意图中的额外数据
            String data = intent.getStringExtra("data");
            // 异步发回按钮点击状态到前端js
            JSONObject buttonClickJson = new JSONObject();
            buttonClickJson.put("status", true);
            buttonClickJson.put("msg", "clicked_notify");
            if (data != null) {
                buttonClickJson.put("data", JSON.parseObject(data));
            }
            SJActivity.callBack("notifyMsg", buttonClickJson);
        }
    }
}
