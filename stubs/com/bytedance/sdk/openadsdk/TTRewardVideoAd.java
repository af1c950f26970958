// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): a reward video; showing it reports show, video complete, reward, then close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public class TTRewardVideoAd {
    private final MediationBaseManager manager;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    TTRewardVideoAd(AdSlot slot) {
        manager = new MediationBaseManager(TTAdNative.ecpm(slot, 7));
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
        listener = l;
    }

    public MediationBaseManager getMediationManager() {
        return manager;
    }

    /**
     * This stub shows no video, and once shown the reward is always reported valid; in the real
     * SDK these events follow the user's viewing of a full-screen video.
     */
    public void showRewardVideoAd(Activity activity) {
        RewardAdInteractionListener l = listener;
        if (l == null) return;
        if (activity == null || activity.isFinishing()) {
            TTAdSdk.post(l::onVideoError);
            return;
        }
        Bundle extra = new Bundle();
        extra.putString("reward_extra_key_reward_name", "奖励");
        extra.putInt("reward_extra_key_reward_amount", 1);
        TTAdSdk.chain(l::onAdShow, l::onVideoComplete, () -> l.onRewardVerify(true, 1, "奖励", 0, ""),
                () -> l.onRewardArrived(true, 0, extra), l::onAdClose);
    }
}
