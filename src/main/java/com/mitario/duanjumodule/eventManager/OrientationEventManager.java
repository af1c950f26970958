/*
 * Keeps one shared list of orientation listeners and broadcasts landscape or portrait changes to
 * them. Registration ignores null and duplicates. A broadcast walks a snapshot of the list, and
 * any listener whose callback throws is logged and dropped, so later broadcasts skip it.
 */
package com.mitario.duanjumodule.eventManager;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 全局横竖屏事件管理器
 * 用于在任意地方监听横竖屏变化
 */
public class OrientationEventManager {
    
    private static final String TAG = "OrientationEventManager";
    
    // 单例实例
    private static OrientationEventManager instance;
    
    // 监听器列表
    private final List<OrientationChangeListener> listeners = new CopyOnWriteArrayList<>();
    
    // 私有构造函数
    private OrientationEventManager() {
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized OrientationEventManager getInstance() {
        // Created lazily on first call; the synchronized method makes concurrent first calls share
        // one instance.
        if (instance == null) {
            instance = new OrientationEventManager();
        }
        return instance;
    }
    
    /**
     * 注册横竖屏变化监听器
     * @param listener 监听器
     */
    public void registerListener(OrientationChangeListener listener) {
        // The contains check keeps a listener from being stored twice, which would make it fire
        // twice per broadcast.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            Log.d(TAG, "注册横竖屏监听器，当前监听器数量: " + listeners.size());
        }
    }
    
    /**
     * 取消注册横竖屏变化监听器
     * @param listener 监听器
     */
    public void unregisterListener(OrientationChangeListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
            Log.d(TAG, "取消注册横竖屏监听器，当前监听器数量: " + listeners.size());
        }
    }
    
    /**
     * 通知所有监听器方向发生变化
     * @param isLandscape true 表示横屏，false 表示竖屏
     */
    public void notifyOrientationChanged(boolean isLandscape) {
        Log.i(TAG, "广播横竖屏切换事件，横屏: " + isLandscape + ", 监听器数量: " + listeners.size());
        
        // 创建监听器列表的副本
        List<OrientationChangeListener> listenersCopy = new ArrayList<>(listeners);
        
        // 遍历并通知所有监听器
        for (OrientationChangeListener listener : listenersCopy) {
            if (listener != null) {
                try {
                    listener.onOrientationChanged(isLandscape);
                } catch (Exception e) {
                    Log.e(TAG, "横竖屏事件回调失败", e);
                    // 如果回调失败，移除这个监听器
                    listeners.remove(listener);
                }
            }
        }
    }
    
    /**
     * 清除所有监听器
     */
    public void clearAllListeners() {
        // After this, broadcasts still log but reach no one until listeners register again.
        listeners.clear();
        Log.d(TAG, "清除所有横竖屏监听器");
    }
    
    /**
     * 获取当前监听器数量
     */
    public int getListenerCount() {
        return listeners.size();
    }
}
