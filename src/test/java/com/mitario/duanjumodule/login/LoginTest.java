/*
 * Runs the login flows the way the web page starts them: openLogin is called with JSON options on
 * the EldeTorTool JavaScript interface, taken from the launched SJActivity's WebView. A server on
 * port 18080 answers the app's requests and exposes the SMS code it issued. The onekey.phone
 * system property controls the one-key result. Outcomes are read from Page's recorded callbacks
 * and listener events, started intents, the latest dialog and toast, and the stored UserInfo.
 * setUp starts the server and the activity for each test, and tearDown undoes both the property
 * and the server.
 */
package com.mitario.duanjumodule.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.common.WebViewActivity;
import com.mitario.duanjumodule.user.UserInfo;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.video.NewMediaFragment;

import appserver.AppServerStandIn;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Page.Web is registered as a shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class LoginTest {
    private AppServerStandIn server;
    private EldeTorTool bridge;

    @Before
    public void setUp() throws Exception {
        // The same port PlayerPage uses; tearDown stops the server.
        server = AppServerStandIn.start(18080);
        SJActivity a = Page.launch();
        // The object registered under the name EldeTorTool; calling its methods directly plays the
        // page's JavaScript calls. The cast fails if another object holds that name.
        bridge = (EldeTorTool) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
    }

    @After
    public void tearDown() throws Exception {
        // System properties last for the whole JVM, so the empty value one test sets would
        // otherwise reach later tests.
        System.clearProperty("onekey.phone");
        server.stop();
    }

    /** Runs the main looper, moving its clock on, until done holds (the login screens post with delays). */
    private static void run(BooleanSupplier done) {
        Page.await(() -> {
            // Each poll moves the main looper's clock on by 200 ms, so runnables posted with
            // delays become due; a plain await would never run them.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }

    private static Intent nextStarted() {
        // The intent is consumed, so the next call returns the following one, or null when nothing
        // else was started, which oneKeyLogin relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String toast() {
        // Idles first so a posted toast gets shown, then reads its custom toast_text view; a toast
        // without that layout would throw here.
        Page.idle();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static UserInfo user() {
        return UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserInfo();
    }

    /** The code login page as openLogin {openOnekeyLogin:0} opens it. */
    private DialogLoginActivity openCodeLogin() {
        // openOnekeyLogin 0 skips one-key login and starts DialogLoginActivity; the activity is
        // then built from that same intent so its extras are kept.
        bridge.openLogin("{\"openOnekeyLogin\":0,\"shenghe\":false}");
        Page.idle();
        Intent i = nextStarted();
        assertEquals(DialogLoginActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(DialogLoginActivity.class, i).setup().get();
    }

    private static void enterCode(Dialog d, String code) {
        int[] ids = {R.id.et_code_1, R.id.et_code_2, R.id.et_code_3, R.id.et_code_4};
        // One character per box, so the code needs at least four characters or substring throws;
        // the confirm click then submits.
        for (int i = 0; i < 4; i++) ((EditText) d.findViewById(ids[i])).setText(code.substring(i, i + 1));
        d.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void oneKeyLogin() {
        assertTrue(user().isGuest());
        // With onekey.phone cleared, one-key login succeeds as 13800000000: callback code 0, the
        // user stops being a guest and no code-login screen is started.
        bridge.openLogin("{\"openOnekeyLogin\":1,\"shenghe\":false}");
        JSONObject cb = Page.awaitCallback("openLogin");
        assertEquals(0, cb.getIntValue("code"));
        assertEquals("phoneLogin", cb.getString("func"));
        assertEquals("13800000000", cb.getJSONObject("data").getString("phone"));
        assertFalse(cb.getJSONObject("data").getString("id").isEmpty());
        assertEquals("13800000000", user().getUnionId());
        assertFalse(user().isGuest());
        assertNull(nextStarted());
    }

    @Test
    public void loginInPlayerTellsPlayerPage() {
        // The page will answer that the player is at episode 1 and the user is a guest.
        Page.answers.put("getPlayIndexByVideoId", "1");
        Page.answers.put("getUserInfo", "{\"is_guest\":1}");
        bridge.openDramaDetailVC("{\"drama_id\":1}");
        // Waits until the player fragment and its adapter exist, so the login result has a player
        // page to reach.
        Page.await(() -> NewMediaFragment.getCurrentInstance() != null && NewMediaFragment.getCurrentInstance().newVideoAdapter != null);
        bridge.openLogin("{\"openOnekeyLogin\":1,\"shenghe\":false}");
        Page.awaitCallback("openLogin");
        // Besides the openLogin callback, the player page gets a phoneLogin event whose data
        // carries the phone and a videoId of 1.
        JSONObject data = Page.listener("phoneLogin").get(0).getJSONObject("data");
        assertEquals("13800000000", data.getString("phone"));
        assertEquals(1, data.getIntValue("videoId"));
        // Closes the player before the test ends.
        bridge.turnOffNative("{}");
        Page.idle();
    }

    @Test
    public void oneKeyFailureFallsBackToCodeLogin() {
        // An empty number makes one-key login fail.
        System.setProperty("onekey.phone", ""); // no SIM
        bridge.openLogin("{\"openOnekeyLogin\":1,\"shenghe\":false}");
        // The fallback screen starts after a delay, so the clock-moving run is needed; the failure
        // produces no openLogin callback.
        run(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(DialogLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(Page.callbacks("openLogin").isEmpty());
    }

    @Test
    public void codeLoginWithWrongThenRightCode() {
        DialogLoginActivity a = openCodeLogin();
        ((EditText) a.findViewById(R.id.et_phone)).setText("13800138000");
        // The agreement is ticked before asking for a code, so the verify dialog opens straight
        // away rather than the agreement dialog.
        a.findViewById(R.id.iv_agreement_check).performClick();
        a.findViewById(R.id.btn_get_code).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof DialogLoginVerifyCode);
        // The hint masks digits four to seven: 13800138000 shows as +86 138****8000.
        assertEquals("+86 138****8000", ((TextView) d.findViewById(R.id.tv_hint_right)).getText().toString());
        // The server only knows the code once the app has requested it, so the test waits for it.
        run(() -> server.smsCode("13800138000") != null);
        String code = server.smsCode("13800138000");

        // Any code other than the issued one works as a wrong code: 1111 if the real code is 0000,
        // otherwise 0000.
        enterCode(d, code.equals("0000") ? "1111" : "0000");
        run(() -> ShadowToast.getLatestToast() != null);
        assertEquals("验证码错误", toast());
        // A wrong code leaves the dialog open and sends no callback, so the user can retry in the
        // same dialog.
        assertTrue(d.isShowing());
        assertTrue(Page.callbacks("openLogin").isEmpty());

        enterCode(d, code);
        // The right code finishes the activity; the callback then carries the phone and a k_coin
        // of 500, and the stored user takes the phone as unionId.
        run(a::isFinishing);
        JSONObject cb = Page.callbacks("openLogin").get(0);
        assertEquals(0, cb.getIntValue("code"));
        assertEquals("phoneLogin", cb.getString("func"));
        assertEquals("13800138000", cb.getJSONObject("data").getString("phone"));
        assertEquals(500, cb.getJSONObject("data").getIntValue("k_coin"));
        assertFalse(d.isShowing());
        assertFalse(user().isGuest());
        assertEquals("13800138000", user().getUnionId());
    }

    @Test
    public void phoneNumberAndAgreementRules() {
        DialogLoginActivity a = openCodeLogin();
        EditText phone = a.findViewById(R.id.et_phone);
        View getCode = a.findViewById(R.id.btn_get_code);
        a.findViewById(R.id.tv_user_agreement).performClick();
        // The user-agreement link starts a screen whose url extra is the user_agreement_url
        // string.
        assertEquals(a.getString(R.string.user_agreement_url), nextStarted().getStringExtra("url"));

        // not ticked: the agreement dialog comes first; its link opens the page, agreeing goes on to the code
        phone.setText("13800138000");
        // Unticked, get-code opens DialogAgreement first; its member-agreement button opens
        // privacy_policy_url in WebViewActivity, and agreeing closes it and then opens the verify
        // dialog after a delay.
        getCode.performClick();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof DialogAgreement);
        agreement.findViewById(R.id.btn_login_agreement_member_agreement).performClick();
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(a.getString(R.string.privacy_policy_url), web.getStringExtra("url"));
        agreement.findViewById(R.id.btn_agreement_agree).performClick();
        assertFalse(agreement.isShowing());
        run(() -> ShadowDialog.getLatestDialog() instanceof DialogLoginVerifyCode);
        ShadowDialog.getLatestDialog().dismiss();
        // The number of dialogs shown so far; the bad numbers below must not add to it.
        int shown = ShadowDialog.getShownDialogs().size();

        // empty or malformed numbers: the button is off and a click asks for a valid number
        for (String bad : new String[]{"", "12800138000", "1380013800"}) {
            phone.setText(bad);
            assertFalse(getCode.isEnabled());
            // Cleared so the toast read next can only come from this click.
            ShadowToast.reset();
            // performClick runs the listener even on a disabled view, which is how the prompt
            // toast is reached.
            getCode.performClick();
            assertEquals("请输入有效的手机号", toast());
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }
    }
}
