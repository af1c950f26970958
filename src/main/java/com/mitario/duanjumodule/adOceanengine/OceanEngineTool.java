/*
 * Configures and starts the BDConvert conversion SDK from a Context. Launch events, play sessions
 * and OAID collection are switched on, and logging follows the version_debug boolean resource.
 * OAID and Android ID are supplied through SJActivity's static getters.
 */
package com.mitario.duanjumodule.adOceanengine;

import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;

public class OceanEngineTool {
    private static final String TAG = "OceanEngineTool";

    public static void init(Context context) {
        BDConvertConfig config = new BDConvertConfig();
        config.setAutoSendLaunchEvent(true);
        boolean debugEnable = context.getResources().getBoolean(R.bool.version_debug);
        Log.i(TAG, "init: 开始配置OceanEngine SDK，debug模式：" + debugEnable);
        config.setEnableLog(debugEnable); // 设置日志开关
        config.setPlaySessionEnable(true);
        config.setEnableOAID(true);
        Log.i(TAG, "init: 开始配置OceanEngine SDK，OaId采集：" + SJActivity.getOaIdReal());
        Log.i(TAG, "init: 开始配置OceanEngine SDK，AndroidId采集：" + SJActivity.getAndroidId());
        // Method references are passed rather than the values logged above, so the SDK reads
        // SJActivity's current IDs each time it asks for them.
        config.setCustomOaidCallback(SJActivity::getOaIdReal);
        config.setCustomAndroidIDCallback(SJActivity::getAndroidId);
        Log.i(TAG, "init: 开始初始化OceanEngine SDK");
        // Runs last so that every setting above is already in the config, and it also hands over
        // whatever activity SJActivity holds at this moment.
        BDConvert.INSTANCE.init(context, config, SJActivity.getCurrentActivity());
    }
}
