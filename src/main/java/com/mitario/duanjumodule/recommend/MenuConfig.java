package com.mitario.duanjumodule.recommend;

/**
 * 底部菜单项：标题和图标
 */
public class MenuConfig {
    private final String title;
    private final int iconRes;

    public MenuConfig(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
