/*
 * Shows a vertically paged feed of recommended videos, fetched ten at a time through AppServer and
 * parsed from org.json into NewVideoInfo objects that fill VideoRecommendPagerAdapter. Constructor
 * options go through applyOptions, are saved in onSaveInstanceState and re-applied in onCreate, so
 * a recreated fragment keeps its share, comment and login settings. A page change takes effect
 * only once a drag settles to idle: the adapter stops the old video and plays the new one, and the
 * next page is requested when fewer than three items remain. Collect, comment and share events go
 * to the DramaRecommendFragment instance captured in onViewCreated.
 */
package com.mitario.duanjumodule.recommend;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.server.AppServer;
import com.mitario.duanjumodule.share.ShareDialog;
import com.mitario.duanjumodule.video.NewVideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Serves as the pager adapter's action listener and the comment dialog's listener; initViewPage2
 * and openComment register it with `this`.
 */
public class VideoRecommendFragment extends Fragment implements 
        VideoRecommendPagerAdapter.OnVideoActionListener,
        VideoCommentDialog.OnCommentActionListener {
    /**
     * Passed to setOffscreenPageLimit, so one page on each side of the visible one is kept.
     */
    public final  int KEEP_VIDEO_NUMBER = 1;
    // 控件
    private ViewPager2 viewPager2;
    private View rootView; // 保存fragment根视图
    
    // 数据
    private VideoRecommendPagerAdapter adapter;
    private Context mContext;
    /**
     * Blocks overlapping requests; it is set before the request and cleared only inside the
     * UI-thread blocks of the success and error callbacks.
     */
    private boolean isLoading = false;
    /**
     * Raised by loadMoreVideos and reset by initVideos, but the request sends page instead; this
     * value only appears in the success log.
     */
    private int mCurrentPage = 1;
    private final List<NewVideoInfo> mVideoList = new ArrayList<>(); // 维护的视频列表
    private DramaRecommendFragment mDramaRecommendFragment;
    private boolean mIsOpenComment = false;
    private boolean mIsOpenWxShare = false;
    ShareDialog mShareDialog;
    /**
     * The page number actually sent; it starts at 1 and advances only on a response with code 0,
     * so a failed request asks for the same page next time.
     */
    private int page = 1;
    private boolean isDragging = false; // 是否正在拖动
    /**
     * -1 means no selection is waiting; a position selected during a drag is stored here and
     * consumed when scrolling returns to idle.
     */
    private int pendingPosition = -1; // 待处理的位置
    private boolean mShengheMode; // 审核模式
    private VideoCommentDialog mVideoCommentDialog;
    private int mOpenOneKeyLogin;
    /**
     * Template for the share dialog; openShare clones it for each video, so the stored copy keeps
     * its original contentUrl.
     */
    private JSONObject mShareInfo;
    /**
     * Kept so onSaveInstanceState can serialise the options and onCreate can re-apply them.
     */
    private JSONObject mMyOptions;
    
    /**
     * 构造函数，接收配置参数
     * @param options 配置选项JSON对象
     */
    public VideoRecommendFragment(JSONObject options,boolean shengheMode) {
        // Options are applied at once; an instance rebuilt through the no-argument constructor
        // gets them back in onCreate from saved state.
        Log.i("VideoRecommendFragment", "VideoRecommendFragment 构造函数");
        applyOptions(options, shengheMode);
    }

    private void applyOptions(JSONObject options, boolean shengheMode) {
        // With null options every flag reads as 0 or false and mShareInfo stays null, so openShare
        // only logs an error.
        if(options==null){
            options=new JSONObject();
        }
        mMyOptions=options;
        this.mIsOpenWxShare = options.getIntValue("isOpenWxShare")==1;
        this.mIsOpenComment = options.getIntValue("isOpenComment")==1;
        if(options.containsKey("shareInfo")){
            this.mShareInfo=options.getJSONObject("shareInfo");
        }
        this.mOpenOneKeyLogin=options.getIntValue("openOneKeyLogin");
        this.mShengheMode = shengheMode;
    }
    
    public VideoRecommendFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys are written together in onSaveInstanceState, so the presence of
        // recommendOptions means the boolean is there too.
        if (savedInstanceState != null && savedInstanceState.containsKey("recommendOptions")) {
            applyOptions(JSONObject.parseObject(savedInstanceState.getString("recommendOptions")),
                    savedInstanceState.getBoolean("recommendShengheMode"));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when options were never applied, as with the no-argument constructor
        // and no saved state.
        if (mMyOptions != null) {
            outState.putString("recommendOptions", mMyOptions.toJSONString());
            outState.putBoolean("recommendShengheMode", mShengheMode);
        }
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_recommend_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView must be set before initUI, because initViewPage2 finds the pager through it.
        rootView = view; // 保存fragment根视图
        
        // 获取当前活动的实例
        mDramaRecommendFragment = DramaRecommendFragment.getCurrentInstance();
        // mContext and mDramaRecommendFragment must both be set before initUI and initVideos,
        // which pass the context to the adapter and read collect state during parsing.
        mContext = getContext();
        
        // 初始化控件
        initUI();
        
        // 加载数据
        initVideos();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // 暂停播放
        if (adapter != null) {
            // Playback only stops here; onResume does not restart it, so a video plays again only
            // after the next settled page change.
            adapter.stopCurrentVideo();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // 不在onResume中自动重启播放
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 释放播放器资源
        if (adapter != null) {
            // The adapter field is not cleared, so onDestroy calls releaseAllPlayers again on the
            // same adapter.
            adapter.releaseAllPlayers();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("VideoRecommendFragment", "Fragment销毁");
        
        // 释放所有播放器资源
        if (adapter != null) {
            adapter.releaseAllPlayers();
        }
        
        // 关闭所有对话框
        closeCommentDialog();
        closeShareDialog();
    }
    
    @Override
    public void onShareClick(NewVideoInfo videoInfo) {
        Log.i("VideoRecommendFragment", "收到分享点击回调: " + videoInfo.getTitle());
        
        openShare(videoInfo);
    }
    
    @Override
    public void onCommentClick(NewVideoInfo videoInfo) {
        Log.i("VideoRecommendFragment", "收到评论点击回调: " + videoInfo.getTitle());
        openComment(videoInfo);
    }


    
    @Override
    public void onCollectClick(NewVideoInfo videoInfo, boolean isCollected) {
        Log.i("VideoRecommendFragment", "收到收藏点击回调: " + videoInfo.getTitle() + ", 是否收藏: " + isCollected);
        
        // 更新收藏状态到Activity
        if (mDramaRecommendFragment != null) {
            // Collect state lives in DramaRecommendFragment; parseVideoList reads it back through
            // isVideoInCollectList, so items loaded later show the new value.
            mDramaRecommendFragment.updateCollectList(videoInfo, isCollected);
        }
        
    }

    @Override 
    public void onCommentSubmit(NewVideoInfo videoInfo, String comment) {
        Log.i("VideoRecommendFragment", "收到评论提交回调: " + videoInfo.getTitle() + ", 评论: " + comment);
        // currentIndex carries the episode number taken from urlInfo's sort, not a pager position.
        Map map = new HashMap();
        map.put("comment",comment);
        map.put("videoId",videoInfo.getVideoId());
        map.put("episodeId",videoInfo.getEpisodeId());
        map.put("currentIndex",videoInfo.getEpisodeNumber());
        map.put("videoTitle",videoInfo.getTitle());
        // This call reads mDramaRecommendFragment directly, with no null check, unlike onCollectClick.
        mDramaRecommendFragment.CallbackWeb(0, "menu", "comment", map, "评论成功：" + videoInfo.getTitle());

    }

    private void initUI() {
        Log.i("VideoRecommendFragment", "initUI 初始化UI");
        // 初始化ViewPager2
        initViewPage2();
    }
    
    private void initViewPage2() {
        // 初始化ViewPager2
        viewPager2 = rootView.findViewById(R.id.recommend_viewpager2);
        // 设置ViewPager2的布局方向为垂直
        viewPager2.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        
        // 设置预加载页面数量
        viewPager2.setOffscreenPageLimit(KEEP_VIDEO_NUMBER);
        
        // 设置适配器
        adapter = new VideoRecommendPagerAdapter(mContext);
        // The listener and fragment reference are set before setAdapter, so they are in place
        // before any page is bound.
        adapter.setOnVideoActionListener(this);
        adapter.setFragment(this); // 设置Fragment引用
        viewPager2.setAdapter(adapter);
        
        // 注册页面变化回调，实现播放控制
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                
                // Selections made while not dragging, including the first selection of position 0
                // when data arrives, are ignored here; loadVideos starts the first video itself.
                Log.d("VideoRecommendFragment", "切换到第" + position + "个视频，总数: " + mVideoList.size());
                
                // 记录待处理的位置
                if (isDragging) {
                    pendingPosition = position;
                }
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // A swipe from item 4 to 5 goes DRAGGING, then SETTLING, which leaves isDragging
                // true, so onPageSelected(5) is stored and acted on only at IDLE.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    // 开始拖动
                    isDragging = true;
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // 拖动结束
                    isDragging = false;
                    
                    // 处理待处理的位置
                    if (pendingPosition != -1) {
                        Log.i("VideoRecommendFragment", "initViewPage2 onPageScrollStateChanged 处理待选位置: " + pendingPosition);
                        
                        // 停止当前播放
                        adapter.stopCurrentVideo();
                        
                        // 播放新页面
                        adapter.playVideo(pendingPosition);
                        
                        // 判断是否需要加载更多
                        if (pendingPosition >= mVideoList.size() - 3) {
                            // With 10 items loaded, settling on position 7 (7 >= 10 - 3) requests
                            // the next page; loadMoreVideos returns at once if a request is still
                            // running.
                            loadMoreVideos();
                        }
                        
                        // 重置待处理位置
                        pendingPosition = -1;
                    }
                }
            }
        });
    }
    
    /**
     * 初始化视频列表
     */
    private void initVideos() {
        mCurrentPage = 1;
        loadVideos(false);
    }
    
    /**
     * 加载更多视频
     */
    private void loadMoreVideos() {
        // The check comes before the increment, so a skipped call does not advance mCurrentPage.
        if (isLoading) return;
        mCurrentPage ++;
        loadVideos(true);
    }

    /**
     * 从服务器加载视频
     */
    private void loadVideos(boolean append) {
        if (isLoading) return;
        isLoading = true;
        
        if (append) {
            // 显示加载更多指示器
            showLoadingIndicator(true);
        }


        String url ;

        // mShengheMode chooses between two endpoints that take the same parameters and are parsed
        // the same way.
        if(mShengheMode){
            url = "web/video/shuaShuaReviewVideo";
        }else{
            url= "web/video/shuashuaVideo";
        }

        Map<String, String> params = new HashMap<>();
        // pageSize is fixed at 10, which is the batch size the load-more threshold of three is
        // measured against.
        params.put("page", String.valueOf(page));
        params.put("pageSize", "10");

        AppServer.get(url,null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject response) {
                Log.i("VideoRecommendFragment", "loadVideos 成功获取推荐短剧: page=" + mCurrentPage);
                
                // The callback can arrive after the fragment is detached; with no activity it
                // returns before touching any view.
                if(getActivity()==null){
                    return;
                }

                (getActivity()).runOnUiThread(() -> {
                    // The response is handled inside runOnUiThread, so list and adapter changes
                    // happen on the main thread; any JSON error falls into the catch below.
                    try {
                        // 检查响应码
                        if (response.getInt("code") == 0) {
                            // page advances before the data is parsed, so a code-0 response with a
                            // malformed data object still moves on to the next page.
                            page++;
                            // 获取数据部分
                            org.json.JSONObject data = response.getJSONObject("data");

                            // 获取视频列表
                            org.json.JSONArray videoArray = data.getJSONArray("list");

                            // 解析视频数据
                            List<NewVideoInfo> newVideos = parseVideoList(videoArray);

                            // On append the adapter and mVideoList each receive newVideos through
                            // separate calls; the load-more check and refreshCurrentVideoStatus
                            // index mVideoList by pager position.
                            if (append) {
                                // 添加到适配器
                                adapter.addVideoList(newVideos);
                              
                                // 添加到维护的列表中
                                mVideoList.addAll(newVideos);
                                
                                // 隐藏加载指示器
                                showLoadingIndicator(false);
                            } else {
                                // 初始加载，设置数据
                                mVideoList.clear();
                                mVideoList.addAll(newVideos);
                                // An initial load replaces the list contents and hands mVideoList
                                // itself to the adapter.
                                adapter.setVideoList(mVideoList);
                                
                                // 自动播放第一个视频
                                if (!mVideoList.isEmpty()) {
                                    // Posted to the pager so it runs after the new data is
                                    // applied; position 0 must be started here because the page
                                    // callback plays only after a drag.
                                    viewPager2.post(() -> adapter.playVideo(0));
                                }
                            }
                            
                            Log.i("VideoRecommendFragment", "成功加载" + newVideos.size() + "个推荐短剧，当前总数：" + mVideoList.size());
                        } else {
                            Log.e("VideoRecommendFragment", "loadVideos 获取推荐短剧错误: " + response);
                            
                            if (append) {
                                // 隐藏加载指示器
                                showLoadingIndicator(false);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("VideoRecommendFragment", "loadVideos 数据解析失败", e);
                        
                        if (append) {
                            // 隐藏加载指示器
                            showLoadingIndicator(false);
                        }
                    }
                    
                    // Runs after success, a non-zero code or a parse failure alike, so a later
                    // scroll can start another load.
                    isLoading = false;
                });
            }

            @Override
            public void onError(String error) {
                Log.e("VideoRecommendFragment", "loadVideos 获取推荐短剧失败: " + error);
                
                if(getActivity()==null){
                    return;
                }

                (getActivity()).runOnUiThread(() -> {
                    // Because the error path also clears isLoading, a failed load-more can be
                    // retried by the next settled page change.
                    if (append) {
                        // 隐藏加载指示器
                        showLoadingIndicator(false);
                    }
                    
                    isLoading = false;
                });
            }
        });
    }

    /**
     * 解析视频列表数据
     */
    private List<NewVideoInfo> parseVideoList(org.json.JSONArray array) {
        // Items without urlInfo are logged and skipped, so the result can be shorter than the
        // array. One try covers the whole loop: if item 6 lacks a required field such as filiNum,
        // getString throws and the items already added before it are returned.
        List<NewVideoInfo> videoList = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                org.json.JSONObject item = array.getJSONObject(i);
                
                // 创建视频对象
                NewVideoInfo video = new NewVideoInfo();
                video.setVideoId(item.getInt("id"));
                video.setTitle(item.getString("name"));
                video.setCoverImageUrl(item.getString("cover"));

                video.setTotalEpisodeNumber(item.getInt("episodeNum"));
                video.setDescription(item.getString("introduce"));
                video.setCategoryName(item.getString("categoryName"));
                video.setType(item.getInt("type"));
                video.setIsEnd(item.getInt("isEnd")==1);  // 是否完结 0-否 1-是
                video.setFiliNum(item.getString("filiNum"));
                video.setSubscript(item.getInt("subscript"));// 角标类型

                // 解析标签
                if (item.has("tags") && !item.isNull("tags")) {
                    video.setTags(item.getJSONArray("tags"));
                }

                // 处理urlInfo - 单个视频引用而不是数组
                if (item.has("urlInfo") && !item.isNull("urlInfo")) {
                    org.json.JSONObject urlInfo = item.getJSONObject("urlInfo");

                    // 设置视频播放地址
                    video.setVideoUrl(urlInfo.getString("url"));
                    video.setEpisodeId(urlInfo.getInt("id"));
                    // sort becomes the episode number that comment and share callbacks later send
                    // as currentIndex.
                    video.setEpisodeNumber(urlInfo.getInt("sort"));
                    
                    // 直接设置点赞和收藏状态
                    video.setLiked(false);
                    // mDramaRecommendFragment comes from DramaRecommendFragment.getCurrentInstance() in
                    // onViewCreated. Parsing calls it for every item that has urlInfo.
                    boolean isCollected = mDramaRecommendFragment.isVideoInCollectList(video.getVideoId());
                    video.setCollected(isCollected);

                    // 处理排名信息
                    if (item.has("rankSort") && !item.isNull("rankSort")) {
                        int rank = item.getInt("rankSort");
                        // A rankSort of 3 stores position 3 and reads rankType; 0 or below, or a
                        // missing or null rankSort, stores position 0 and type -1 without reading
                        // rankType.
                        if (rank > 0) {
                            video.setRankingPosition(rank);
                            
                            // 设置排名类型
                            int rankType = item.getInt("rankType");
                            video.setRankingType(rankType);
                        } else {
                            video.setRankingPosition(0);
                            video.setRankingType(-1);
                        }

                        Log.i("VideoRecommendFragment", "解析视频: " + video.getTitle() + 
                                  ", ID: " + video.getVideoId() + 
                                  ", 排名: " + rank + 
                                  ", 类型: " + video.getRankingType() + 
                                  ", 类型名称: " + video.getRankingNameType());
                    } else {
                        video.setRankingPosition(0);
                        video.setRankingType(-1);
                    }

                    // 读取displayType字段：1=横屏
                    int displayType = item.getInt("displayType");

                    // displayType is required; only the value 1 enables landscape, and any other
                    // value gives portrait.
                    video.setSupportLandscape(displayType == 1);

                    
                    videoList.add(video);
                } else {
                    Log.e("VideoRecommendFragment", "视频 " + video.getTitle() + " 没有找到播放地址");
                }
            }
        } catch (Exception e) {
            // The catch returns whatever was parsed so far instead of an empty list.
            Log.e("VideoRecommendFragment", "解析视频列表失败", e);
        }
        return videoList;
    }

    /**
     * 打开分享对话框
     */
    private void openShare(NewVideoInfo videoInfo) {
        Log.i("VideoRecommendFragment", "openShare 打开分享对话框");
      

        // Sharing needs a non-empty shareInfo template from the options; otherwise the click only
        // logs an error.
        if (mShareInfo != null && !mShareInfo.isEmpty()) {
            // The template is cloned so the per-video fields do not overwrite mShareInfo, and
            // contentUrl is read from the original so each share appends the id just once, e.g.
            // "&id=42" for video 42; the "&" form expects the template URL to carry a query string
            // already.
            JSONObject shareInfo = mShareInfo.clone();

            String contentUrl = mShareInfo.getString("contentUrl");
            shareInfo.put("title",videoInfo.getTitle());
            shareInfo.put("description",videoInfo.getDescription());
            // A fixed suffix is appended to the cover URL for the share thumbnail.
            shareInfo.put("thumb",videoInfo.getCoverImageUrl()+"~tplv-mi5lmem2zc-crop:400:400.image");
            shareInfo.put("contentUrl",contentUrl+"&id="+videoInfo.getVideoId());
            
            Log.i("VideoRecommendFragment", "openShare 分享信息: " + shareInfo.toString());
            
            // 创建分享对话框并显示
            if(mShareDialog==null){
                // The dialog is created once, with the first shared video's id and episode number,
                // and then reused; later videos change it only through setShareInfo.
                mShareDialog = new ShareDialog(mContext,videoInfo.getVideoId(),videoInfo.getEpisodeNumber());
            }
            // A showing dialog is dismissed before the new info is set and it is shown again.
            if(mShareDialog.isShowing()){
                mShareDialog.dismiss();
            }
            mShareDialog.setShareInfo(shareInfo);
            mShareDialog.show();

            // 设置分享事件监听器
            mShareDialog.setShareListener(new ShareDialog.ShareListener() {
                @Override
                public void onShare(String Type, int videoId, int episodeNumber) {
                    Log.i("VideoRecommendFragment", "分享事件: 类型=" + Type + ", 视频ID=" + videoId + ", 集数=" + episodeNumber);
                    // The map takes its ids from the captured videoInfo, not from the videoId and
                    // episodeNumber arguments.
                    Map map = new HashMap();
                    map.put("shareType",Type);
                    map.put("videoId",videoInfo.getVideoId());
                    map.put("episodeId",videoInfo.getEpisodeId());
                    map.put("currentIndex",videoInfo.getEpisodeNumber());
                    mDramaRecommendFragment.CallbackWeb(0, "menu", "shareClick", map, "分享成功：" + videoInfo.getTitle());
                }    
            });
        } else {
            // 没有分享信息
            Log.e("VideoRecommendFragment", "openShare 分享信息为空");
        }
    }

    void closeShareDialog(){
        // The reference is dropped only when the dialog is showing; openComment builds a new
        // dialog for each video.
        if(mShareDialog!=null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }
    }


    /**
     * 刷新当前播放视频的状态（收藏、喜欢等）
     */
    public void refreshCurrentVideoStatus() {
        // Returns early before the view is built, and when the pager position has no matching
        // entry in mVideoList.
        if (adapter == null || viewPager2 == null) {
            Log.w("VideoRecommendFragment", "refreshCurrentVideoStatus: adapter或viewPager2为空");
            return;
        }

        int currentPosition = viewPager2.getCurrentItem();
        if (currentPosition < 0 || currentPosition >= mVideoList.size()) {
            return;
        }

        NewVideoInfo currentVideo = mVideoList.get(currentPosition);
        if (currentVideo != null) {
            Log.i("VideoRecommendFragment", "refreshCurrentVideoStatus: 刷新视频状态 - " + currentVideo.getTitle());
            // 通知adapter刷新当前ViewHolder的UI
            adapter.refreshCurrentViewHolderUI(currentPosition);
        }
    }

    private void openComment(NewVideoInfo videoInfo) {
        Log.i("NewMediaFragment", "openComment 打开评论对话框");
        
        // 创建评论对话框并显示
        if(mVideoCommentDialog!=null && mVideoCommentDialog.isShowing()){
            mVideoCommentDialog.dismiss();
        }
        // A new dialog is built on every call with the clicked video and mOpenOneKeyLogin;
        // submitted comments come back through onCommentSubmit.
        mVideoCommentDialog = new VideoCommentDialog(mContext, videoInfo, mOpenOneKeyLogin);
        mVideoCommentDialog.setOnCommentActionListener(this);
        mVideoCommentDialog.show();
        
    }
    void closeCommentDialog(){
        // The reference is dropped only when the dialog is showing; openComment builds a new
        // dialog for each video.
        if(mVideoCommentDialog!=null && mVideoCommentDialog.isShowing()) {
            mVideoCommentDialog.dismiss();
            mVideoCommentDialog = null;
        }
    }
    /**
     * 显示或隐藏加载指示器
     */
    private void showLoadingIndicator(boolean show) {
        // Only logs; the append branches still call it in pairs, showing before the request and
        // hiding in every outcome.
        Log.i("VideoRecommendFragment", "showLoadingIndicator 显示加载指示器: " + show);
    }
    /**
     * These getters expose flags parsed in applyOptions; all read false on an instance that never
     * had options applied.
     */
    public boolean IsOpenWxShare() {
        return mIsOpenWxShare;
    }
    public boolean IsOpenComment() {
        return mIsOpenComment;
    }
    public boolean getShenHeMode() {
        return mShengheMode;
    }
}
