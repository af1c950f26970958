/*
 * Runs the player pay flow with R.bool.is_iap forced to false through a Resources shadow, so the
 * app takes its ad-funded branch while every other resource resolves as built. PlayerPage opens
 * dramas through the bridge at a chosen episode and K-coin balance. The test checks the lock
 * overlay, the toasts, the balance and which sections of the pay dialog are shown.
 */
package com.mitario.duanjumodule.pay;

import static com.mitario.duanjumodule.pay.PlayerPage.kCoin;
import static com.mitario.duanjumodule.pay.PlayerPage.payDialog;
import static com.mitario.duanjumodule.pay.PlayerPage.payDialogShowing;
import static com.mitario.duanjumodule.pay.PlayerPage.settle;
import static com.mitario.duanjumodule.pay.PlayerPage.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The ad-funded build (R.bool.is_iap false): only member dramas lock, past their free episodes, and only VIP unlocks them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Web.class, PayUnlockAdModeTest.AdFunded.class})
public class PayUnlockAdModeTest {
    /** Resources of a build with is_iap set to false; every other resource as built. */
    @Implements(Resources.class)
    public static class AdFunded extends ShadowResources {
        /**
         * Robolectric injects the Resources instance this shadow is attached to.
         */
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // is_iap short-circuits to false; every other id goes to the real method through the
            // reflector.
            return id != R.bool.is_iap && reflector(Real.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        boolean getBoolean(int id);
    }

    private PlayerPage p;

    @Before
    public void setUp() {
        // Each test gets a new page, server and activity, and tearDown stops the server.
        p = new PlayerPage();
    }

    @After
    public void tearDown() {
        p.stop();
    }

    @Test
    public void onlyVipUnlocksMemberDramas() {
        // Drama 1 at episode 6 with no K-coins still plays in this build.
        p.open("{\"drama_id\":1}", 6, 0);                          // not a member drama: every episode plays
        assertFalse(p.locked());
        assertFalse(payDialogShowing());
        p.tool.turnOffNative("{}");
        // Closes the first player and waits for the page's callback before drama 2 is opened.
        settle(() -> !Page.callbacks("turnOffNative").isEmpty());

        // Drama 2 at episode 2 with 1000 K-coins is locked, and the balance is left untouched.
        p.open("{\"drama_id\":2}", 2, 1000);                       // member drama past its free episode 1
        assertTrue(p.locked());
        assertEquals(1000, kCoin());                               // K-coins don't unlock here
        assertTrue(toasts().contains("当前集为VIP集，开通VIP继续观看"));
        PayDialog d = payDialog();
        // Only the ad-funded top section shows, with three VIP products and an empty K-coin /
        // buy-out grid.
        assertEquals(View.VISIBLE, d.findViewById(R.id.fl_top_section_iaa).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.fl_top_section_iap).getVisibility());
        assertEquals(3, ((ViewGroup) d.findViewById(R.id.ll_products)).getChildCount());
        assertEquals(0, ((ViewGroup) d.findViewById(R.id.ll_coin_buyout_products)).getChildCount());
    }
}
