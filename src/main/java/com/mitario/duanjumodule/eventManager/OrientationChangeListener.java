package com.mitario.duanjumodule.eventManager;

/**
 * 横竖屏变化监听器接口
 * 用于在方向变化时进行回调
 */
public interface OrientationChangeListener {
    
    /**
     * 当方向发生变化时调用
     * @param isLandscape true 表示横屏，false 表示竖屏
     */
    void onOrientationChanged(boolean isLandscape);
}
