/*
 * Checks push and notification handling through the page bridges and the Xiaomi receiver.
 * initPushOn sets the phone maker before launch and calls initPush, so the vendor used, and
 * whether any answer comes, follows the maker. notifyMsg is checked across the notification
 * permission request, the posted custom notification and its button click, each answering the page
 * in order through the notifyMsg callbacks. The last test sends a Xiaomi click broadcast and
 * replays the resulting intent into the activity to read the push fields from getSchemeInfo.
 */
package com.eldetor.zjjuzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.EldeTorTool;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Push and notifications: initPush → PushManager and the vendor stand-ins, notifyMsg, the Xiaomi click. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class PushTest {
    private SJActivity a;

    private Object bridge(String name) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface(name);
    }

    /** Launches on a phone of this maker and asks for the push id as the page does; the page's initPush answers. */
    private List<JSONObject> initPushOn(String manufacturer) {
        // Set before launch and initPush so both see this maker.
        ShadowBuild.setManufacturer(manufacturer);
        a = Page.launch();
        ((EldeTorTool) bridge("EldeTorTool")).initPush("{\"isSetTopic\":true}");
        Page.idle();
        // Returns every initPush callback so far, which is empty when this maker got no answer.
        return Page.callbacks("initPush");
    }

    @Test
    public void initPushAnswersPushIdAlsoSeenBySystemInfo() {
        // get(0) requires an answer already after idling, which this maker gives.
        JSONObject data = initPushOn("vivo").get(0).getJSONObject("data");
        assertEquals("vivo", data.getString("pushType"));
        assertTrue(data.getString("pushId").startsWith("vivo"));
        JSONObject sys = JSON.parseObject(((SJDeviceInfo) bridge("SJDeviceInfo")).getSystemInfoSync("{}"));
        // getSystemInfoSync reports the same pushId that initPush answered.
        assertEquals(data.getString("pushId"), sys.getString("pushId"));
    }

    @Test
    public void vendorIsChosenByManufacturer() {
        for (String[] m : new String[][]{{"OPPO", "oppo"}, {"Xiaomi", "xiaomi"}, {"HONOR", "honor"}, {"HUAWEI", "huawei"}}) {
            initPushOn(m[0]);
            Page.await(() -> !Page.callbacks("initPush").isEmpty());
            // Reading get(0) each round relies on every launch starting with no initPush
            // callbacks.
            assertEquals(m[1], Page.callbacks("initPush").get(0).getJSONObject("data").getString("pushType"));
        }
        // A maker outside the chosen set gets no initPush answer at all.
        assertTrue(initPushOn("samsung").isEmpty());
    }

    @Test
    public void notifyMsgAsksPermissionThenPostsAndButtonReachesReceiver() {
        a = Page.launch();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        ((SJDeviceInfo) bridge("SJDeviceInfo")).notifyMsg("{\"title\":\"新剧上线\",\"content\":\"第1集\",\"butText\":\"去看看\",\"id\":77,\"data\":{\"videoId\":3}}");
        Page.idle();
        // With notifications off, notifyMsg answers status false and asks for the permission with
        // request code 1.
        assertEquals(false, Page.awaitCallback("notifyMsg").get("status"));
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(nm).setNotificationsEnabled(true);
        // Granting under code 1 posts the waiting notification, and the second callback carries
        // its id 77.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Page.idle();
        assertEquals(77, Page.callbacks("notifyMsg").get(1).getIntValue("notifyId"));
        Notification n = shadowOf(nm).getNotification(77);
        // Inflates the notification's custom view and clicks its button; the page then gets
        // clicked_notify with the data given to notifyMsg.
        n.contentView.apply(a, new FrameLayout(a)).findViewById(R.id.rightButton).performClick();
        Page.idle();
        JSONObject clicked = Page.callbacks("notifyMsg").get(2);
        assertEquals("clicked_notify", clicked.getString("msg"));
        assertEquals(3, clicked.getJSONObject("data").getIntValue("videoId"));

        // granting another permission under the same request code posts nothing again
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Page.idle();
        // Still three: a grant for CAMERA is ignored even under code 1.
        assertEquals(3, Page.callbacks("notifyMsg").size());
        // a second notification's button carries its own data
        ((SJDeviceInfo) bridge("SJDeviceInfo")).notifyMsg("{\"title\":\"追剧\",\"id\":78,\"data\":{\"videoId\":5}}");
        Page.idle();
        shadowOf(nm).getNotification(78).contentView.apply(a, new FrameLayout(a)).findViewById(R.id.rightButton).performClick();
        Page.idle();
        // Index 4 because callback 3 is the answer to the second notifyMsg and 4 is its click.
        assertEquals(5, Page.callbacks("notifyMsg").get(4).getJSONObject("data").getIntValue("videoId"));
    }

    @Test
    public void xiaomiNotificationClickOpensAppWithPushExtras() {
        ShadowBuild.setManufacturer("Xiaomi");
        // Kept as a controller so the opening intent can be delivered to this same activity.
        ActivityController<SJActivity> c = Robolectric.buildActivity(SJActivity.class).setup();
        a = c.get();
        MiPushMessage m = new MiPushMessage();
        m.setTitle("追剧提醒");
        m.setDescription("第2集已更新");
        m.setContent("{\"videoId\":\"5\",\"pushId\":\"p-9\",\"path\":\"/play\"}");
        // Shaped like the Xiaomi SDK's message broadcast, of click type and limited to this
        // package.
        a.sendBroadcast(new Intent(MiPushClient.ACTION_RECEIVE_MESSAGE).setPackage(a.getPackageName())
                .putExtra("key_type", PushMessageReceiver.TYPE_CLICKED).putExtra("key_message", m));
        Page.idle();
        // The receiver starts SJActivity from the application context, so the application's shadow
        // holds the intent.
        Intent open = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(SJActivity.class.getName(), open.getComponent().getClassName());
        // After the intent arrives as a new intent, getSchemeInfo reports the fields parsed from
        // the message content, with the description as pushContent.
        c.newIntent(open);
        JSONObject scheme = JSON.parseObject(((SJDeviceInfo) bridge("SJDeviceInfo")).getSchemeInfo("{}"));
        assertEquals(true, scheme.get("fromPush"));
        assertEquals("xiaomi", scheme.getString("pushType"));
        assertEquals("5", scheme.getString("videoId"));
        assertEquals("p-9", scheme.getString("pushId"));
        assertEquals("第2集已更新", scheme.getString("pushContent"));
    }
}
