/*
 * Plain data holder for one drama plus the playback state of one listed episode, filled through
 * setters and read by the player UI. Beyond accessors it holds three kinds of logic. It keeps the
 * unlocked-episode list, with a -1 whole-series marker and a free-range fallback when the list is
 * absent. It maps the rankingType and subscript codes to display labels. It turns integer flag
 * codes into booleans.
 */
package com.mitario.duanjumodule.video;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * 短剧/分集信息类：一部剧的基本信息，加上列表中某一集的播放信息
 */
public class NewVideoInfo {
    private int videoId;
    private int episodeId;
    private int episodeNumber;
    private int totalEpisodeNumber;
    /**
     * defaultUnlockEpisode is consulted only while unlockedEpisodes is null; once any list is set,
     * even an empty one, it no longer affects unlock checks.
     */
    private int defaultUnlockEpisode;
    private int rankingType = -1; // 榜单类型，-1 表示不在榜单
    private int rankingPosition;
    private int subscript; // 角标类型 1热播 2新剧 3独家
    private int type; // 2 = 会员剧
    private String title;
    private String coverImageUrl;
    private String description;
    private String categoryName;
    private String filiNum;
    private String videoUrl;
    private JSONArray tags;
    private boolean isAd;
    private boolean collected;
    private boolean isEnd;
    private boolean supportLandscape;
    private boolean liked;
    private boolean isPlay = true; // isPlay缺省时默认为true
    private ArrayList<Integer> unlockedEpisodes; // 已解锁集数，-1 表示整部买断
    /**
     * Stored as a raw int code; isDisableAdUnlock reads only the value 1 as true, so 0, 2 or
     * negative values all read as false.
     */
    private int disableAdUnlock;
    private int unlockNeedKCoin;
    private int likeNum;
    private int shareNum;
    private int collectNum;

    /**
     * Every field starts at its Java default except rankingType, which is -1 (not ranked), and
     * isPlay, which is true.
     */
    public NewVideoInfo() {
    }

    public int getVideoId() { return videoId; }
    public void setVideoId(int videoId) { this.videoId = videoId; }
    public int getEpisodeId() { return episodeId; }
    public void setEpisodeId(int episodeId) { this.episodeId = episodeId; }
    public int getEpisodeNumber() { return episodeNumber; }
    public void setEpisodeNumber(int episodeNumber) { this.episodeNumber = episodeNumber; }
    public int getTotalEpisodeNumber() { return totalEpisodeNumber; }
    public void setTotalEpisodeNumber(int totalEpisodeNumber) { this.totalEpisodeNumber = totalEpisodeNumber; }
    public int getDefaultUnlockEpisode() { return defaultUnlockEpisode; }
    public void setDefaultUnlockEpisode(int defaultUnlockEpisode) { this.defaultUnlockEpisode = defaultUnlockEpisode; }
    public int getRankingType() { return rankingType; }
    public void setRankingType(int rankingType) { this.rankingType = rankingType; }
    public int getRankingPosition() { return rankingPosition; }
    public void setRankingPosition(int rankingPosition) { this.rankingPosition = rankingPosition; }
    public int getSubscript() { return subscript; }
    public void setSubscript(int subscript) { this.subscript = subscript; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCoverImageUrl() { return coverImageUrl; }
    public void setCoverImageUrl(String coverImageUrl) { this.coverImageUrl = coverImageUrl; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public String getFiliNum() { return filiNum; }
    public void setFiliNum(String filiNum) { this.filiNum = filiNum; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public JSONArray getTags() { return tags; }
    public void setTags(JSONArray tags) { this.tags = tags; }

    public boolean isAd() { return isAd; }
    public void setIsAd(boolean isAd) { this.isAd = isAd; }
    public boolean isCollected() { return collected; }
    public void setCollected(boolean collected) { this.collected = collected; }
    public boolean isEnd() { return isEnd; }
    public void setIsEnd(boolean isEnd) { this.isEnd = isEnd; }
    public boolean isSupportLandscape() { return supportLandscape; }
    public void setSupportLandscape(boolean supportLandscape) { this.supportLandscape = supportLandscape; }
    public boolean isLiked() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }
    public boolean isPlay() { return isPlay; }
    public void setIsPlay(boolean isPlay) { this.isPlay = isPlay; }

    /**
     * The live list is returned, not a copy, so a caller that changes it changes the unlock state
     * directly.
     */
    public ArrayList<Integer> getUnlockedEpisodes() { return unlockedEpisodes; }
    public void setUnlockedEpisodes(ArrayList<Integer> unlockedEpisodes) { this.unlockedEpisodes = unlockedEpisodes; }

    /**
     * 加入已解锁集数
     */
    public void addUnlockedEpisode(int episode) {
        // The first add creates the list, which moves isEpisodeUnlocked off the
        // defaultUnlockEpisode fallback. Example: with defaultUnlockEpisode 3 and no list, episode
        // 2 reads unlocked; after addUnlockedEpisode(5) the list is [5] and episode 2 reads
        // locked.
        if (unlockedEpisodes == null) {
            unlockedEpisodes = new ArrayList<>();
        }
        // Integer contains compares by value after autoboxing, so repeated calls, including
        // repeated -1, keep each number only once.
        if (!unlockedEpisodes.contains(episode)) {
            unlockedEpisodes.add(episode);
        }
    }

    /**
     * 某集是否已解锁：整部买断（-1）或在解锁列表中；服务器未下发解锁列表时，第1集到 defaultUnlockEpisode-1 集免费
     */
    public boolean isEpisodeUnlocked(int episode) {
        if (unlockedEpisodes == null) {
            // Example with defaultUnlockEpisode 4: episodes 1, 2 and 3 return true, while 0 and 4
            // return false; a value of 0 or 1 makes no episode free.
            return episode >= 1 && episode < defaultUnlockEpisode;
        }
        // A -1 entry unlocks every episode number, even ones above totalEpisodeNumber; an empty
        // list unlocks nothing.
        return unlockedEpisodes.contains(-1) || unlockedEpisodes.contains(episode);
    }

    public void setDisableAdUnlock(int disableAdUnlock) { this.disableAdUnlock = disableAdUnlock; }
    public boolean isDisableAdUnlock() { return disableAdUnlock == 1; }
    public boolean isMemberDrama() { return type == 2; }
    public int getUnlockNeedKCoin() { return unlockNeedKCoin; }
    public void setUnlockNeedKCoin(int unlockNeedKCoin) { this.unlockNeedKCoin = unlockNeedKCoin; }
    public void setLikeNum(int likeNum) { this.likeNum = likeNum; }
    public void setShareNum(int shareNum) { this.shareNum = shareNum; }
    public void setCollectNum(int collectNum) { this.collectNum = collectNum; }

    /**
     * 榜单名称，由 rankingType 决定
     */
    public String getRankingNameType() {
        // Codes outside 0 to 2, including the default -1, return an empty string rather than null.
        switch (rankingType) {
            case 0:
                return "热播榜";
            case 1:
                return "新剧榜";
            case 2:
                return "完结榜";
            default:
                return "";
        }
    }

    /**
     * 角标文字，由 subscript 决定（与 UIUtils.setBadgeType 的角标背景对应）
     */
    public String getSubscriptText() {
        // Same pattern as getRankingNameType: 0, the default, and any unknown code return an empty
        // string.
        switch (subscript) {
            case 1:
                return "热播";
            case 2:
                return "新剧";
            case 3:
                return "独家";
            default:
                return "";
        }
    }
}
