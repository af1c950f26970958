/*
 * Wraps an existing Instrumentation. Activity launches pass through execStartActivity, which logs
 * the intent and then runs the inherited launch logic. Lifecycle callbacks and finish are
 * forwarded to the wrapped instance. Any Instrumentation method not overridden here runs this
 * object's own inherited code, not the wrapped object's.
 */
package com.mitario.kwxshare.uzWx.method;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * 代理 ActivityThread 原有的 Instrumentation：拦截并记录页面启动(如打开微信)，
 * 启动仍由 Instrumentation 自身完成；页面生命周期和 finish 交给原对象
 */
public class InstrumentationProxy extends Instrumentation {
    private static final String TAG = "InstrumentationProxy";
    /**
     * mBase receives every forwarded call unguarded, so the constructor must be given a non-null
     * instance.
     */
    private final Instrumentation mBase;

    public InstrumentationProxy(Instrumentation base) {
        mBase = base;
    }

    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                            Intent intent, int requestCode, Bundle options) {
        Log.i(TAG, "execStartActivity: " + intent);
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // Each lifecycle override passes the call straight through, so any handling the wrapped
        // instance has for that stage still runs.
        mBase.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        mBase.callActivityOnStart(activity);
    }

    @Override
    public void callActivityOnRestart(Activity activity) {
        mBase.callActivityOnRestart(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        mBase.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        mBase.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        mBase.callActivityOnStop(activity);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        mBase.callActivityOnDestroy(activity);
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        mBase.finish(resultCode, results);
    }
}
