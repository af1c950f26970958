/*
 * Opens the drama recommendation screen through openDramaRecommend and checks, through
 * Page.listener events, what the feed, its collect-list tab and their dialogs send to the page.
 * Before each test an AppServerStandIn is started on port 18080 and a fresh activity is launched;
 * after each test the user info is cleared and the server is stopped. Views are reached through
 * the static EldeTorTool.mDramaRecommendFragment, whose ViewPager2 adapter DramaCollectMain holds
 * the feed and collect-list child fragments; the feed's own pager is read through its inner
 * RecyclerView. The tests cover feed actions and dialogs, paging near the end, review mode,
 * deletion, restore from saved state and a second open.
 */
package com.mitario.duanjumodule.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.EldeTorTool;

import appserver.AppServerStandIn;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class DramaRecommendTest {
    /**
     * %d takes the shenghe flag: open passes 0 for the normal feed and 1 for review mode.
     */
    private static final String OPTIONS = "{\"tabbarList\":[{\"text\":\"首页\"},{\"text\":\"剧场\"}],\"shareInfo\":{\"contentUrl\":\"https://h5.test/s?c=1\"},"
            + "\"shenghe\":%d,\"isAntiRecord\":0,\"openOneKeyLogin\":0,\"isOpenWxShare\":1,\"isOpenComment\":1}";
    /**
     * Collect-list entries as the page returns them: A is drama 3, at episode 2 of 6, and B is
     * drama 2, at episode 4 of 5.
     */
    private static final String A = "{\"id\":3,\"name\":\"总裁的契约甜妻\",\"cover\":\"c3\",\"episodeNum\":6,\"currentEpisode\":2}";
    private static final String B = "{\"id\":2,\"name\":\"凤起长安\",\"cover\":\"c2\",\"episodeNum\":5,\"currentEpisode\":4}";
    private AppServerStandIn server;
    private EldeTorTool tool;
    private DramaRecommendFragment page;

    @Before
    public void start() {
        server = AppServerStandIn.start(18080);
        tool = (EldeTorTool) shadowOf((WebView) Page.launch().findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
    }

    @After
    public void stop() {
        tool.clearUserInfo("{}"); // the page signs the user out: the next test starts as a guest
        server.stop();
    }

    /** Opens the feed as the page does, the page's collect list answering with the given JSON. */
    private void open(int shenghe, String collect) {
        // The collect list comes from Page.answers, so it must be set before opening; tests change
        // it later to alter what the next fetch gets.
        Page.answers.put("getCollectList", collect);
        tool.openDramaRecommend(String.format(OPTIONS, shenghe));
        // The static reference can be set before the view exists, so the wait also needs tabs(),
        // which returns null until the root view is there.
        Page.await(() -> EldeTorTool.mDramaRecommendFragment != null && tabs() != null);
        page = EldeTorTool.mDramaRecommendFragment;
    }

    private DramaCollectMain tabs() {
        View root = EldeTorTool.mDramaRecommendFragment.mRootView;
        return root == null ? null : (DramaCollectMain) ((ViewPager2) root.findViewById(R.id.view_pager)).getAdapter();
    }

    private ViewPager2 feedPager() {
        // The feed child fragment or its view may not exist yet, so the wait covers both.
        Page.await(() -> tabs().getVideoRecommendFragment() != null && tabs().getVideoRecommendFragment().getView() != null);
        return tabs().getVideoRecommendFragment().getView().findViewById(R.id.recommend_viewpager2);
    }

    /** The feed's page at this position once the server's list is bound. */
    private View feedItem(int position) {
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0, and a holder for a
        // position exists only after that page is bound.
        RecyclerView rv = (RecyclerView) feedPager().getChildAt(0);
        Page.await(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private RecyclerView collectList() {
        // The collect-list tab is selected first, so its fragment can be found afterwards.
        click(page.mRootView, R.id.tab_drama);
        Page.await(() -> tabs().getDramaCollectListFragment() != null && tabs().getDramaCollectListFragment().getView() != null);
        return tabs().getDramaCollectListFragment().getView().findViewById(R.id.recycler_view);
    }

    private static boolean playing(View item) {
        PlayerView v = item.findViewById(R.id.recommend_video_view);
        // A page counts as playing only when its PlayerView has a player with playWhenReady set; a
        // page with no player is not playing.
        return v.getPlayer() != null && v.getPlayer().getPlayWhenReady();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        // Page.idle runs the work the click queued before the caller checks.
        Page.idle();
    }

    /** Clicks a view of the dialog shown last. */
    private static void clickInDialog(int id) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    private static JSONObject last(String func) {
        Page.await(() -> !Page.listener(func).isEmpty());
        List<JSONObject> l = Page.listener(func);
        // Returns only the data of the latest event under func; older events under the same name
        // stay in the list.
        return l.get(l.size() - 1).getJSONObject("data");
    }

    private static boolean logged(String tag, String part) {
        // A substring match over every message logged under the tag so far.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(part));
    }

    @Test
    public void opensFromBridgeWithServerFeedAndCollectList() {
        open(0, "[" + A + "]");
        View first = feedItem(0);
        assertEquals("逆袭人生", text(first, R.id.recommend_tv_title));
        // The server's first page gives the feed 4 entries.
        assertEquals(4, feedPager().getAdapter().getItemCount());

        click(first, R.id.recommend_btn_collect);
        JSONObject collect = last("collect");
        assertEquals(true, collect.getBoolean("isCollect"));
        assertEquals(1, collect.getIntValue("videoId"));

        RecyclerView list = collectList();
        // Two rows: feed drama 1, collected just above, first, then A from the page's list.
        Page.await(() -> list.getChildCount() == 2);
        assertEquals("逆袭人生", text(list.getChildAt(0), R.id.tv_title));
        assertEquals("观看至第2集", text(list.getChildAt(1), R.id.tv_progress));
        list.getChildAt(1).performClick();
        JSONObject play = last("goPlay");
        assertEquals(3, play.getIntValue("videoId"));
        // Tapping A's row plays video 3 from currentIndex 2, A's currentEpisode.
        assertEquals(2, play.getIntValue("currentIndex"));

        ViewGroup menu = page.mRootView.findViewById(R.id.bottom_menu);
        // The second menu item is the second tabbarList text; tapping it reports that text, and
        // within 200 ms the screen closes and the static reference is cleared.
        menu.getChildAt(1).performClick();
        assertEquals("剧场", last("clickMenu").getString("menu"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(EldeTorTool.mDramaRecommendFragment);
    }

    @Test
    public void feedActionsAndDialogsReachThePage() {
        // The user is signed in with is_guest 0 before opening; stop() clears this again.
        tool.setUserInfo("{\"is_guest\":0}");
        open(0, "[]");
        View first = feedItem(0);
        click(first, R.id.recommend_btn_like);
        assertEquals(true, last("clickLike").getBoolean("isLiked"));
        click(page.mRootView, R.id.tv_search);
        assertEquals("/pages/adduanju/search", last("toPage").getString("url"));

        click(feedItem(1), R.id.recommend_btn_comment); // comment and title share a 1 s click guard per page
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.commentInput)).setText("好看");
        clickInDialog(R.id.submitButton);
        JSONObject comment = last("comment");
        assertEquals("好看", comment.getString("comment"));
        // The comment belongs to video 2, because the button was tapped on the second feed page.
        assertEquals(2, comment.getIntValue("videoId"));

        click(first, R.id.recommend_btn_share);
        clickInDialog(R.id.btn_share_friend);
        assertEquals("friend", last("shareClick").getString("shareType"));

        click(first, R.id.recommend_tv_title);
        ViewGroup related = ShadowDialog.getLatestDialog().findViewById(R.id.ll_recommended_dramas);
        // The related-drama list fills later, so the test waits for one row before tapping it;
        // that row plays video 4 from time 0.
        Page.await(() -> related.getChildCount() == 1);
        ((ViewGroup) related.getChildAt(0)).getChildAt(0).performClick();
        JSONObject other = last("goPlay");
        assertEquals(4, other.getIntValue("videoId"));
        assertEquals(0, other.getIntValue("continueTime"));

        click(first, R.id.recommend_ranking_info);
        assertEquals(1, last("toRank").getIntValue("rankType"));
        // Opening the rank also closes the screen after a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(EldeTorTool.mDramaRecommendFragment);
    }

    @Test
    public void feedPagesNearTheEndAndStopsWhenTheServerHasNoMore() {
        open(0, "[]");
        ViewPager2 feed = feedPager();
        View first = feedItem(0);
        feed.beginFakeDrag();
        // Dragging up by 60% of the pager height, more than half a page, settles on page 1 once
        // the looper has advanced a second.
        feed.fakeDragBy(-feed.getHeight() * 0.6f);
        feed.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, feed.getCurrentItem());
        // Reaching page 1 of 4 asks the server for page 2 with pageSize 10; the server returns 0
        // dramas, so the total stays 4.
        Page.await(() -> logged("AppServer", "shuashuaVideo?pageSize=10&page=2"));
        Page.await(() -> logged("VideoRecommendFragment", "成功加载0个推荐短剧，当前总数：4"));
        assertEquals(4, feed.getAdapter().getItemCount());
        // Only the current page plays: page 1 starts and page 0 stops.
        assertTrue(playing(feedItem(1)));
        assertFalse(playing(first));
    }

    @Test
    public void reviewModeUsesReviewEndpointWithoutBadgesOrComments() {
        open(1, "[]");
        RecyclerView.Adapter<?> adapter = feedPager().getAdapter();
        // In review mode the feed comes from the review endpoint and holds 2 dramas.
        Page.await(() -> adapter.getItemCount() == 2);
        assertTrue(logged("AppServer", "web/video/shuaShuaReviewVideo?"));
        View first = feedItem(0);
        assertEquals("逆袭人生", text(first, R.id.recommend_tv_title));
        assertEquals("总裁的契约甜妻", text(feedItem(1), R.id.recommend_tv_title));
        // Review mode hides both the badge and the comment button.
        assertEquals(View.GONE, first.findViewById(R.id.recommend_tv_badge).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.recommend_btn_comment).getVisibility());
    }

    @Test
    public void deleteFromCollectListTellsThePage() {
        open(0, "[" + A + "," + B + "]");
        RecyclerView list = collectList();
        Page.await(() -> list.getChildCount() == 2);
        // After edit mode is turned on, a row tap selects instead of playing; row 1 is B, drama 2.
        click(page.mRootView, R.id.tv_edit);
        list.getChildAt(1).performClick();
        click(page.mRootView, R.id.btn_delete);
        // The page's answer is cut to A before confirming, so the fetch after the delete agrees
        // with the local removal.
        Page.answers.put("getCollectList", "[" + A + "]");
        clickInDialog(R.id.btn_collect_deleteconfirm);
        assertEquals("[2]", last("deleteCollect").getJSONArray("videoIds").toJSONString());
        assertEquals(1, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Within 200 ms of the delete the list is fetched a second time, and the count stays 1.
        assertEquals(2, Page.listener("getCollectList").size());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void recreatedFeedShowsTheCollectList() {
        open(0, "[" + A + "," + B + "]");
        collectList();
        // the system re-creates the feed from its saved state, as after the process was stopped
        FragmentManager fm = page.getParentFragmentManager();
        Fragment.SavedState state = fm.saveFragmentInstanceState(page);
        Bundle args = page.getArguments();
        fm.beginTransaction().remove(page).commitNow();
        DramaRecommendFragment again = new DramaRecommendFragment();
        again.setArguments(args);
        again.setInitialSavedState(state);
        fm.beginTransaction().add(again, "DramaRecommendFragment").commitNow();
        // The new instance must rebuild its tabs before the collect tab can be tapped.
        Page.await(() -> ((ViewPager2) again.mRootView.findViewById(R.id.view_pager)).getAdapter() != null);
        click(again.mRootView, R.id.tab_drama);
        Page.await(() -> {
            // Child fragments are searched by type; passing needs the restored collect list to
            // show both rows again.
            for (Fragment f : again.getChildFragmentManager().getFragments())
                if (f instanceof DramaCollectList && f.getView() != null)
                    return ((RecyclerView) f.getView().findViewById(R.id.recycler_view)).getChildCount() == 2;
            return false;
        });
    }

    @Test
    public void secondOpenFailsAndReturnFromPlayerRefreshesCollectList() {
        open(0, "[" + A + "]");
        tool.openDramaRecommend(String.format(OPTIONS, 0));
        // A second open while the screen is up is refused and reported as openDramaRecommendFail.
        Page.await(() -> !Page.listener("openDramaRecommendFail").isEmpty());
        RecyclerView list = collectList();
        Page.await(() -> list.getChildCount() == 1);
        // A's progress is raised to episode 5 in the page's answer before the player opens, so a
        // fetch on return is visible.
        Page.answers.put("getCollectList", "[" + A.replace("\"currentEpisode\":2", "\"currentEpisode\":5") + "]");
        tool.openDramaDetailVC("{\"drama_id\":3}");
        Page.await(() -> EldeTorTool.mNewMediaFragment != null);
        tool.closeDramaDetailVC("{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After the player closes, the row shows episode 5, so the collect list was fetched again.
        Page.await(() -> "观看至第5集".equals(text(list.getChildAt(0), R.id.tv_progress)));
    }
}
