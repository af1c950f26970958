/*
 * Plain mutable holder for seven integer promotion fields, each with a getter and setter and zero
 * until set; PromotionManager fills in only rechargeTemplateId from the server reply, so on
 * instances it builds the other fields stay zero.
 */
package com.mitario.duanjumodule.promotion;

public class PromotionInfo {

    private int adUnlockEpisode;
    private int classify;
    private int eid;
    private int lock;
    private int maxAdUnlock;
    private int rechargeTemplateId;
    private int vid;

    public int getAdUnlockEpisode() {
        return adUnlockEpisode;
    }

    public void setAdUnlockEpisode(int adUnlockEpisode) {
        this.adUnlockEpisode = adUnlockEpisode;
    }

    public int getClassify() {
        return classify;
    }

    public void setClassify(int classify) {
        this.classify = classify;
    }

    public int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public int getMaxAdUnlock() {
        return maxAdUnlock;
    }

    public void setMaxAdUnlock(int maxAdUnlock) {
        this.maxAdUnlock = maxAdUnlock;
    }

    public int getRechargeTemplateId() {
        return rechargeTemplateId;
    }

    public void setRechargeTemplateId(int rechargeTemplateId) {
        this.rechargeTemplateId = rechargeTemplateId;
    }

    public int getVid() {
        return vid;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }

    @Override
    public String toString() {
        // Only rechargeTemplateId is printed, and the leading comma stays next to the brace, so a
        // value of 5 gives PromotionInfo{, rechargeTemplateId='5'}.
        return "PromotionInfo{" + ", rechargeTemplateId='" + rechargeTemplateId + '\'' + '}';
    }
}
