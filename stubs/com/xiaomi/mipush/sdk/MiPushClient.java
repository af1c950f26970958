// Stand-in for the Xiaomi push SDK (not served by any registry): supported on Xiaomi devices; registerPush derives the
// regId from the app id and package and, like subscribe, broadcasts the command result to the app's
// PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class MiPushClient {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String COMMAND_REGISTER = "register";
    private static String sRegId;

    public static boolean shouldUseMIUIPush(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        byte[] seed = (appId + "/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8);
        sRegId = "xiaomi" + UUID.nameUUIDFromBytes(seed).toString().replace("-", "");
        send(context, new MiPushCommandMessage(COMMAND_REGISTER, Arrays.asList(sRegId)));
    }

    public static void subscribe(Context context, String topic, String category) {
        send(context, new MiPushCommandMessage("subscribe-topic", Arrays.asList(topic)));
    }

    /**
     * Gives null until registerPush has run in this process, since the id lives only in a static
     * field; the real SDK stores the regId and still returns it after the app restarts.
     */
    public static String getRegId(Context context) {
        return sRegId;
    }

    private static void send(Context context, MiPushCommandMessage message) {
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra("key_type", PushMessageReceiver.TYPE_COMMAND).putExtra("key_message", message));
    }
}
