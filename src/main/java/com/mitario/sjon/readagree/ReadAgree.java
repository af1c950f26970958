/*
 * Reports whether the privacy agreement was accepted by reading a boolean from private
 * SharedPreferences through the current activity context. With no context or no stored value it
 * answers false.
 */
package com.mitario.sjon.readagree;

import android.content.Context;

import com.eldetor.zjjuzhou.SJActivity;

/**
 * 隐私协议同意状态：存于 SharedPreferences "read_agree" 的 "isReadAndAgree"
 */
public class ReadAgree {
    public static final String PREF_NAME = "read_agree";
    public static final String KEY_AGREE = "isReadAndAgree";

    public static boolean isReadAndAgree() {
        Context context = SJActivity.getCurrentContext();
        return context != null && context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AGREE, false);
    }
}
