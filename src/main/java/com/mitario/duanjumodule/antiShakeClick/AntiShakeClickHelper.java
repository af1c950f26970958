/*
 * Rate-limits repeated clicks per string key using a process-wide map from key to the time of the
 * last allowed click. canClick lets a click through when the key is new or its interval has
 * passed, and records the new time only in that case. getRemainingTime reads the same map without
 * changing it, and the two clear methods drop records so a key is allowed again at once.
 */
package com.mitario.duanjumodule.antiShakeClick;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 防抖动点击工具类
 * 防止快速重复点击
 */
public class AntiShakeClickHelper {
    
    private static final String TAG = "AntiShakeClickHelper";
    
    // 默认防抖间隔时间（毫秒）
    private static final long DEFAULT_INTERVAL = 1000;
    
    // 存储每个点击事件的最后点击时间
    private static final ConcurrentHashMap<String, Long> lastClickTimeMap = new ConcurrentHashMap<>();
    
    /**
     * 检查是否可以点击（使用默认间隔时间）
     * @param key 唯一标识，用于区分不同的点击事件
     * @return true-可以点击，false-点击过于频繁
     */
    public static boolean canClick(String key) {
        return canClick(key, DEFAULT_INTERVAL);
    }
    
    /**
     * 检查是否可以点击（自定义间隔时间）
     * @param key 唯一标识，用于区分不同的点击事件
     * @param intervalMs 防抖间隔时间（毫秒）
     * @return true-可以点击，false-点击过于频繁
     */
    public static boolean canClick(String key, long intervalMs) {
        long currentTime = System.currentTimeMillis();
        Long lastClickTime = lastClickTimeMap.get(key);
        
        // Example with a 1000 ms interval: last allowed at 5000, a call at 5400 is blocked, and a
        // call at 6000 is allowed and stores 6000 as the new time.
        if (lastClickTime == null || (currentTime - lastClickTime) >= intervalMs) {
            lastClickTimeMap.put(key, currentTime);
            Log.d(TAG, "允许点击: " + key);
            return true;
        }
        
        // A blocked call does not update the stored time, so the interval always counts from the
        // last allowed click, not the last attempt; at 5400 this logs 600 ms remaining.
        Log.d(TAG, "防抖拦截: " + key + ", 剩余时间: " + (intervalMs - (currentTime - lastClickTime)) + "ms");
        return false;
    }
    
    /**
     * 清除指定key的点击记录
     * @param key 要清除的key
     */
    public static void clearClickRecord(String key) {
        lastClickTimeMap.remove(key);
        Log.d(TAG, "清除点击记录: " + key);
    }
    
    /**
     * 清除所有点击记录
     */
    public static void clearAllClickRecords() {
        lastClickTimeMap.clear();
        Log.d(TAG, "清除所有点击记录");
    }
    
    /**
     * 获取剩余的防抖时间
     * @param key 唯一标识
     * @return 剩余时间（毫秒），0表示可以立即点击
     */
    public static long getRemainingTime(String key) {
        return getRemainingTime(key, DEFAULT_INTERVAL);
    }
    
    /**
     * 获取剩余的防抖时间
     * @param key 唯一标识
     * @param intervalMs 防抖间隔时间
     * @return 剩余时间（毫秒），0表示可以立即点击
     */
    public static long getRemainingTime(String key, long intervalMs) {
        long currentTime = System.currentTimeMillis();
        Long lastClickTime = lastClickTimeMap.get(key);
        
        if (lastClickTime == null) {
            return 0;
        }
        
        long elapsed = currentTime - lastClickTime;
        // Uses the same arithmetic as canClick but records nothing, so asking for the remaining
        // time never starts or extends the interval.
        return elapsed >= intervalMs ? 0 : intervalMs - elapsed;
    }
}
