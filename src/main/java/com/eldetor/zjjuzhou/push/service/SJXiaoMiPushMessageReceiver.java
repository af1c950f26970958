/*
 * Handles Xiaomi push callbacks. Pass-through messages, arrived notifications and command results
 * are only logged, register results record the regId, and a notification click opens SJActivity.
 * On a click, videoId, pushId and path are read from the message content parsed as JSON, and
 * videoId can fall back to the extras map. Whatever is non-empty goes on the launch intent
 * together with fixed push markers and the click time. Errors on the click path are logged and do
 * not propagate back to the SDK.
 */
package com.eldetor.zjjuzhou.push.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

public  class SJXiaoMiPushMessageReceiver extends PushMessageReceiver {

    private static final String TAG = "XiaoMiPushReceiver";
    /**
     * Last regId seen in a register result. It is written only in onReceiveRegisterResult and not
     * read anywhere else in this class.
     */
    private String mRegId;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        /**
         * 接收服务器推送的透传消息
         * message.getContent() 是透传消息的内容
         */
        Log.i(TAG, "onReceivePassThroughMessage 收到透传消息: " + message.toString());
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        /**
         * 接收服务器推送的通知消息
         * message.getContent() 是通知内容
         * message.getTitle() 是 通知标题
         * message.getDescription() 是通知描述
         */
        Log.i(TAG, "onNotificationMessageArrived 收到通知消息: " + message.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.d(TAG, "onNotificationMessageClicked 点击通知消息: " + message.toString());

        // Any exception below, including one from startActivity, is caught by the outer handler,
        // logged and swallowed.
        try {

            String videoId = null;
            String pushId = null;
            String path = null;

            // 获取消息内容
            String content = message.getContent();
            String title = message.getTitle();
            String description = message.getDescription();

            Log.d(TAG, "消息内容(content): " + content);
            Log.d(TAG, "消息标题(title): " + title);
            Log.d(TAG, "消息描述(description): " + description);

            // 尝试从不同来源解析参数
            if (!TextUtils.isEmpty(content)) {
                try {
                    // 尝试解析内容中的JSON参数
                    JSONObject contentJson = JSON.parseObject(content);
                    videoId = contentJson.getString("videoId");
                    pushId = contentJson.getString("pushId");
                    // fromPush from the content is only logged; the intent always sets fromPush to
                    // true.
                    String fromPush = contentJson.getString("fromPush");
                    path = contentJson.getString("path");

                    Log.d(TAG, "解析参数 - videoId: " + videoId + ", pushId: " + pushId + ", path: " + path + ", fromPush: " + fromPush);

                } catch (Exception e) {
                    Log.e(TAG, "解析 content JSON 失败", e);
                }
            }

            // 从extra参数中也尝试解析
            Map<String, String> extras = message.getExtra();
            if (extras != null && !extras.isEmpty()) {
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    Log.d(TAG, "Extra参数 - " + key + ": " + value);
                }

                // 尝试从extra中获取参数（如果content里没有）
                if (TextUtils.isEmpty(videoId)) {
                    videoId = extras.get("videoId");
                }
            }

            // 构建并启动SJActivity
            Intent intent = new Intent(context, SJActivity.class);
            // Starting an activity from a non-Activity context needs NEW_TASK. With CLEAR_TOP plus
            // SINGLE_TOP, if an SJActivity is already in the task, the activities above it are
            // cleared and it receives this intent through onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // 设置推送相关标志和参数
            intent.putExtra("fromPush", true);
            intent.putExtra("pushType", "xiaomi");
            intent.putExtra("pushTitle", title);
            // pushContent carries the description, not the raw content string.
            intent.putExtra("pushContent", description);
            intent.putExtra("pushTime", System.currentTimeMillis());

            // 传递解析到的参数
            if (!TextUtils.isEmpty(videoId)) {
                intent.putExtra("videoId", videoId);
                Log.d(TAG, "传递 videoId: " + videoId);
            }
            if (!TextUtils.isEmpty(pushId)) {
                intent.putExtra("pushId", pushId);
                Log.d(TAG, "传递 pushId: " + pushId);
            }
            if (!TextUtils.isEmpty(path)) {
                intent.putExtra("path", path);
                Log.d(TAG, "传递 path: " + path);
            }


            Log.i(TAG, "准备启动 SJActivity，参数已设置");
            context.startActivity(intent);

        } catch (Exception e) {
            Log.e(TAG, "处理点击通知失败", e);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        /**
         * 命令执行结果, 例如注册、接收或取消接收消息推送等
         */
        Log.d(TAG, "onCommandResult 收到命令结果: " + message.toString());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        /**
         * 注册结果回调, 获取到RegID
         */
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();

        Log.d(TAG, "onReceiveRegisterResult command: " + command);

        // Every argument of a register command overwrites mRegId, so the last one wins; for
        // example, arguments [a, b] leave b. Other commands only log their arguments.
        if (arguments != null && !arguments.isEmpty()) {
            for (String argument : arguments) {
                Log.d(TAG, "onReceiveRegisterResult 参数: " + argument);
                if (command.equals("register")) {
                    mRegId = argument;
                    Log.i(TAG, "小米推送注册成功，regId: " + mRegId);
                }
            }
        }
    }
}
