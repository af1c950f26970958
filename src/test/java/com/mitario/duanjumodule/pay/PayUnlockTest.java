/*
 * Checks episode locking and payment in the in-app-purchase build, always starting from the page's
 * bridge. Through PlayerPage each test opens a drama at a chosen episode, with a VIP end time in
 * seconds and a K-coin balance. It then inspects the lock overlay, the pay dialog and the balance.
 * Payments go through subscribe, which waits until an order has been made and WeChat found
 * missing, and then weChatAnswers, which delivers WeChat's result code. Success is read from the
 * paySuccess and unlockWithKCoin events, from getVipEndTime and from the stored user.
 */
package com.mitario.duanjumodule.pay;

import static com.mitario.duanjumodule.pay.PlayerPage.DAY;
import static com.mitario.duanjumodule.pay.PlayerPage.kCoin;
import static com.mitario.duanjumodule.pay.PlayerPage.pay;
import static com.mitario.duanjumodule.pay.PlayerPage.payDialog;
import static com.mitario.duanjumodule.pay.PlayerPage.payDialogShowing;
import static com.mitario.duanjumodule.pay.PlayerPage.settle;
import static com.mitario.duanjumodule.pay.PlayerPage.subscribe;
import static com.mitario.duanjumodule.pay.PlayerPage.toasts;
import static com.mitario.duanjumodule.pay.PlayerPage.weChatAnswers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.ads.RewardAdLoadingDialog;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.video.NewMediaFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Episode unlock and pay in the player of the in-app-purchase build (R.bool.is_iap true), from the page's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class PayUnlockTest {
    private PlayerPage p;

    @Before
    public void setUp() {
        p = new PlayerPage();
    }

    @After
    public void tearDown() {
        p.stop();
    }

    @Test
    public void lockedEpisodePaidWithWeChatVipPlays() {
        // VIP end times are Unix seconds; this one ended a day ago, so the user has no VIP.
        long expired = System.currentTimeMillis() / 1000 - DAY;
        NewMediaFragment player = p.open("{\"drama_id\":1,\"vipEndTime\":" + expired + "}", 2, 0);
        assertFalse(p.locked());                                   // free range: 1 .. defaultUnlockEpisode-1
        assertFalse(payDialogShowing());
        // Episode 3 is the first locked episode for drama 1, so the pay dialog opens here.
        p.swipeTo(3);
        assertTrue(p.locked());
        PayDialog d = payDialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.fl_top_section_iap).getVisibility());
        assertEquals(3, ((ViewGroup) d.findViewById(R.id.ll_products)).getChildCount());
        // Three VIP products; the K-coin / buy-out grid has two rows, which pay() indexes as
        // pairs.
        assertEquals(2, ((ViewGroup) d.findViewById(R.id.ll_coin_buyout_products)).getChildCount());

        d.findViewById(R.id.btn_subscribe).performClick();         // terms not agreed yet: the agreement dialog asks
        // Agreeing continues straight on to the order, so the agreement dialog's button is treated
        // as the subscribe click.
        subscribe(ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreement_agree));
        assertTrue(p.locked());                                    // order made (web/order/payWx), unpaid
        subscribe(d.findViewById(R.id.btn_subscribe));             // WeChat missing ended that try: a new one orders again
        assertTrue(Page.listener("paySuccess").isEmpty());

        // The app computes the end from its own clock, so the check allows any value between 30
        // days after before and 30 days after after.
        long before = System.currentTimeMillis() / 1000;
        weChatAnswers(0);
        long after = System.currentTimeMillis() / 1000;
        long end = player.getVipEndTime();                         // month card (recommended): 30 days from now
        assertTrue(end >= before + 30 * DAY && end <= after + 30 * DAY);
        assertFalse(p.locked());
        assertFalse(d.isShowing());
        JSONObject paid = Page.listener("paySuccess").get(0).getJSONObject("data");
        // The recommended product preselected in the dialog is product 2, worth 30 days, paid with
        // payType 1.
        assertEquals(2, paid.getIntValue("productId"));
        assertEquals(30, paid.getIntValue("itemValue"));
        assertEquals(1, paid.getIntValue("payType"));
    }

    @Test
    public void vipPlaysAndBuyingMoreExtendsTheEnd() {
        // Ten days of VIP left, so episode 5 plays.
        long end = System.currentTimeMillis() / 1000 + 10 * DAY;
        NewMediaFragment player = p.open("{\"drama_id\":1,\"vipEndTime\":" + end + "}", 5, 0);
        assertFalse(p.locked());
        assertFalse(payDialogShowing());
        player.getDialog().findViewById(R.id.vipButton).performClick();
        pay(payDialog(), R.id.ll_products, 0);                     // week card
        weChatAnswers(0);
        // The week card adds 7 days to the existing end rather than to now: exactly end + 7 ×
        // 86400.
        assertEquals(end + 7 * DAY, player.getVipEndTime());
        // The stored string is the new end, with seconds turned into milliseconds, formatted in
        // the default locale.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date((end + 7 * DAY) * 1000)),
                UserManager.getInstance(player.getContext()).getUserInfo().getVipTimeStr());
    }

    @Test
    public void kCoinsUnlockUntilShortThenTopUp() {
        // Episode 3 unlocks for 100 K-coins: 250 − 100 = 150, and the first unlockWithKCoin event
        // carries 100.
        NewMediaFragment player = p.open("{\"drama_id\":1}", 3, 250);
        assertFalse(p.locked());
        assertEquals(150, kCoin());
        assertEquals(100, Page.listener("unlockWithKCoin").get(0).getJSONObject("data").getIntValue("k_coin"));
        p.swipeTo(4);
        assertFalse(p.locked());
        assertEquals(50, kCoin());
        // 50 is less than the price of 100, so the episode stays locked and nothing is spent.
        p.swipeTo(5);                                              // 50 < 100: locked, pay dialog
        assertTrue(p.locked());
        assertEquals(50, kCoin());
        assertFalse(player.getCurrentVideoInfo().isEpisodeUnlocked(5));

        // Index 0 of the grid is row 0, column 0: the 1000 K-coin item.
        pay(payDialog(), R.id.ll_coin_buyout_products, 0);         // 1000 K-coins
        weChatAnswers(0);
        // The top-up is applied before episode 5 unlocks: 50 + 1000 − 100 = 950, which makes the
        // third unlockWithKCoin event.
        assertEquals(950, kCoin());                                // 50 + 1000, then 100 for episode 5
        assertFalse(p.locked());
        assertEquals(3, Page.listener("unlockWithKCoin").size());
        // itemType 0 marks a K-coin purchase here, and 2 a whole-drama buy-out below.
        assertEquals(0, Page.listener("paySuccess").get(0).getJSONObject("data").getIntValue("itemType"));
    }

    @Test
    public void buyOutCountsOnlyWhenThePayAppReportsSuccess() {
        NewMediaFragment player = p.open("{\"drama_id\":1}", 6, 0);
        assertTrue(p.locked());
        PayDialog d = payDialog();
        // Index 2 is row 1, column 0.
        pay(d, R.id.ll_coin_buyout_products, 2);                   // the whole drama
        // A result of −2 leaves the episode locked, the dialog open and no paySuccess event.
        weChatAnswers(-2);                                         // the user cancels in WeChat
        assertTrue(p.locked());
        assertTrue(d.isShowing());
        assertTrue(Page.listener("paySuccess").isEmpty());
        // Every payment try needs a fresh order, so subscribe runs again before the success
        // answer.
        subscribe(d.findViewById(R.id.btn_subscribe));
        weChatAnswers(0);
        assertFalse(p.locked());
        assertEquals(2, Page.listener("paySuccess").get(0).getJSONObject("data").getIntValue("itemType"));
        // After the buy-out, episode 5 plays with no pay dialog.
        p.swipeTo(5);
        assertFalse(p.locked());
        assertFalse(payDialogShowing());
    }

    @Test
    public void reviewModePlaysLockedEpisodesFree() {
        // With shenghe 1, episode 4 plays and the 500 K-coins are untouched.
        p.open("{\"drama_id\":1,\"shenghe\":1}", 4, 500);
        assertFalse(p.locked());
        assertFalse(payDialogShowing());
        assertEquals(500, kCoin());
    }

    @Test
    public void rewardAdUnlocksAfterThePayDialogIsClosed() {
        // Two episodes unlock per ad, starting at the locked one: 3 and 4, but not 5.
        NewMediaFragment player = p.open("{\"drama_id\":1,\"isOpenRewardAd\":1,\"codeId\":\"100000002\","
                + "\"rewardAdUnlockNumber\":2,\"rewardAdUnlockType\":1}", 3, 0);
        assertTrue(p.locked());
        // Closing the dialog unpaid shows the ad-unlock panel on the episode page.
        payDialog().findViewById(R.id.btn_back).performClick();   // closed unpaid: the ad unlock panel is offered
        assertEquals(View.VISIBLE, p.current(R.id.pay_ad_unlock_container).getVisibility());
        p.current(R.id.btn_watch_ad_unlock).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RewardAdLoadingDialog);
        // The ad and its reward arrive through posted work, so the looper is run until episode 3
        // unlocks; after that the loading dialog is closed and the panel hidden.
        settle(() -> player.getCurrentVideoInfo().isEpisodeUnlocked(3));
        assertTrue(player.getCurrentVideoInfo().isEpisodeUnlocked(4));
        assertFalse(player.getCurrentVideoInfo().isEpisodeUnlocked(5));
        assertFalse(p.locked());
        assertEquals(View.GONE, p.current(R.id.pay_ad_unlock_container).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(toasts().contains("恭喜！成功解锁第3-4集"));
    }
}
