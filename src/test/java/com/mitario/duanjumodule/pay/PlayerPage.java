/*
 * Shared fixture for the pay tests. The constructor starts the server on port 18080, clears the
 * static player reference, launches SJActivity and takes the EldeTorTool bridge from its WebView.
 * open and swipeTo drive the player and block until the page records a new onDPVideoPlay event.
 * The static helpers read dialogs, toasts and the K-coin balance, and carry out the pay steps.
 * WeChat is not installed under Robolectric, so subscribe treats the missing-WeChat toast as proof
 * that an order was made. weChatAnswers then delivers the result by starting WXPayEntryActivity.
 * Call stop after each test.
 */
package com.mitario.duanjumodule.pay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;
import com.eldetor.zjjuzhou.wxapi.WXPayEntryActivity;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.video.NewMediaFragment;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServerStandIn;

/** The page and the pay apps around the player in pay / unlock tests: opens dramas from the bridge, reads the screens. */
public class PlayerPage {
    /**
     * Seconds in a day, because VIP end times are Unix seconds.
     */
    static final long DAY = 24 * 60 * 60;
    private final AppServerStandIn server;
    final EldeTorTool tool;
    /**
     * Set by open and then read by swipeTo and current, so those need open to have run first.
     */
    NewMediaFragment player;

    PlayerPage() {
        server = AppServerStandIn.start(18080);
        // A static field, so without this it would still hold the player of an earlier test in the
        // same JVM.
        EldeTorTool.mNewMediaFragment = null; // a fresh process: no player open
        SJActivity a = Page.launch();
        tool = (EldeTorTool) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
    }

    void stop() {
        server.stop();
    }

    /** Runs the main looper, timers included, until done holds. */
    static void settle(BooleanSupplier done) {
        Page.await(() -> {
            // Moves the main looper's clock on by 100 ms each poll, so delayed posts and timers
            // fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** The page opens the drama at the episode it answers for getPlayIndexByVideoId, for a user with kCoin K-coins. */
    NewMediaFragment open(String options, int episode, int kCoin) {
        // The page's answers when the app asks: the starting episode, and a guest user u1 with the
        // given K-coins.
        Page.answers.put("getPlayIndexByVideoId", String.valueOf(episode));
        Page.answers.put("getUserInfo", "{\"id\":\"u1\",\"data\":\"d1\",\"is_guest\":1,\"k_coin\":" + kCoin + "}");
        // Events pile up over a test, so the count taken before the call lets the wait match only
        // the new play.
        int n = Page.listener("onDPVideoPlay").size();
        tool.openDramaDetailVC(options);
        settle(() -> Page.listener("onDPVideoPlay").size() > n);
        player = NewMediaFragment.getCurrentInstance();
        return player;
    }

    /** Swipes to the episode and waits until the player has handled it. */
    void swipeTo(int episode) {
        int n = Page.listener("onDPVideoPlay").size();
        // Pages count from zero, so episode 5 is item 4, and the switch happens without scrolling.
        player.mViewPager2.setCurrentItem(episode - 1, false);
        settle(() -> Page.listener("onDPVideoPlay").size() > n);
    }

    /** A view of the episode on screen. */
    View current(int id) {
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child; the holder for the
        // current item is null until laid out.
        RecyclerView rv = (RecyclerView) player.mViewPager2.getChildAt(0);
        return rv.findViewHolderForAdapterPosition(player.mViewPager2.getCurrentItem()).itemView.findViewById(id);
    }

    boolean locked() {
        return current(R.id.pay_lock_container).getVisibility() == View.VISIBLE;
    }

    static PayDialog payDialog() {
        // Dialogs may open through posted work, so the looper runs until the latest dialog is a
        // PayDialog.
        settle(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
        return (PayDialog) ShadowDialog.getLatestDialog();
    }

    static boolean payDialogShowing() {
        // Only the latest dialog is checked, so a PayDialog underneath another dialog counts as
        // not showing.
        return ShadowDialog.getLatestDialog() instanceof PayDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    static int kCoin() {
        return UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserInfo().getKCoin();
    }

    /** The texts of the toasts shown (layout toast). */
    static List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView text = t.getView().findViewById(R.id.toast_text);
            // Toasts without a toast_text view are skipped.
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /** Agrees to the terms and pays for the product at index i of the list (VIP row or K-coin / buy-out grid). */
    static void pay(PayDialog d, int listId, int i) {
        ViewGroup list = d.findViewById(listId);
        // The VIP list is a single row indexed directly; the other list holds rows of two, so i
        // becomes row i / 2, column i % 2.
        View item = listId == R.id.ll_products ? list.getChildAt(i) : ((ViewGroup) list.getChildAt(i / 2)).getChildAt(i % 2);
        item.performClick();
        // Ticks the terms first so subscribing goes straight to the order instead of the agreement
        // dialog.
        d.findViewById(R.id.iv_agreement_check).performClick();
        subscribe(d.findViewById(R.id.btn_subscribe));
    }

    /** Clicks the button that starts a WeChat payment and waits for the order: WeChat is absent, so it stays unpaid. */
    static void subscribe(View button) {
        // Counts the same toast already shown, so the wait needs a new one from this click.
        int n = Collections.frequency(toasts(), "没有安装微信");
        button.performClick();
        settle(() -> Collections.frequency(toasts(), "没有安装微信") > n);
    }

    /** Plays WeChat's part: its pay answer arrives in WXPayEntryActivity. */
    static void weChatAnswers(int errCode) {
        PayResp resp = new PayResp();
        // Tests send 0 for a payment and −2 for a cancel.
        resp.errCode = errCode;
        Bundle b = new Bundle();
        resp.toBundle(b);
        // These are the message extras the OpenSDK reads from an incoming intent; the values are
        // used as they stand.
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        b.putString("_mmessage_appPackage", "com.tencent.mm");
        b.putByteArray("_mmessage_checksum", "b83fcc6cf10d09beb7dbc58f579ad7e9".getBytes());
        // setup runs the activity's create path, which handles the intent; idling lets the work it
        // posts finish.
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtras(b)).setup();
        Page.idle();
    }

}
