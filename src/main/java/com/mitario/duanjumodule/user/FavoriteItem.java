package com.mitario.duanjumodule.user;

/**
 * 收藏（追剧）项，由 UserManager 以 fastjson 存取
 */
public class FavoriteItem {
    private int id; //短剧id
    private String name; //短剧名称
    private String cover; //封面
    private int episode; //总集数
    private int currentEpisode; //观看到的集数
    private int type; //类型，2 为会员剧
    private int isEnd; //是否完结，1 完结
    private int subscript; //角标

    public FavoriteItem() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getEpisode() {
        return episode;
    }

    public void setEpisode(int episode) {
        this.episode = episode;
    }

    public int getCurrentEpisode() {
        return currentEpisode;
    }

    public void setCurrentEpisode(int currentEpisode) {
        this.currentEpisode = currentEpisode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(int isEnd) {
        this.isEnd = isEnd;
    }

    public int getSubscript() {
        return subscript;
    }

    public void setSubscript(int subscript) {
        this.subscript = subscript;
    }
}
