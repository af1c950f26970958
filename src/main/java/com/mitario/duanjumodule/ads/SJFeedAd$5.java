/*
 * Counts down a given span at a given interval, turning each tick's remaining milliseconds into
 * whole seconds and logging once the countdown ends.
 */
package com.mitario.duanjumodule.ads;

import android.os.CountDownTimer;
import android.util.Log;

class SJFeedAd$5 extends CountDownTimer {
    SJFeedAd$5(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        long time = millisUntilFinished / 1000;
    }

    @Override
    public void onFinish() {
        Log.i("SJFeedAd", "onFinish 广告倒计时结束");

    }
}
