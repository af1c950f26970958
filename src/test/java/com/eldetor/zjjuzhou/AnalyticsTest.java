/*
 * Checks that the analytics methods of the EldeTorTool JavaScript bridge forward to MobclickAgent
 * with the right arguments, and stay silent when a required field is missing. A Robolectric shadow
 * replaces MobclickAgent's static methods so that each call is appended as text to a shared list.
 * The test drives the bridge as the page would, then compares the whole list in order.
 */
package com.eldetor.zjjuzhou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.mitario.duanjumodule.EldeTorTool;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Analytics: the UMeng* bridge calls reach Umeng's MobclickAgent (recorded at its API). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Web.class, AnalyticsTest.Agent.class}, instrumentedPackages = "com.umeng.analytics")
public class AnalyticsTest {
    // Static because shadow methods are static. It is cleared after launch so calls made during
    // startup do not count.
    static final List<String> calls = new ArrayList<>();

    // The instrumentedPackages setting in @Config is what lets Robolectric shadow this non-Android
    // class.
    @Implements(MobclickAgent.class)
    public static class Agent {
        @Implementation
        protected static void onProfileSignIn(String provider, String id) {
            calls.add("signIn " + provider + " " + id);
        }

        @Implementation
        protected static void onProfileSignOff() {
            calls.add("signOff");
        }

        @Implementation
        protected static void userProfileMobile(String mobile) {
            calls.add("mobile " + mobile);
        }

        @Implementation
        protected static void userProfile(String key, Object value) {
            calls.add("profile " + key + "=" + value);
        }

        @Implementation
        protected static void onPageStart(String page) {
            calls.add("page " + page);
        }

        @Implementation
        protected static void onEventObject(Context c, String id, Map<String, Object> map) {
            calls.add("event " + id + " " + map);
        }
    }

    @Test
    public void umengCallsReachMobclickAgent() {
        SJActivity a = Page.launch();
        // Fetches the bridge object the activity registered on its WebView under the name
        // EldeTorTool, so calls go through the same instance the page uses.
        EldeTorTool tool = (EldeTorTool) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
        calls.clear();
        tool.UMengProfileSignIn("{\"userId\":\"u1\",\"platform\":\"wx\"}");
        tool.UMengUserProfileMobile("{\"mobile\":\"13800000000\"}");
        tool.UMengUserProfile("{\"key\":\"vip\",\"value\":\"1\"}");
        tool.UMengPageStart("{\"page\":\"home\"}");
        // The event value is itself a JSON string. The expected "event play {drama=3}" shows it is
        // parsed into a map, and the next call without a value yields an empty map.
        tool.UMengEvent("{\"key\":\"play\",\"value\":\"{\\\"drama\\\":3}\"}");
        tool.UMengEvent("{\"key\":\"share\"}");
        tool.UMengProfileSignOff("{}");
        // 缺少用户ID、手机号、key 或页面名时不上报
        tool.UMengProfileSignIn("{\"platform\":\"wx\"}");
        tool.UMengUserProfileMobile("{}");
        tool.UMengUserProfile("{\"value\":\"1\"}");
        tool.UMengPageStart("{}");
        tool.UMengEvent("{\"value\":\"{}\"}");
        // None of the five incomplete calls appear after signOff, which is how the list shows they
        // were dropped.
        assertEquals("[signIn wx u1, mobile 13800000000, profile vip=1, page home, event play {drama=3}, event share {}, signOff]", calls.toString());
    }
}
