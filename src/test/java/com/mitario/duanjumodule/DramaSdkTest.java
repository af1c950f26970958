/*
 * Drives the EldeTorTool bridge object that the activity's WebView exposes, calling it with JSON
 * option strings as the page does and checking the JSON answers the page receives under each
 * callback name. setUp launches the activity before every test and takes the bridge from the
 * WebView. ask counts the answers already stored under a name before it makes its call, so an
 * answer from an earlier call never satisfies a check. The tests cover SDK start-up and channel
 * saving, the drama catalogue queries and their paging, queries made while the content SDK is not
 * started, and the home and draw-feed dialog screens, which are opened, tapped and closed.
 */
package com.mitario.duanjumodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.dp.DPSdk;
import com.bytedance.sdk.dp.DPSdkConfig;
import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SDK init, drama queries and the drama SDK screens, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class DramaSdkTest {
    private SJActivity a;
    private EldeTorTool tool;

    @Before
    public void setUp() {
        a = Page.launch();
        // The bridge is read from the interfaces registered on the WebView, so the test calls the
        // same object the page calls; the cast fails if something else is registered under this
        // name.
        tool = (EldeTorTool) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
    }

    /** Calls the bridge and returns the next answer the page gets under name. */
    private JSONObject ask(String name, Consumer<EldeTorTool> call) {
        // n is counted before the call, so the new answer sits at index n. Example: after 2
        // earlier initSDK answers, n is 2, and get(2) is returned once a third answer arrives.
        int n = Page.callbacks(name).size();
        call.accept(tool);
        Page.await(() -> Page.callbacks(name).size() > n);
        return Page.callbacks(name).get(n);
    }

    private JSONObject init() {
        // initSdkSavesChannelAndStartsSdks later reads this channel back from the preferences.
        return ask("initSDK", t -> t.initSDK("{\"Channel\":\"huawei_01\",\"shenghe\":true}"));
    }

    /** Puts the content SDK back to not started. */
    private void stopContentSdk() {
        // Starting from a settings file name that is not present leaves DPSdk not started; the
        // empty start callback ignores the outcome.
        DPSdk.init(a, "SDK_Setting_missing.json", new DPSdkConfig.Builder().build());
        DPSdk.start((ok, msg) -> { });
    }

    private static String ids(JSONObject answer) {
        StringBuilder s = new StringBuilder();
        // Only the last two digits of each id are kept: 7100003 % 100 is 3, so ids 7100003 and
        // 7100001 print as "3 1". An empty data array gives the empty string.
        for (Object o : answer.getJSONArray("data")) s.append(((JSONObject) o).getLongValue("id") % 100).append(' ');
        return s.toString().trim();
    }

    @Test
    public void initSdkSavesChannelAndStartsSdks() {
        JSONObject r = init();
        // initSDK's code is compared as the Boolean true, while the initOceanengineSDK answer
        // below is checked for the number 0.
        assertEquals(true, r.get("code"));
        assertEquals("huawei_01", a.getSharedPreferences("my_preferences", 0).getString("Channel", null));
        assertTrue(DPSdk.isStartSuccess());
        assertEquals(0, ask("initOceanengineSDK", t -> t.initOceanengineSDK("{}")).getIntValue("code"));
        // an invalid channel is reported and not saved; the started SDKs answer again
        tool.initSDK("{\"Channel\":\"坏 渠道\"}");
        // This one call gives two answers, at indices 1 and 2, so the test waits for a count of 3
        // instead of using ask.
        Page.await(() -> Page.callbacks("initSDK").size() == 3);
        assertEquals("channer字段存在不合法输入", Page.callbacks("initSDK").get(1).getString("message"));
        assertEquals("SDK已经启动", Page.callbacks("initSDK").get(2).getString("message"));
        assertEquals("huawei_01", a.getSharedPreferences("my_preferences", 0).getString("Channel", null));
    }

    @Test
    public void dramaQueriesAnswerTheCatalogue() {
        init();
        // The list is compared as serialized JSON, so both the names and their order must match.
        assertEquals("[\"甜宠\",\"都市\",\"古装\",\"热血\"]", ask("requestDramaCategoryList",
                t -> t.requestDramaCategoryList("{}")).getJSONArray("data").toJSONString());
        // Results follow the order of dramaIds in the request, not the order of the ids: asking
        // for 7100003 and then 7100001 gives "3 1".
        JSONObject r = ask("requestDrama", t -> t.requestDrama("{\"dramaIds\":[7100003,7100001]}"));
        assertEquals("3 1", ids(r));
        JSONObject d = r.getJSONArray("data").getJSONObject(0);
        assertEquals("长安夜雨", d.getString("title"));
        assertEquals("古装", d.getString("type"));
        assertEquals(72, d.getIntValue("total"));
        assertEquals("https://example.com/dp/cover/7100003.jpg", d.getString("coverImage"));
        assertEquals("1 5", ids(ask("requestDramaByCategory",
                t -> t.requestDramaByCategory("{\"category\":\"甜宠\",\"page\":1,\"count\":10}"))));
        assertEquals("1 5", ids(ask("searchDrama", t -> t.searchDrama("{\"query\":\"霸总\",\"isFuzzy\":true,\"page\":1,\"count\":10}"))));
        // count caps the page size: three entries come back, although pagingAndUnknownCategory
        // shows that the catalogue holds more.
        assertEquals("7 5 4", ids(ask("requestAllDrama", t -> t.requestAllDrama("{\"page\":1,\"count\":3,\"order\":false}"))));
    }

    @Test
    public void searchFuzzyMatchesPartsExactWholeTitles() {
        init();
        assertEquals("3", ids(ask("searchDrama", t -> t.searchDrama("{\"query\":\"长安\",\"page\":1,\"count\":10}")))); // fuzzy by default
        // With isFuzzy false a partial title matches nothing, and ids returns the empty string.
        assertEquals("", ids(ask("searchDrama", t -> t.searchDrama("{\"query\":\"长安\",\"isFuzzy\":false,\"page\":1,\"count\":10}"))));
        assertEquals("3", ids(ask("searchDrama", t -> t.searchDrama("{\"query\":\"长安夜雨\",\"isFuzzy\":false,\"page\":1,\"count\":10}"))));
    }

    @Test
    public void pagingAndUnknownCategory() {
        init();
        // Pages start at 1. With count 3, page 2 holds three entries and page 3 holds the last
        // two, so has_more is false only on the last page.
        JSONObject p2 = ask("requestAllDrama", t -> t.requestAllDrama("{\"page\":2,\"count\":3,\"order\":true}"));
        assertEquals("1 2 4", ids(p2));
        assertEquals(true, p2.getJSONObject("info").get("has_more"));
        JSONObject p3 = ask("requestAllDrama", t -> t.requestAllDrama("{\"page\":3,\"count\":3,\"order\":true}"));
        assertEquals("5 7", ids(p3));
        assertEquals(false, p3.getJSONObject("info").get("has_more"));
        // An unknown category is not an error: code stays 0, and both data and total come back
        // empty.
        JSONObject none = ask("requestDramaByCategory", t -> t.requestDramaByCategory("{\"category\":\"科幻\",\"page\":1,\"count\":10}"));
        assertEquals(0, none.getIntValue("code"));
        assertEquals("", ids(none));
        assertEquals(0, none.getJSONObject("info").getIntValue("total"));
    }

    @Test
    public void callsBeforeTheContentSdkStartsGetAnError() {
        // Makes sure the content SDK is not started before the queries, whatever state an earlier
        // call left.
        stopContentSdk();
        JSONObject r = ask("searchDrama", t -> t.searchDrama("{\"query\":\"霸总\",\"isFuzzy\":true,\"page\":1,\"count\":10}"));
        assertEquals(-1, r.getIntValue("code"));
        assertEquals("短剧SDK未启动", r.getString("msg"));
        // A failed query carries msg and no data key.
        assertFalse(r.containsKey("data"));
        assertEquals(-1, ask("requestDramaCategoryList", t -> t.requestDramaCategoryList("{}")).getIntValue("code"));
        // the draw feed starts the content SDK itself, and so does initSDK with the ad SDK already up
        assertEquals("success", ask("showvideo", t -> t.showvideo("{}")).getString("func"));
        assertTrue(DPSdk.isStartSuccess());
        tool.closevideo("{}");
        stopContentSdk();
        assertEquals(true, init().get("code"));
        // The category query that returned -1 above now returns 0, so initSDK started the content
        // SDK again.
        assertEquals(0, ask("requestDramaCategoryList", t -> t.requestDramaCategoryList("{}")).getIntValue("code"));
    }

    /** Opens a screen, taps its first drama, closes it; returns what the page got under name. */
    private List<JSONObject> openTapClose(String name, String closeName, int tabBar, Runnable open, Runnable close) {
        // name must have no earlier answers: the first wait checks only for non-empty, and the
        // second expects exactly 2 answers, one from the open and one from the tap.
        open.run();
        Page.await(() -> !Page.callbacks(name).isEmpty());
        // The screen is found by the fragment tag EldeTorFragment; the cast fails if another kind
        // of fragment holds that tag.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("EldeTorFragment");
        assertTrue(f.getDialog().isShowing());
        // the host's tab bar stays uncovered: its height in pixels is left below the dialog
        Point size = new Point();
        a.getWindowManager().getDefaultDisplay().getSize(size);
        // Example: with a tabBar of 126 px and a display height H, the dialog window height must
        // be H - 126.
        assertEquals(size.y - tabBar, f.getDialog().getWindow().getAttributes().height);
        // The tap below goes three levels down from the container's first child to the first drama
        // item, and it produces the second answer under name.
        ViewGroup container = f.getDialog().findViewById(R.id.fragment_container);
        ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        Page.await(() -> Page.callbacks(name).size() == 2);
        close.run();
        // The close and the fragment removal finish during Page.idle, before the checks that
        // follow.
        Page.idle();
        // After dismissal the dialog may already be null, so a null dialog and a hidden one both
        // count as closed.
        assertFalse(f.getDialog() != null && f.getDialog().isShowing());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("EldeTorFragment"));
        // closeName must also start with no answers, because only its first answer is checked.
        assertEquals(0, Page.callbacks(closeName).get(0).getIntValue("code"));
        return Page.callbacks(name);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dramaHomeAndDrawFeedOpenReportAndClose() {
        init();
        List<JSONObject> home = openTapClose("duanjuchang", "closeduanjuchang", 126, () -> tool.duanjuchang("{}"),
                () -> tool.closeduanjuchang("{}"));
        assertEquals("success", home.get(0).getString("func"));
        assertEquals("onItemClick", home.get(1).getString("func"));
        assertEquals("IDPDramaHomeListener", home.get(1).getString("type"));
        List<JSONObject> draw = openTapClose("showvideo", "closevideo", 208, () -> tool.showvideo("{}"), () -> tool.closevideo("{}"));
        assertEquals("success", draw.get(0).getString("func"));
        assertEquals("onDPVideoPlay", draw.get(1).getString("func"));
        // data arrives as a JSON string inside the answer, so it is parsed a second time to read
        // drama_id.
        assertEquals(7100001, JSONObject.parseObject(draw.get(1).getString("data")).getIntValue("drama_id"));
    }

    @Test
    public void failedOrLateSdkStartsAndMissingOptionsBuildNoScreen() {
        FragmentManager fm = a.getSupportFragmentManager();
        // Robolectric's package info can be changed, so the adnId values written below change the
        // app's manifest meta-data for the rest of this test.
        Bundle meta = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.metaData;
        meta.putString("adnId", "missing"); // no settings file: the content SDK fails to start
        stopContentSdk();
        assertEquals("fail", ask("showvideo", t -> t.showvideo("{}")).getString("func"));
        // Each failed screen is closed before the next open, so the EldeTorFragment tag is free
        // again.
        tool.closevideo("{}");
        JSONObject home = ask("duanjuchang", t -> t.duanjuchang("{}"));
        assertEquals(-1, home.getIntValue("code"));
        assertEquals("配置文件不存在: SDK_Setting_missing.json", home.getString("msg"));
        tool.closeduanjuchang("{}");
        // closed before the SDKs have started: nothing is built, nothing reported
        meta.putString("adnId", "5000001");
        tool.showvideo("{}");
        tool.duanjuchang("{}");
        // Running the pending transactions here adds both screens before they are closed, so
        // closing acts on added fragments rather than queued ones.
        fm.executePendingTransactions();
        tool.closevideo("{}");
        tool.closeduanjuchang("{}");
        fm.executePendingTransactions();
        Page.idle();
        assertTrue(DPSdk.isStartSuccess());
        // Each name holds one answer, from the failed opens above; the second opens sent nothing.
        assertEquals(1, Page.callbacks("showvideo").size());
        assertEquals(1, Page.callbacks("duanjuchang").size());
        // no options: the screens dismiss themselves
        tool.showvideo("");
        tool.duanjuchang("");
        Page.idle();
        assertNull(fm.findFragmentByTag("EldeTorFragment"));
        // Closing again with nothing open is part of the test: it must not throw.
        tool.closevideo("{}");
        tool.closeduanjuchang("{}");
    }
}
