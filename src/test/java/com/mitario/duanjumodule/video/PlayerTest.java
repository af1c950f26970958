/*
 * Exercises the native drama player, NewMediaFragment, as the page's JavaScript drives it through
 * EldeTorTool.openDramaDetailVC. Episodes and unlock data come from AppServerStandIn over HTTP,
 * and the page's own answers are preset in Page.answers. Progress is observed through
 * onDPVideoPlay events filtered by drama, through the media URI of each position's player in
 * playerArray, and through the views of the ViewPager2 pages. Playback and reporting run on
 * timers, so waiting goes through run, which advances the main looper's clock.
 */
package com.mitario.duanjumodule.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.login.DialogLoginActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServerStandIn;

/** The drama player opened through the EldeTorTool bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class PlayerTest {
    /**
     * The server answers media/<dramaId>/<sort>.m3u8, so episode 2 of drama 1 is MEDIA + 1/2.m3u8.
     */
    private static final String MEDIA = "http://127.0.0.1:18080/media/";
    private AppServerStandIn server;
    private SJActivity activity;
    private EldeTorTool tool;

    @Before
    public void setUp() {
        server = AppServerStandIn.start(18080);
        activity = Page.launch();
        tool = (EldeTorTool) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
        // A guest user for the page to report. With it, the tests expect only free episodes to be
        // open and comments to lead to login.
        Page.answers.put("getUserInfo", "{\"id\":\"guest1\",\"data\":\"d\",\"is_guest\":1}");
    }

    @After
    public void tearDown() {
        // Turns the native side off and lets the looper finish before the server goes away.
        tool.turnOffNative("{}");
        Page.idle();
        server.stop();
    }

    /** Runs the main looper, letting its clock move on, until the condition holds. */
    private static void run(BooleanSupplier done) {
        // Each check first advances the main looper's clock by 100 ms, so delayed work such as the
        // periodic playStatistics report runs while waiting.
        Page.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    private NewMediaFragment open(int dramaId) {
        tool.openDramaDetailVC("{\"drama_id\":" + dramaId + ",\"isOpenWxShare\":1,\"isOpenComment\":1,"
                + "\"shareInfo\":{\"contentUrl\":\"https://h5.example/share?a=1\"}}");
        // The wait ends at the first onDPVideoPlay for this drama, once an episode has actually
        // started.
        run(() -> !played(dramaId).isEmpty());
        return NewMediaFragment.getCurrentInstance();
    }

    /** What the page was told by onDPVideoPlay for this drama. */
    private static List<JSONObject> played(int dramaId) {
        List<JSONObject> out = new ArrayList<>();
        // Events for other dramas are skipped, so after switching dramas the list for the new id
        // starts empty.
        for (JSONObject o : Page.listener("onDPVideoPlay")) {
            if (o.getJSONObject("data").getIntValue("videoId") == dramaId) out.add(o.getJSONObject("data"));
        }
        return out;
    }

    private static String uri(NewMediaFragment f, int position) {
        // Positions are 0-based while episode sorts are 1-based: position 1 holds episode 2.
        return f.newVideoAdapter.playerArray.get(position).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static View page(NewMediaFragment f, int position) {
        return ((RecyclerView) f.mViewPager2.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        Page.idle();
    }

    /** Episode numbers that the grid of an episode dialog marks with the lock icon. */
    private static List<Integer> lockMarks(Dialog d) {
        ViewGroup grid = d.findViewById(R.id.gl_episodes);
        List<Integer> locked = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) grid.getChildAt(i);
            for (int j = 0; j < cell.getChildCount(); j++) {
                View v = cell.getChildAt(j);
                // A cell counts as locked when one of its ImageViews was drawn from
                // episode_lock_icon. The number recorded is the cell index plus 1, which is the
                // episode number.
                if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.mipmap.episode_lock_icon) {
                    locked.add(i + 1);
                }
            }
        }
        return locked;
    }

    @Test
    public void bridgeOpensDramaFromServerPlaysFreeEpisodesSwitchesDramaAndCloses() {
        // The page answers that drama 1 was last at episode 2 and that episode 2 is liked.
        // Playback therefore starts at currentIndex 2 (position 1), and page 1 shows the liked
        // icon.
        Page.answers.put("getPlayIndexByVideoId", "2");
        Page.answers.put("getLikedById", "[2]");
        NewMediaFragment f = open(1);
        for (String func : new String[]{"getPlayIndexByVideoId", "getCollectById", "getLikedById"}) {
            assertEquals(func, 1, Page.listener(func).get(0).getJSONObject("data").getIntValue("videoId"));
        }
        assertFalse(Page.listener("getUserInfo").isEmpty());
        assertEquals(6, f.newVideoAdapter.getItemCount());
        assertEquals(MEDIA + "1/1.m3u8", uri(f, 0));
        assertEquals(MEDIA + "1/2.m3u8", uri(f, 1));
        NewVideoInfo drama = f.getCurrentVideoInfo();
        assertEquals("逆袭人生", drama.getTitle());
        // The guest gets only the free episodes from getEpisodeUnlock, so 2 is open and 3 is
        // locked.
        assertTrue(drama.isEpisodeUnlocked(2));
        assertFalse(drama.isEpisodeUnlocked(3));
        JSONObject play = played(1).get(0);
        assertEquals(2, play.getIntValue("currentIndex"));
        assertEquals(102, play.getIntValue("episodeId"));
        assertEquals(6, play.getIntValue("total"));
        assertEquals(R.mipmap.playable_like_click, shadowOf(((ImageView) page(f, 1).findViewById(R.id.iv_like)).getDrawable()).getCreatedFromResId());

        // a second drama while the player is open is shown in the same player
        tool.openDramaDetailVC("{\"drama_id\":3}");
        // The same player instance is reused, and the saved index 2 still applies, so drama 3 also
        // starts at its episode 2.
        run(() -> !played(3).isEmpty());
        assertEquals(f, NewMediaFragment.getCurrentInstance());
        assertEquals(3, Page.listener("goToDrama").get(0).getJSONObject("data").getIntValue("videoId"));
        assertEquals(302, played(3).get(0).getIntValue("episodeId"));
        assertEquals(MEDIA + "3/2.m3u8", uri(f, 1));
        // watch time keeps being reported for the new drama
        run(() -> Page.listener("playStatistics").stream().anyMatch(o -> o.getJSONObject("data").getIntValue("videoId") == 3));

        // Closing must clear both the fragment's static instance and the bridge's reference, and
        // remove the fragment from the manager.
        tool.closeDramaDetailVC("{}");
        Page.idle();
        assertNull(NewMediaFragment.getCurrentInstance());
        assertNull(EldeTorTool.mNewMediaFragment);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(x -> x instanceof NewMediaFragment));
    }

    @Test
    public void adConfigsWithoutCodeIdStillPlayTheDrama() {
        // Ad blocks turned on but given no code ids must not stop playback, and the banner
        // container stays hidden.
        tool.openDramaDetailVC("{\"drama_id\":3,\"feed_ad\":{\"open_feed_ad\":1},\"banner\":{\"open_banner\":1}}");
        run(() -> !played(3).isEmpty());
        NewMediaFragment f = NewMediaFragment.getCurrentInstance();
        assertEquals(6, f.newVideoAdapter.getItemCount());
        assertEquals(View.GONE, f.getView().findViewById(R.id.banner_ad_container).getVisibility());
    }

    @Test
    public void episodeListsMarkLockedEpisodesSwitchEpisodeAndLandscape() {
        NewMediaFragment f = open(5);
        click(page(f, 0), R.id.btn_episode_list);
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list instanceof EpisodeDialog);
        // Drama 5 has episodes 3 and 4 locked for the guest. Clicking the last child of cell 1
        // (episode 2) plays it at position 1.
        assertEquals(List.of(3, 4), lockMarks(list));
        ViewGroup cell = (ViewGroup) ((ViewGroup) list.findViewById(R.id.gl_episodes)).getChildAt(1);
        cell.getChildAt(cell.getChildCount() - 1).performClick();
        run(() -> played(5).size() > 1);
        assertEquals(2, played(5).get(1).getIntValue("currentIndex"));
        assertEquals(MEDIA + "5/2.m3u8", uri(f, 1));

        View p = page(f, 1);
        // Fullscreen asks the activity for landscape and shows the landscape controls. The side
        // episode list must mark the same locks, and back returns to portrait.
        click(p, R.id.btn_fullscreen);
        assertTrue(f.isLandscapeMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, p.findViewById(R.id.landscape_ui_container).getVisibility());
        click(p, R.id.btn_episode_landscape);
        Dialog side = ShadowDialog.getLatestDialog();
        assertTrue(side instanceof EpisodeLandscapeDialog);
        assertEquals(List.of(3, 4), lockMarks(side));
        click(p, R.id.btn_back_landscape);
        assertFalse(f.isLandscapeMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void playerScreensSendEventsToThePage() {
        NewMediaFragment f = open(5);
        View p = page(f, 0);
        click(p, R.id.btn_speed);
        ViewGroup rates = ShadowDialog.getLatestDialog().findViewById(R.id.ll_play_rates);
        // Child 3 of the rate list is 1.5x, and the rate applies both to the fragment and to the
        // player at position 0.
        rates.getChildAt(3).performClick();
        assertEquals(1.5f, f.getPlayRate(), 0);
        assertEquals(1.5f, f.newVideoAdapter.playerArray.get(0).getPlaybackParameters().speed, 0);

        click(p, R.id.btn_like);
        assertTrue(Page.listener("clickLike").get(0).getJSONObject("data").getBooleanValue("isLiked"));
        click(p, R.id.btn_collect);
        assertTrue(Page.listener("collect").get(0).getJSONObject("data").getBooleanValue("isCollect"));
        click(p, R.id.btn_share);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_share_friend);
        assertEquals("friend", Page.listener("shareClick").get(0).getJSONObject("data").getString("shareType"));

        // a guest's comment goes to login, not to the page
        click(p, R.id.btn_comment);
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.commentInput)).setText("好看");
        click(comment.getWindow().getDecorView(), R.id.submitButton);
        // Robolectric records the started intent instead of starting it, so the next started
        // activity shows that login was asked for.
        assertEquals(DialogLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Page.listener("comment").isEmpty());
        comment.dismiss();

        // the first back press offers the drama of the same category; leaving closes the player
        f.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Row tv_drama_1 holds the title that the server's recommendCategoryVideo lists for drama
        // 5's category.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof NewVideoExitDialog);
        assertEquals("凤起长安", ((TextView) exit.findViewById(R.id.tv_drama_1)).getText().toString());
        click(exit.getWindow().getDecorView(), R.id.btn_close);
        assertNull(NewMediaFragment.getCurrentInstance());
    }

    @Test
    public void serverErrorClosesThePlayer() {
        // With the server down before opening, the failed requests must tear the player down. The
        // server is started again at the end so tearDown has one to stop.
        server.stop();
        tool.openDramaDetailVC("{\"drama_id\":1}");
        run(() -> EldeTorTool.mNewMediaFragment == null);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(x -> x instanceof NewMediaFragment));
        server = AppServerStandIn.start(18080);
    }
}
