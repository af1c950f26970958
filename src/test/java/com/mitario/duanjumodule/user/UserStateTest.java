/*
 * Checks that user state set through the EldeTorTool bridge persists: after every bridge call,
 * reload drops the UserManager singleton so the next getInstance builds a new one from stored
 * prefs.
 */
package com.mitario.duanjumodule.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.EldeTorTool;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class UserStateTest {
    /** A new UserManager as the next start of the app makes it, reading prefs user_info. */
    private static UserManager reload() throws Exception {
        // Nulling the private static field instance makes the following getInstance build a new
        // object, so the test sees stored state and not memory.
        Field f = UserManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return UserManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void setThenClearUserAndFavorites() throws Exception {
        reload();
        EldeTorTool bridge = (EldeTorTool) shadowOf((WebView) Page.launch().findViewById(R.id.webview))
                .getJavascriptInterface("EldeTorTool");
        bridge.setUserInfo("{\"id\":\"u1\",\"nickname\":\"老用户\",\"is_guest\":0,\"k_coin\":500,"
                + "\"vip_time_timestamp\":1893456000,\"vip_time_str\":\"2030-01-01 00:00:00\"}");
        // Favorites are keyed by drama id, and episodeNum 6 comes back through getEpisode.
        bridge.setUserFavorite("[{\"id\":1,\"name\":\"逆袭人生\",\"episodeNum\":6,\"currentEpisode\":2,\"type\":1}]");
        assertFalse(UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserInfo().isGuest());
        UserManager m = reload(); // what the next start reads back
        UserInfo u = m.getUserInfo();
        assertFalse(u.isGuest());
        assertEquals(1893456000L, u.getVipTimeTimestamp());
        assertEquals("2030-01-01 00:00:00", u.getVipTimeStr());
        assertEquals("u1", u.getUuid());
        assertEquals(500, u.getKCoin());
        assertTrue(m.isFavorite(1));
        assertEquals(6, m.getFavoriteById(1).getEpisode());

        // A partial update: only is_guest changes, and the VIP timestamp written earlier survives
        // both in memory and after a reload.
        bridge.setUserInfo("{\"is_guest\":1}");
        assertTrue(m.getUserInfo().isGuest());
        assertTrue(reload().getUserInfo().isGuest());
        assertEquals(1893456000L, reload().getUserInfo().getVipTimeTimestamp());

        // Clearing resets everything read back: guest, timestamp 0, empty uuid and no favorites.
        bridge.clearUserInfo("{}");
        m = reload();
        assertTrue(m.getUserInfo().isGuest());
        assertEquals(0L, m.getUserInfo().getVipTimeTimestamp());
        assertEquals("", m.getUserInfo().getUuid());
        assertEquals(0, m.getFavoriteCount());
    }
}
