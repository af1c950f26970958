/*
 * Drives the page's pay bridges inside a launched SJActivity and checks the JSON the page receives
 * in its openPay and appPay callbacks. Each test launches the page, takes EldeTorTool or
 * SJDeviceInfo from the WebView's registered JavaScript interfaces and calls a pay method with a
 * JSON string. WeChat is installed and answered through the WxJobTest helpers. Alipay is installed
 * by installAlipay, whose AlipayApp binder records the order it is asked for and returns the
 * scripted answer. alipayIdle must run before each Alipay call, and the @Before hook clears the
 * static pay result listener so one test's results reach no listener left by another.
 */
package com.eldetor.zjjuzhou;

import static com.eldetor.zjjuzhou.WxJobTest.assertJson;
import static com.eldetor.zjjuzhou.WxJobTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.eldetor.zjjuzhou.wxapi.WXPayEntryActivity;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.pay.PayDialog;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Pay from the page: WeChat and Alipay are absent, the tests play their answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class PagePayJobTest {
    /**
     * Assigned at the start of every test; tool() and deviceInfo() read it, so they work only
     * after Page.launch.
     */
    private SJActivity activity;

    private EldeTorTool tool() {
        // Fetches whatever object the activity registered under the page's interface name; the
        // cast fails if another type is registered there.
        return (EldeTorTool) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
    }

    private SJDeviceInfo deviceInfo() {
        return (SJDeviceInfo) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("SJDeviceInfo");
    }

    /** Alipay's app: its service answers every pay with {@link #answer}. */
    static class AlipayApp extends IAlixPay.Stub {
        /**
         * Volatile so the test thread sees writes made on another thread: the test sets answer
         * between pays and polls asked with Page.await while the pay may run elsewhere.
         */
        volatile String answer;
        volatile String asked;

        /**
         * Stores the order before answering so tests can check what reached the service; extras
         * are ignored, and Pay forwards here with null extras.
         */
        public String pay02(String order, Map extras) {
            asked = order;
            return answer;
        }
        public String Pay(String order) { return pay02(order, null); }
        /**
         * Returns a fixed version; the members below are no-ops that only satisfy the interface.
         */
        public int getVersion() { return 3; }
        public String test() { return ""; }
        public String prePay(String s) { return ""; }
        public boolean manager(String s) { return false; }
        public void deployFastConnect() {}
        public void registerCallback(IRemoteServiceCallback c) {}
        public void unregisterCallback(IRemoteServiceCallback c) {}
        public void r03(String a, String b, Map m) {}
        public void registerCallback03(IRemoteServiceCallback c, String s, Map m) {}
    }

    /**
     * Installs Alipay as the SDK checks it (package, least version, the public key it expects: set into a
     * certificate borrowed from the WeChat SDK, which has a key of the same size) and binds its pay service.
     */
    static AlipayApp installAlipay() throws Exception {
        java.lang.reflect.Field wx = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        wx.setAccessible(true);
        // The Signature constructor parses the string as hex, giving the certificate's DER bytes
        // that are patched below.
        byte[] cert = new Signature((String) wx.get(null)).toByteArray();
        // The old key's encoded bytes are needed only to find where they sit inside the
        // certificate.
        byte[] oldKey = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)).getPublicKey().getEncoded();
        // Builds an RSA key from a hex modulus with exponent 65537 and encodes it the same way, so
        // its length matches the old key's only when both moduli have the same size.
        byte[] newKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(com.alipay.sdk.m.l.a.b.c, 16), BigInteger.valueOf(65537))).getEncoded();
        // ISO-8859-1 maps each byte to one char, so indexOf on the strings gives the byte offset
        // of the old key and the new key overwrites it in place; if the old key were not found the
        // offset would be -1 and arraycopy would throw.
        System.arraycopy(newKey, 0, cert, new String(cert, "ISO-8859-1").indexOf(new String(oldKey, "ISO-8859-1")), newKey.length);
        PackageInfo p = new PackageInfo();
        p.packageName = com.alipay.sdk.m.l.a.b.a;
        p.versionCode = com.alipay.sdk.m.l.a.b.b;
        p.signatures = new Signature[]{new Signature(cert)};
        // Registering the package with Robolectric's package manager lets the SDK's
        // installed-package, version and signature checks see it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        AlipayApp app = new AlipayApp();
        // Any bindService to this component name now connects to app, so the SDK's pay calls land
        // in the scripted binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(p.packageName, "com.alipay.android.app.MspService"), app);
        return app;
    }

    /** The Alipay SDK refuses (5000) a pay within 3 s of the last one, by a clock it keeps in a static. */
    static void alipayIdle() {
        // Backdating by 3000 ms makes the previous pay look old enough; a pay without this call
        // first gets 5000, as the last step of aliPayAnswersOpenPayByAlipayStatus shows.
        com.alipay.sdk.m.y.c.b = SystemClock.elapsedRealtime() - 3000;
    }

    @Before
    public void noPayDialogLeftOpen() {
        // The listener is static, so clearing it before each test keeps a listener from an earlier
        // test from seeing this test's results.
        PayDialog.clearPayResultListener();
    }

    @Test
    public void openChargeShowsPayDialogForTheEpisode() {
        activity = Page.launch();
        tool().openCharge("{\"rechargeProducts\":[{\"id\":2,\"type\":1,\"value\":30,\"title\":\"月卡会员\",\"amount\":\"29.90\","
                + "\"original\":\"59.90\",\"isRecommend\":1,\"isCycle\":0}],\"videoId\":7,\"episodeIdx\":3,\"unlockNeedCoin\":60,\"shenghe\":0}");
        // The dialog is shown by posted work, so it is looked up only after the main looper has
        // idled.
        Page.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayDialog && dialog.isShowing());
        // The cost text joins a fixed label with unlockNeedCoin, 60 from the payload.
        assertEquals("解锁每集消耗K币 60", ((TextView) dialog.findViewById(R.id.tv_unlock_cost)).getText().toString());
        dialog.findViewById(R.id.btn_back).performClick();
        assertFalse(dialog.isShowing());
        // 不带审核标记 shenghe 时同样弹出
        tool().openCharge("{\"rechargeProducts\":[],\"videoId\":7,\"episodeIdx\":4,\"unlockNeedCoin\":60}");
        Page.idle();
        // A different dialog instance is showing, so each openCharge builds its own dialog rather
        // than reshowing the first.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wxPayAnswersOpenPayAsWeChatAnswers() throws Exception {
        activity = Page.launch();
        // WeChat must be installed before openWxPay, or no request reaches toWeChat.
        WxJobTest.installWeChat();
        String order = "{\"orderInfo\":{\"appid\":\"wx_app\",\"partnerid\":\"1900000109\",\"prepayid\":\"wx2016111\","
                + "\"noncestr\":\"n1\",\"timestamp\":1700000000,\"sign\":\"S1\"}}";
        // Each row holds errCode, errStr and the expected data; a given errStr (the -1 row)
        // becomes the message, otherwise each code has its own fixed message.
        Object[][] answers = {{0, null, "{\"code\":0,\"msg\":\"支付成功\"}"}, {-2, null, "{\"code\":-2,\"msg\":\"支付取消\"}"},
                {-1, "签名错误", "{\"code\":-1,\"msg\":\"签名错误\"}"}, {-3, null, "{\"code\":-3,\"msg\":\"支付出错，请稍后再试\"}"}};
        for (Object[] a : answers) {
            tool().openWxPay(order);
            Intent req = WxJobTest.toWeChat();
            assertEquals(5, req.getIntExtra("_wxapi_command_type", 0));
            // The prepayid from the order's orderInfo arrives in the request extras, so the order
            // fields were copied into it.
            assertEquals("wx2016111", req.getStringExtra("_wxapi_payreq_prepayid"));
            PayResp resp = new PayResp();
            resp.errCode = (Integer) a[0];
            resp.errStr = (String) a[1];
            // The outer code stays 0 with msg success whatever errCode is; the pay result is only
            // in data.
            WxJobTest.answer(WXPayEntryActivity.class, resp);
            assertJson("{\"code\":0,\"func\":\"openPay\",\"msg\":\"success\",\"data\":" + a[2] + "}", last("openPay"));
        }
        // an answer with no pay waiting reaches no one; an order the page forgot is refused
        WxJobTest.answer(WXPayEntryActivity.class, new PayResp());
        // The unsolicited default PayResp added no callback, so the count stays at one per
        // answered pay.
        assertEquals(answers.length, Page.callbacks("openPay").size());
        tool().openWxPay("{}");
        // An order without orderInfo answers -4 with a format error message; Page.idle lets the
        // posted callback run.
        Page.idle();
        assertJson("{\"code\":-4,\"msg\":\"数据格式错误\"}", last("openPay").getJSONObject("data"));
    }

    @Test
    public void aliPayAnswersOpenPayByAlipayStatus() throws Exception {
        activity = Page.launch();
        AlipayApp alipay = installAlipay();
        // Status 9000 maps to 0 and 6001 to -2; any other status passes through as a string code,
        // as the 4000 row shows.
        String[][] statuses = {{"9000", "{\"code\":0,\"msg\":\"支付成功\"}"}, {"6001", "{\"code\":-2,\"msg\":\"支付取消\"}"},
                {"4000", "{\"code\":\"4000\",\"msg\":\"支付出错，请稍后再试\"}"}};
        for (String[] s : statuses) {
            // The answer uses the resultStatus={..};memo={..};result={..} form that the app
            // parses.
            alipay.answer = "resultStatus={" + s[0] + "};memo={};result={}";
            alipayIdle();
            // The count is taken first because the pay answers asynchronously; waiting for a
            // larger count keeps the previous round's callback from matching.
            int before = Page.callbacks("openPay").size();
            tool().openAliPay("{\"orderInfo\":{\"payInfo\":\"app_id=1&biz_content=order-" + s[0] + "\"}}");
            Page.await(() -> Page.callbacks("openPay").size() > before);
            // Only the prefix is checked, so anything following payInfo in the string sent to the
            // service is not asserted.
            assertTrue(alipay.asked.startsWith("app_id=1&biz_content=order-" + s[0]));
            assertJson(s[1], last("openPay").getJSONObject("data"));
        }
        // a second pay straight after is refused by the SDK
        tool().openAliPay("{\"orderInfo\":{\"payInfo\":\"app_id=1&biz_content=again\"}}");
        // No alipayIdle before this pay, so the SDK refuses it and the fourth callback carries
        // code 5000 as a string.
        Page.await(() -> Page.callbacks("openPay").size() == 4);
        assertEquals("5000", last("openPay").getJSONObject("data").getString("code"));
    }

    @Test
    public void appPayAndAliauthAnswerAppPay() throws Exception {
        activity = Page.launch();
        SJDeviceInfo d = deviceInfo();
        d.appPay("{\"type\":\"unionpay\"}");
        Page.idle();
        // An unknown type still answers status true, echoing the type with a message about it.
        assertJson("{\"status\":true,\"type\":\"unionpay\",\"msg\":\"type 不对！\"}", last("appPay"));
        d.appPay("{\"type\":\"wxpay\",\"appid\":\"wx_app\",\"prepayid\":\"wx2016112\"}");
        Page.idle();
        // Status stays true even though the pay can't start; only the message tells that WeChat is
        // missing.
        assertJson("{\"status\":true,\"type\":\"wxpay\",\"msg\":\"没有安装微信\"}", last("appPay"));

        AlipayApp alipay = installAlipay();
        // The result part carries the auth fields quoted; the aliauth callback below returns them
        // without quotes.
        alipay.answer = "resultStatus={9000};memo={};result={success=\"true\"&auth_code=\"A1\"&user_id=\"2088\"}";
        alipayIdle();
        d.appPay("{\"type\":\"alipay\",\"payInfo\":\"app_id=1&biz_content=order-9\"}");
        Page.idle();
        // This immediate answer only reports that the pay was started.
        assertJson("{\"status\":true,\"type\":\"alipay\",\"msg\":\"发起支付\"}", last("appPay"));
        Page.await(() -> alipay.asked != null);
        assertTrue(alipay.asked.startsWith("app_id=1&biz_content=order-9"));
        // Idled again because the pay just made would otherwise get the auth call refused within
        // the 3 s window.
        alipayIdle();
        d.aliauth("{\"authInfo\":\"apiname=com.alipay.account.auth&app_id=1\"}");
        // Four appPay callbacks: unionpay, wxpay, the alipay start and the auth result.
        Page.await(() -> Page.callbacks("appPay").size() == 4);
        assertJson("{\"status\":true,\"type\":\"alipay\",\"msg\":\"登录回调\",\"resultStatus\":\"9000\","
                + "\"resultInfo\":\"success=true&auth_code=A1&user_id=2088\"}", last("appPay"));
    }
}
