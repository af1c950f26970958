/*
 * Keeps one process-wide copy of the current user's profile and favorites list. Both are loaded
 * from a private SharedPreferences file when the singleton is first built, and written back as
 * JSON strings by saveUserInfo and saveFavorites. Profile data arrives from the H5 page through
 * UIUtils.callbackH5ListenerWithResult, and is merged into the UserInfo field and saved before the
 * caller's callback runs. The collect and like queries only translate the H5 reply for their
 * callers and store nothing. Favorites are matched by integer id, and clearUserInfo wipes memory
 * and the whole preference file together.
 */
package com.mitario.duanjumodule.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManager {
    /**
     * One preference file holds both the profile and favorites keys, so clearing the file removes
     * both.
     */
    private static final String PREF_NAME = "user_info";
    private static final String KEY_USER_INFO = "user_data";
    private static final String KEY_FAVORITES = "favorites_data";
    private static final String TAG = "UserManager";
    
    /**
     * Created lazily by getInstance. It keeps the application context rather than the caller's
     * context, so an Activity passed in is not retained.
     */
    private static UserManager instance;
    private final Context context;
    /**
     * After construction both load methods leave these non-null. updateUserInfo stores whatever
     * reference it receives, and saveUserInfo skips the write when that reference is null.
     */
    private UserInfo userInfo;
    private List<FavoriteItem> favoriteList;
    
    private UserManager(Context context) {
        this.context = context.getApplicationContext();
        loadUserInfo();
        loadFavorites();
    }
    
    /**
     * Synchronized so two threads cannot each build an instance. The context argument is used only
     * on the first call; later calls ignore it.
     */
    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }
    
    private void loadUserInfo() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String userData = prefs.getString(KEY_USER_INFO, null);
        
        if (userData != null) {
            try {
                // Fills a new UserInfo, so keys absent from the stored JSON keep the constructor
                // defaults.
                userInfo = JSON.parseObject(userData, UserInfo.class);
                Log.i(TAG, "成功加载用户信息: " + userData);
            } catch (Exception e) {
                Log.e(TAG, "解析用户信息失败", e);
                userInfo = new UserInfo();
            }
        } else {
            userInfo = new UserInfo();
            Log.i(TAG, "未找到保存的用户信息，创建新的用户信息");
        }
    }
    
    private void loadFavorites() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String favoritesData = prefs.getString(KEY_FAVORITES, null);
        
        if (favoritesData != null) {
            try {
                favoriteList = JSON.parseArray(favoritesData, FavoriteItem.class);
                // Guarding against a null result lets every later loop and size call rely on a
                // list.
                if (favoriteList == null) {
                    favoriteList = new ArrayList<>();
                }
                Log.i(TAG, "成功加载收藏列表，共" + favoriteList.size() + "项");
            } catch (Exception e) {
                Log.e(TAG, "解析收藏列表失败", e);
                favoriteList = new ArrayList<>();
            }
        } else {
            favoriteList = new ArrayList<>();
            Log.i(TAG, "未找到保存的收藏列表，创建新的收藏列表");
        }
    }
    
    private void saveUserInfo() {
        if (userInfo == null) return;
        
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        String userData = JSON.toJSONString(userInfo);
        editor.putString(KEY_USER_INFO, userData);
        // apply writes to disk asynchronously and returns at once, while later reads through
        // SharedPreferences already see the new value.
        editor.apply();
        Log.i(TAG, "用户信息已保存: " + userData);
    }

    /**
     * 从H5获取用户信息
     * @param callback 获取结果回调
     */
    public void getUserInfoFromH5(ValueCallback<String> callback) {
        // Asks the H5 side for getUserInfo with no parameters; the lambda runs when the reply
        // arrives.
        UIUtils.callbackH5ListenerWithResult(
            "getUserInfo",
            null,
            "获取用户信息",
            (String result) -> {
                Log.d(TAG, "H5返回用户信息: " + result);
                
                // A non-empty reply is parsed and merged into userInfo, and a parse failure is
                // only logged. In every branch the raw string, which may be null or empty, reaches
                // the callback unchanged.
                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject userInfoJson = JSON.parseObject(result);
                        if (userInfoJson != null) {
                            // Only keys present in the reply are merged, and the result is saved,
                            // so the callback runs with state that has already been updated.
                            updateUserFromJson(userInfoJson);
                        } else {
                            Log.e(TAG, "H5返回的用户信息为空");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析H5返回的用户信息失败: " + result, e);
                    }
                    
                    if (callback != null) {
                        callback.onReceiveValue(result);
                    }
                } else {
                    Log.e(TAG, "H5返回的用户信息为空");
                    if (callback != null) {
                        callback.onReceiveValue(result);
                    }
                }

            }
        );
    }
    
    /**
     * 从H5获取收藏列表
     * @param vodId 视频/电影ID
     * @param callback 获取结果回调
     */
    public void getCollectListFromH5(int vodId, ValueCallback<Boolean> callback) {
        Map<String, Object> params = new HashMap<>();
        // The H5 side receives the id under the key videoId.
        params.put("videoId", vodId);
        
        UIUtils.callbackH5ListenerWithResult(
            "getCollectById",
            params,
            "获取收藏列表",
            (String result) -> {
                Log.d(TAG, "H5返回收藏列表: " + result);
                
                boolean collect = false;
                // A literal "null" reply is treated like an empty one and reported as not
                // collected.
                if (result != null && !result.isEmpty()&& !"null".equals(result)) {
                    try {
                        JSONObject collectJson = JSON.parseObject(result);
                        if (collectJson != null) {
                            // 判断传入视频/电影id和json中的id是否一致，如果一致，设置收藏状态为true，否则为false
                            if (collectJson.getIntValue("id") == vodId) {
                                // For example, vodId 42 with reply {"id":42} gives true. {"id":7},
                                // or a reply without id, gives false, because getIntValue reads a
                                // missing key as 0.
                                collect = true;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析H5返回的收藏列表失败: " + result, e);
                    }
                    
                    if (callback != null) {
                        callback.onReceiveValue(collect);
                    }
                } else {
                    Log.e(TAG, "H5返回的收藏列表为空");
                    if (callback != null) {
                        callback.onReceiveValue(false);
                    }
                }

            }
        );
    }
    
    /**
     * 从H5获取点赞信息
     * @param vodId 视频/电影ID
     * @param callback 获取结果回调，返回点赞列表
     */
    public void getLikedListFromH5(int vodId, ValueCallback<ArrayList<Integer>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("videoId", vodId);
        
        UIUtils.callbackH5ListenerWithResult(
            "getLikedById",
            params,
            "获取点赞信息",
            (String result) -> {
                Log.d(TAG, "H5返回点赞列表: " + result);
                
                // Starting with an empty list means every path, including a parse failure partway
                // through, hands the callback a list and never null. Entries added before a
                // failure stay in the list.
                ArrayList<Integer> likedList = new ArrayList<>();
                if (result != null && !result.isEmpty()&& !"null".equals(result)) {
                    try {
                        JSONArray votList = JSON.parseArray(result);
                        for (int i = 0; i < votList.size(); i++) {
                            // getInteger returns null for a null element, so the list can hold
                            // null entries.
                            likedList.add(votList.getInteger(i));
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "解析H5返回的点赞列表失败: " + result, e);
                    }
                    
                    if (callback != null) {
                        callback.onReceiveValue(likedList);
                    }
                } else {
                    Log.e(TAG, "H5返回的点赞列表为空");
                    if (callback != null) {
                        callback.onReceiveValue(likedList);
                    }
                }
            }
        );
    }
    
    private void saveFavorites() {
        if (favoriteList == null) return;
        
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        // The whole list is serialized each time, so the stored value is always a full snapshot.
        String favoritesData = JSON.toJSONString(favoriteList);
        editor.putString(KEY_FAVORITES, favoritesData);
        editor.apply();
        Log.i(TAG, "收藏列表已保存，共" + favoriteList.size() + "项");
    }
    
    /**
     * 更新用户信息
     */
    public void updateUserInfo(UserInfo newUserInfo) {
        // Replaces the whole object; unlike updateUserFromJson, nothing from the previous profile
        // is kept.
        this.userInfo = newUserInfo;
        saveUserInfo();
    }
    
    /**
     * 从JSON更新用户信息
     */
    public void updateUserFromJson(JSONObject userJson) {
        if (userJson == null) return;
        Log.i(TAG, "更新用户信息: " + userJson.toJSONString());
        // Each key is copied only when present. A reply such as {"nickname":"A"} changes the
        // nickname and leaves uuid, coins and VIP data as they were. A key present with a null
        // value sets a string field to null, and getIntValue turns a null is_guest or k_coin into
        // 0.
        if(userJson.containsKey("id")) userInfo.setUuid(userJson.getString("id"));
        if(userJson.containsKey("headimg")) userInfo.setHeadImg(userJson.getString("headimg"));
        if(userJson.containsKey("data")) userInfo.setData(userJson.getString("data"));
        if(userJson.containsKey("union_id")) userInfo.setUnionId(userJson.getString("union_id"));
        if(userJson.containsKey("nickname")) userInfo.setNickname(userJson.getString("nickname"));
        if(userJson.containsKey("vip_time_str")) userInfo.setVipTimeStr(userJson.getString("vip_time_str"));
        if(userJson.containsKey("is_guest")) userInfo.setGuest(userJson.getIntValue("is_guest"));
        if(userJson.containsKey("vip_time_timestamp")) userInfo.setVipTimeTimestamp(userJson.getLong("vip_time_timestamp"));
        if(userJson.containsKey("k_coin")) userInfo.setKCoin(userJson.getIntValue("k_coin"));
        saveUserInfo();
    }

    public void ChangeKCoin(int coin) {
        // Adds a signed delta: with 10 coins, ChangeKCoin(-3) leaves 7. The result is not
        // range-checked and is not saved here; it stays in memory until a later saveUserInfo, such
        // as the one in updateUserFromJson.
        int newKCoin = userInfo.getKCoin() + coin;
        userInfo.setKCoin(newKCoin);
    }
    
    /**
     * 获取用户信息
     * @return 用户信息对象
     */
    public UserInfo getUserInfo() {
        // Returns the live object, so setter calls on it change this manager's state without
        // saving it.
        return userInfo;
    }
    
    /**
     * 更新收藏列表
     */
    public void updateFavoriteFromJson(JSONArray favoritesJson) {
        // An empty array returns early, leaving the current list and storage unchanged;
        // clearFavorites is the way to empty the list.
        if (favoritesJson == null || favoritesJson.isEmpty()) {
            Log.e(TAG, "更新收藏列表时传入的JSON数组为空");
            return;
        }
        // Building into a separate list means an exception while reading any element leaves
        // favoriteList untouched.
        List<FavoriteItem> newFavorites = new ArrayList<>();
        for (int i = 0; i < favoritesJson.size(); i++) {
            JSONObject item = favoritesJson.getJSONObject(i);
            FavoriteItem favoriteItem = new FavoriteItem();
            // Missing numeric keys read as 0 and missing strings as null. Ids are not checked
            // here, so an entry with id 0 can enter the list. The H5 key episodeNum feeds
            // setEpisode.
            favoriteItem.setId(item.getIntValue("id"));
            favoriteItem.setName(item.getString("name"));
            favoriteItem.setCover(item.getString("cover"));
            favoriteItem.setEpisode(item.getIntValue("episodeNum"));
            favoriteItem.setCurrentEpisode(item.getIntValue("currentEpisode"));
            favoriteItem.setType(item.getIntValue("type"));
            favoriteItem.setIsEnd(item.getIntValue("isEnd"));
            favoriteItem.setSubscript(item.getIntValue("subscript"));
            newFavorites.add(favoriteItem);
        }
        // clear followed by addAll keeps the same list object instead of assigning a new one.
        favoriteList.clear();
        favoriteList.addAll(newFavorites);
        saveFavorites();
        Log.i(TAG, "收藏列表已更新，共" + favoriteList.size() + "项");
    }
    
    /**
     * 添加或移除收藏项
     * @param favoriteItem 收藏项
     */
    public void toggleFavorite(FavoriteItem favoriteItem) {
        // Membership is decided by id alone, so toggling with an item whose other fields differ
        // still removes the stored entry.
        if (isFavorite(favoriteItem.getId())) {
            removeFavorite(favoriteItem.getId());
            Log.i(TAG, "已取消收藏: " + favoriteItem.getName());
        } else {
            addFavorite(favoriteItem);
            Log.i(TAG, "已添加收藏: " + favoriteItem.getName());
        }
    }
    
    /**
     * 添加收藏项
     * @param favoriteItem 收藏项
     */
    public void addFavorite(FavoriteItem favoriteItem) {
        // Null items and non-positive ids are rejected without touching the list.
        if (favoriteItem == null || favoriteItem.getId() <= 0) {
            Log.w(TAG, "无效的收藏项");
            return;
        }
        
        // 检查是否已存在
        for (int i = 0; i < favoriteList.size(); i++) {
            if (favoriteItem.getId() == favoriteList.get(i).getId()) {
                // 更新现有项
                favoriteList.set(i, favoriteItem);
                saveFavorites();
                Log.i(TAG, "更新收藏项: " + favoriteItem.getName());
                return;
            }
        }
        
        // 添加新项
        favoriteList.add(favoriteItem);
        saveFavorites();
        Log.i(TAG, "添加收藏项: " + favoriteItem.getName());
    }
    
    /**
     * 移除收藏项
     * @param dramaId 短剧ID
     */
    public void removeFavorite(int dramaId) {
        // Non-positive ids return without searching.
        if (dramaId <= 0) return;
        
        for (int i = 0; i < favoriteList.size(); i++) {
            if (dramaId == favoriteList.get(i).getId()) {
                // Removes only the first entry with this id and saves once.
                FavoriteItem removed = favoriteList.remove(i);
                saveFavorites();
                Log.i(TAG, "移除收藏项: " + removed.getName());
                return;
            }
        }
    }
    
    /**
     * 更新收藏项的观看进度
     * @param vodId 剧集
     * @param currentEpisode 集数
     */
    public void updateWatchProgress(int vodId, int currentEpisode) {
        if(vodId <= 0) return;
        for (FavoriteItem item : favoriteList) {
            if (vodId == item.getId()) {
                // 只在新的进度大于当前进度时更新
                if (currentEpisode > item.getCurrentEpisode()) {
                    item.setCurrentEpisode(currentEpisode);
                    saveFavorites();
                    Log.i(TAG, "更新观看进度: " + item.getName() + " -> 第" + currentEpisode + "集");
                }
                break;
            }
        }
    }
    
    /**
     * 检查是否已收藏
     * @param dramaId 短剧ID
     * @return 是否已收藏
     */
    public boolean isFavorite(int dramaId) {
        if(dramaId <= 0) return false;
        for (FavoriteItem item : favoriteList) {
            if (dramaId == item.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取收藏列表
     * @return 收藏列表
     */
    public List<FavoriteItem> getFavoriteList() {
        // Changes to the returned list do not affect the stored list. The FavoriteItem objects
        // inside are shared, though, so editing one alters the in-memory state without saving it.
        return new ArrayList<>(favoriteList);
    }


    /**
     * Returns the stored item itself; null when the id is non-positive or not found.
     */
    public FavoriteItem getFavoriteById(int vodId) {
        if(vodId <= 0) return null;
        for (FavoriteItem item : favoriteList) {
            if (vodId == item.getId()) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * 获取已收藏项数量
     * @return 收藏项数量
     */
    public int getFavoriteCount() {
        return favoriteList.size();
    }
    
    /**
     * 清空收藏列表
     */
    public void clearFavorites() {
        favoriteList.clear();
        // Saves the empty list, so the next load reads it back as empty instead of falling back to
        // defaults.
        saveFavorites();
        Log.i(TAG, "收藏列表已清空");
    }
    
    /**
     * 清除用户信息
     */
    public void clearUserInfo() {
        // Resets both in-memory values, then clears every key in the preference file at once, so a
        // later load starts from defaults.
        userInfo = new UserInfo();
        favoriteList.clear();
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        Log.i(TAG, "用户信息和收藏列表已清除");
    }
}
