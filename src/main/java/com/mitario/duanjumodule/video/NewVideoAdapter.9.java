package com.mitario.duanjumodule.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.ads.NewSJFeedAd2;
import com.mitario.duanjumodule.eventManager.OrientationChangeListener;
import com.mitario.duanjumodule.eventManager.OrientationEventManager;
import com.mitario.duanjumodule.utils.UIUtils;
import java.util.Objects;

public class NewVideoAdapter extends RecyclerView.Adapter<NewBaseViewHolder> {

    private final Context mContext;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private NewMediaFragment fragment;
    private ViewPager2 mViewPager2;

    /**
     * View holder for an in-feed ad page. It loads and shows a NewSJFeedAd2 ad, retries a failed
     * load once, and re-lays itself out when the screen orientation changes. Delayed work for this
     * holder runs through mAdLoadHandler, one Runnable at a time.
     */
    class AdViewHolder extends NewBaseViewHolder implements NewSJFeedAd2.OnAdCallbackListener,OrientationChangeListener {
        private NewAdVideoInfo mAdInfo;
        FrameLayout adContainer;
        NewSJFeedAd2 newSJFeedAd2;
        /**
         * Counts failed loads for this holder. The shown code never resets it, so each holder gets
         * at most one retry.
         */
        int tryIndex = 0;
        boolean loadAdSuccess = false;

        Handler mAdLoadHandler = new Handler(Looper.getMainLooper());

        Runnable mAdLoadRunnable;

        private int mPosition;

        private float mAdWidth = 0.0F;
        private float mAdHeight = 0.0F;

        LinearLayout topBar;

        LinearLayout landscapeContainer;
        FrameLayout adContainerParent;

        /**
         * Orientation the ad was last shown in. showAd compares against it to decide whether to
         * delay showing.
         */
        boolean adScreenTypeIsLandscape = false;

        @Override
        public void onAdLoadSuccess() {
            // A load can finish after the holder is unbound. Without a fragment there is no
            // current position to compare against, so the ad is not shown.
            if (fragment == null) {
                Log.e("NewVideoAdapter", "onAdLoadSuccess: fragment为空，无法处理广告加载成功");
                return;
            }
            // The flag is set even when this page is not on screen. playVideo can then show the ad
            // later without reloading it.
            loadAdSuccess = true;
            // Only the page the user is on shows the ad at once. An off-screen page keeps it
            // loaded until playVideo is called.
            if (mPosition == fragment.getCurrentPosition()) {
                Log.i("NewVideoAdapter", "onAdLoadSuccess 广告加载成功，位置: " + mPosition);
                showAd();
            } else {
                Log.w("NewVideoAdapter", "onAdLoadSuccess 广告加载成功，但不是当前显示位置，位置: " + mPosition + ", 当前位置: " + fragment.getCurrentPosition());
            }
        }

        @Override
        public void onAdRenderSuccess(View adView, float width, float height, boolean isLandScreen) {
            Log.i("NewVideoAdapter", "onAdRenderSuccess 广告渲染成功，位置: " + mPosition + ", 宽度: " + width + ", 高度: " + height);
            
            // The rendered size is stored before initPlayerSize so the resize logic sees it.
            this.mAdWidth = width;
            this.mAdHeight = height;
            initPlayerSize();
        }

        @Override
        public void onGetEcpmSuccess(JSONObject jsonObject) {
            // This dereferences fragment without a null check, unlike the other callbacks.
            fragment.callbackWeb(0, "myVideo", "getEcpm", jsonObject, "获取信息流广告收益");
        }

        @Override
        public void onAdError(int code, String message) {
            Log.e("NewVideoAdapter", "onAdError 广告加载失败，位置: " + mPosition + ", 错误码: " + code + ", 错误信息: " + message);
            loadAdSuccess = false;
            reTryLoadAd();
        }

        private void switchToPortrait() {
            if (fragment == null) {
                Log.e("NewVideoAdapter", "switchToPortrait: fragment为空，无法切换到竖屏模式");
                return;
            }

            // If the fragment does not take the switch (returns false), orientation listeners are
            // notified directly so they still return to portrait.
            if (!fragment.switchToLandscapeMode(false)) {
                OrientationEventManager.getInstance().notifyOrientationChanged(false);
            }
        }

