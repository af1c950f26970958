/*
 * Fetches a splash ad in two steps: loadAd stores the target container and starts a fetch without
 * showing anything, and the listener shows the ad in that container once onADLoaded fires. Every
 * listener event is passed to SJActivity.callBack under the key "test" as a JSON object with msg
 * and func fields. The ad and container are static, so a second load replaces both, even while the
 * first is still loading.
 */
package com.mitario.duanjumodule.gdt;

import android.content.Context;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class SJGDTSplashAd {
    private static SplashAD splashAD;
    private static ViewGroup mViewGroup;
    public static void loadSplashAd(final Context context, ViewGroup viewGroup) {
        loadAd(context, viewGroup);
    }

    public static void loadAd(final Context context, ViewGroup viewGroup) {
        // Assigned before the fetch starts so the container is already set when onADLoaded reads
        // it.
        mViewGroup = viewGroup;
        splashAD = new SplashAD(context, "YOUR_SPLASH_POS_ID", getSplashADListener());
        splashAD.fetchAdOnly();
    }

    private static SplashADListener getSplashADListener() {
        return new SplashADListener() {

            @Override
            public void onADDismissed() {
                callback("","onADDismissed");
            }

            @Override
            public void onNoAD(AdError adError) {
                // Only onNoAD carries a message; every other event sends an empty msg.
                callback(adError.getErrorMsg(),"onNoAD");
            }

            @Override
            public void onADPresent() {
                callback("","onADPresent");
            }

            @Override
            public void onADClicked() {
                callback("","onADClicked");
            }

            @Override
            public void onADTick(long l) {
                // The tick argument is dropped, so every tick sends the same callback.
                callback("","onADTick");
            }

            @Override
            public void onADExposure() {
                callback("","onADExposure");
            }

            @Override
            public void onADLoaded(long l) {
                splashAD.getECPM();
                callback("","onADLoaded");
                // The ad was only fetched; show it once loading has finished.
                splashAD.showAd(mViewGroup);
            }
        };
    }


    /**
     * Builds a new JSON object for each event, so separate callbacks never share one object.
     */
    private static void callback(String msg,String func){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("msg",msg);
        jsonObject.put("func",func);
        SJActivity.callBack("test",jsonObject);
    }

}
