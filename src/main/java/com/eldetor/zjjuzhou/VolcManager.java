/*
 * Lazily creates a single shared VolcManager with double-checked locking. The instance captures
 * SJActivity's current context when it is constructed, so the first getInstance call must happen
 * once that context exists. initSDK reads two manifest metadata values.
 */
package com.eldetor.zjjuzhou;

import android.content.Context;

import com.mitario.duanjumodule.utils.UIUtils;

public class VolcManager {
    /**
     * volatile lets threads that skip the lock see a fully built instance.
     */
    private static volatile VolcManager instance;
    private final Context mContext = SJActivity.getCurrentContext();
    private BDImageXUploaderListener uploaderListener;

    public static VolcManager getInstance() {
        if (instance == null) {
            synchronized (VolcManager.class) {
                if (instance == null) {
                    instance = new VolcManager();
                }
            }
        }
        return instance;
    }
    public void initSDK() throws Exception {
        UIUtils.getMetaDataValue(mContext, "volc_vimage_api_id");
        UIUtils.getMetaDataValue(mContext, "volc_vimage_english_name");
    }
    // 设置监听器
    private void setListener(BDImageXUploaderListener listener) {
        this.uploaderListener = listener;
    }
    private void clearListener() {
        this.uploaderListener = null;
    }
    public void uploadImage(String json) throws Exception {

    }
    // 回调接口
    public interface BDImageXUploaderListener {

    }
}
