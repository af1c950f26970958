/*
 * Holds one user's profile as plain mutable fields. Each field starts as an empty string or zero,
 * and the guest flag starts as true, so an unset field reads as that default rather than null.
 * UserManager fills an instance from H5 JSON or from the stored JSON string, and saves it back as
 * JSON.
 */
package com.mitario.duanjumodule.user;

public class UserInfo {
    private String uuid = "";  //用户id
    private String headimg = ""; //用户头像
    private String data = ""; //用户数据
    private String unionId = ""; //用户unionId
    private String nickname = ""; //用户昵称
    private String vipTimeStr = ""; //vip到期时间
    /**
     * Defaults to true, so an instance that was never filled, such as the one UserManager creates
     * after a parse failure or in clearUserInfo, counts as a guest.
     */
    private boolean isGuest = true; //是否是游客
    /**
     * Zero means no expiry time has been received; updateUserFromJson writes it from the
     * vip_time_timestamp key.
     */
    private long vipTimeTimestamp = 0; // vip到期时间戳
    private int kCoin = 0; //k币数量

    public UserInfo() {
        // 默认构造函数
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHeadImg() {
        return headimg;
    }

    public void setHeadImg(String headImg) {
        this.headimg = headImg;
    }

    public String getData() {
        return data;
    }

    public void setData(String  data) {
        this.data = data;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getVipTimeStr() {
        return vipTimeStr;
    }

    public void setVipTimeStr(String vipTimeStr) {
        this.vipTimeStr = vipTimeStr;
    }

    public long getVipTimeTimestamp() {
        return vipTimeTimestamp;
    }

    public void setVipTimeTimestamp( long vipTimeTimestamp) {
        this.vipTimeTimestamp = vipTimeTimestamp;
    }

    public boolean isGuest() {
        return isGuest;
    }

    /**
     * Takes the is_guest flag as an int: 1 marks a guest, any other value a signed-in user.
     */
    public void setGuest(int isGuest) {
        this.isGuest = (isGuest == 1); // 值为1时视为游客
    }

    public void setKCoin(int kCoin) {
        this.kCoin = kCoin;
    }

    public int getKCoin() {
        return kCoin;
    }

    @Override
    public String toString() {
        // The text shows only unionId and nickname; uuid, coins, VIP and guest fields are left
        // out.
        return "UserInfo{" +
                ", unionId='" + unionId + '\'' +
                ", nickname='" + nickname + '\'' +
                '}';
    }
}