        public void playVideo(String type) {
            Log.i("NewVideoAdapter", "playVideo: 开始播放广告，位置: " + mPosition);
            
            // A page whose ad never loaded is skipped in the direction the user was moving. Any
            // type other than "next" or "prev" leaves the user on this page.
            if (!loadAdSuccess) {
                Log.e("NewVideoAdapter", "playVideo 广告加载失败，无法播放广告");
                if (Objects.equals(type, "next")) {
                    autoMoveNext();
                } else if (Objects.equals(type, "prev")) {
                    autoMovePrev();
                }
                return;
            }
            
            // 显示广告
            showAd();

        }

        void showAd(){
            if (newSJFeedAd2 == null) {
                Log.i("NewVideoAdapter", "showFeedAd: 广告对象为空，无法显示广告, 位置: " + mPosition);
                return;
            }
            
            // 清除之前可能存在的广告视图
            adContainer.removeAllViews();
            
            // The mode is read once here. The delayed Runnable shows the ad in this mode even if
            // the orientation changes again within the 300 ms.
            boolean isLandscapeMode = fragment.isLandscapeMode();
            boolean needDelay = false;

            // 屏幕方向与上次展示时不同，延迟展示
            if (isLandscapeMode != adScreenTypeIsLandscape) {
                needDelay = true;
            }

            Log.i("NewVideoAdapter", "showFeedAd: 显示广告，位置: " + mPosition + ", 是否开启延迟: " + needDelay + ", 是否横屏: " + isLandscapeMode);
            if (needDelay) {
                if (mAdLoadHandler == null) {
                    // clearPlayer sets the handler to null, so a holder that is reused after
                    // clearing needs a new one before posting.
                    mAdLoadHandler = new Handler(Looper.getMainLooper());
                    Log.w("NewVideoAdapter", "mAdLoadHandler为空，重新创建");
                }
                // This replaces any earlier pending Runnable in the field. clearPlayer and
                // handleOrientationChange can then cancel only this latest one.
                mAdLoadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("NewVideoAdapter", "showFeedAd 延迟显示广告，位置: " + mPosition + ", 是否横屏: " + isLandscapeMode);

                        initPlayerSize();
                        newSJFeedAd2.showFeedAd(adContainer,isLandscapeMode);
                        adContainer.setForegroundGravity(Gravity.CENTER);

                        // The shown orientation is recorded only once the delayed show has
                        // actually run.
                        adScreenTypeIsLandscape = isLandscapeMode;
                    }
                };
                if (mAdLoadHandler != null) {
                    mAdLoadHandler.postDelayed(mAdLoadRunnable, 300);
                }
            } else {
                
                initPlayerSize();
                
                newSJFeedAd2.showFeedAd(adContainer,isLandscapeMode);
                adContainer.setForegroundGravity(Gravity.CENTER);

                adScreenTypeIsLandscape = fragment.isLandscapeMode();
            }

        }

        /**
         * Releases the ad and resets the holder for reuse. After this, loads and retries find a
         * null ad or handler and do nothing.
         */
        public void clearPlayer() {
            Log.i("NewVideoAdapter", "clearPlayer 清除广告播放器资源，位置: " + mPosition);
            
            if (newSJFeedAd2 != null) {
                newSJFeedAd2.destroyAd(); // 清除广告
                newSJFeedAd2 = null;
            }
            
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            
            mAdInfo = null;
            // With -1 the position never matches the current item, so any late callback will not
            // show an ad or move the pager.
            mPosition = -1;
            
            if (mAdLoadRunnable != null && mAdLoadHandler != null) {
                mAdLoadHandler.removeCallbacks(mAdLoadRunnable);
            }
            mAdLoadRunnable = null;
            // Once the handler is null, reTryLoadAd posts nothing until showAd or
            // handleOrientationChange creates a new handler.
            mAdLoadHandler = null;
        }

        private void autoMoveNext() {
            if (fragment == null) {
                return;
            }
            
            if (mViewPager2 == null) {
                return;
            }
            
            // The pager moves only if the user is still on this page. A late failure on a page
            // already scrolled away does not jump the pager.
            if (mViewPager2.getCurrentItem() == mPosition) {
                int nextPosition = mPosition + 1;
                // If this ad is the last item, the user stays on it. There is no wrap-around.
                if (nextPosition < getItemCount()) {
                    Log.i("NewVideoAdapter", "autoMoveNext 信息流广告展示失败，自动切换到下一集: " + nextPosition);
                    fragment.setCurrentItem(nextPosition, false);
                } else {
                    Log.i("NewVideoAdapter", "autoMoveNext 信息流广告展示失败，但已经是最后一集");
                }
            }
        }

        private void autoMovePrev() {
            if (fragment == null) {
                return;
            }
            
            if (mViewPager2 == null) {
                return;
            }
            
            if (mViewPager2.getCurrentItem() == mPosition) {
                int prevPosition = mPosition - 1;
                // If this ad is the first item, the user stays on it.
                if (prevPosition >= 0) {
                    Log.i("NewVideoAdapter", "autoMovePrev 信息流广告展示失败，自动切换到上一集: " + prevPosition);
                    fragment.setCurrentItem(prevPosition, false);
                } else {
                    Log.i("NewVideoAdapter", "autoMovePrev 信息流广告展示失败，但已经是第一集");
                }
            }
        }

        private void reTryLoadAd(){
            tryIndex ++;
            Log.i("NewVideoAdapter", "retryLoadAd 尝试加载广告，位置: " + mPosition + ", 尝试次数: " + tryIndex);
            
            // The first failure makes tryIndex 1 and retries. The second failure makes it 2 and
            // gives up.
            if (tryIndex > 1) {
                Log.e("NewVideoAdapter", "retryLoadAd 广告加载失败，超过最大尝试次数，位置: " + mPosition);
                return;
            }

            try {
                // The retry is posted 300 ms later instead of reloading straight from inside the
                // SDK's error callback.
                mAdLoadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (newSJFeedAd2 == null) {
                            Log.e("NewVideoAdapter", "retryLoadAd 广告加载失败，newSJFeedAd2为空");
                            return;
                        }
                        newSJFeedAd2.loadAd();
                    }
                };
                if (mAdLoadHandler != null) {
                    mAdLoadHandler.postDelayed(mAdLoadRunnable, 300);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "retryLoadAd 异常: " + e.getMessage());
            }
            
        }

        @Override
        public void onOrientationChanged(boolean isLandscape) {
            // Orientation events can arrive on any thread. View and handler work must run on the
            // main looper.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // 不在主线程时切回主线程处理
                uiHandler.post(() -> handleOrientationChange(isLandscape));
            } else {
                handleOrientationChange(isLandscape);
            }
        }

        private void handleOrientationChange(boolean isLandscape) {
            try {
                Log.i("NewVideoAdapter", "AdViewHolder[" + mPosition + "] 收到横竖屏切换事件: " + (isLandscape ? "横屏" : "竖屏"));
                
                // 使用防抖机制处理横竖屏切换
                if (mAdLoadHandler == null) {
                    mAdLoadHandler = new Handler(Looper.getMainLooper());
                }
                // 取消已有的Runnable，防止快速切换时队列冲突
                if (mAdLoadRunnable != null) {
                    mAdLoadHandler.removeCallbacks(mAdLoadRunnable);
                }
                // 延迟300ms重新加载广告
                mAdLoadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("NewVideoAdapter", "showFeedAd 延迟显示广告，位置: " + mPosition);
                        reloadAd();
                        // Resizing runs after reloadAd, so the new ad is fitted to the new
                        // orientation.
                        initPlayerSize();

                    }
                };
                if (mAdLoadHandler != null) {
                    mAdLoadHandler.postDelayed(mAdLoadRunnable, 300);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "AdViewHolder[" + mPosition + "] 处理横竖屏切换失败", e);
            }
        }

        /**
         * 横屏状态下调整广告容器大小和位置
         */
        private void resizeVideoInLandscapeMode() {
            if (adContainer == null) {
                Log.e("NewVideoAdapter", "adjustAdContainerHeight: adContainer为空，无法调整高度");
                return;
            }
            
            try {
                // 获取当前屏幕数据
                int[] screenSize = fragment.mScreenSize;
                int screenHeight = screenSize[1];
                int screenWidth = screenSize[0];
                if (adContainerParent != null) {
                    ViewGroup.LayoutParams layoutParams = adContainerParent.getLayoutParams();

                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;
                        // In landscape all margins on the parent are cleared so the ad can fill
                        // the screen.
                        mlp.topMargin = 0;
                        mlp.bottomMargin = 0;
                        mlp.leftMargin = 0;
                        mlp.rightMargin = 0;
                        adContainerParent.setLayoutParams(mlp);
                    }
                }

                // 获取广告内容的布局参数
                ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
                if (layoutParams != null) {
                    // 直接设置宽度高度为与父容器一致
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    adContainer.setLayoutParams(layoutParams);
                }
                
                // 设置内部内容的对齐方式，确保内容在容器中居中显示
                if (adContainer.getParent() instanceof FrameLayout) {
                    // This cast relies on the container's params already being FrameLayout params,
                    // which holds when its parent is a FrameLayout.
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) layoutParams;
                    if (contentParams == null) {
                        contentParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    contentParams.gravity = Gravity.CENTER;
                    adContainer.setLayoutParams(contentParams);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "调整横屏广告容器高度失败", e);
            }
        }

        /**
         * 竖屏状态下调整广告容器大小和位置
         */
        private void resizeVideoInPortraitMode() {
            if (adContainer == null) {
                Log.e("NewVideoAdapter", "adjustAdContainerHeight: adContainer为空，无法调整高度");
                return;
            }
            
            try {

                if (adContainerParent != null) {
                    ViewGroup.LayoutParams layoutParams = adContainerParent.getLayoutParams();

                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;
                        // 设置底部边距为60dp
                        mlp.bottomMargin = UIUtils.dpToPx(mContext, 60);

                        adContainerParent.setLayoutParams(mlp);
                    }
                }
                // 获取当前屏幕数据
                int[] screenSize = fragment.mScreenSize;
                Log.i("NewVideoAdapter", "resizeVideoInPortraitMode: 当前屏幕宽度: " + screenSize[0] + ", 高度: " + screenSize[1]);
                
                // 打印当前广告宽高
                Log.i("NewVideoAdapter", "resizeVideoInPortraitMode: 当前广告尺寸: 宽度: " + mAdWidth + ", 高度: " + mAdHeight);
                
                // 获取广告内容的布局参数
                ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();

                if (layoutParams != null) {
                    // 直接设置宽度高度为与父容器一致
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    adContainer.setLayoutParams(layoutParams);
                }
                
                // 设置内部内容的对齐方式，确保内容在容器中居中显示
                if (adContainer.getParent() instanceof FrameLayout) {
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) layoutParams;
                    if (contentParams == null) {
                        contentParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    contentParams.gravity = Gravity.CENTER;
                    adContainer.setLayoutParams(contentParams);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "调整竖屏广告容器高度失败", e);
            }
        }

        public void hideUIForPortrait() {
            // The visibility check avoids setting a visibility the view already has.
            if (topBar != null && topBar.getVisibility() != View.GONE) {
                topBar.setVisibility(View.GONE);
            }
        }

        public void showUIForPortrait() {
            if (topBar != null && topBar.getVisibility() != View.VISIBLE) {
                topBar.setVisibility(View.VISIBLE);
            }
        }
        public void showUIForLandscape() {
            if (landscapeContainer != null && landscapeContainer.getVisibility() != View.VISIBLE) {
                landscapeContainer.setVisibility(View.VISIBLE);
            }
        }
        public void hideUIForLandscape() {
            if (landscapeContainer != null && landscapeContainer.getVisibility() != View.GONE) {
                landscapeContainer.setVisibility(View.GONE);
            }
        }

    }
}
