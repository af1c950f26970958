/*
 * An activity that only runs the base onCreate, plus a static helper that fakes a single tap at
 * given screen coordinates.
 */
package com.eldetor.zjjuzhou;

import android.app.Instrumentation;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 在后台线程中向 (x, y) 注入一次按下/抬起的触摸事件
    public static void simulateClick(final float x, final float y) {

        // Instrumentation.sendPointerSync waits for the event to be handled and may not be called
        // from the main thread, so the injection runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Instrumentation inst = new Instrumentation();
                long downTime = SystemClock.uptimeMillis();
                // Both events share downTime so they form one gesture; the up event takes the
                // current uptime as its event time.
                inst.sendPointerSync(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
                inst.sendPointerSync(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            }
        }).start();

    }
}
