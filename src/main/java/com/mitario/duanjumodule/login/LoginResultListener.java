/*
 * Callback contract for login results: success carries the result map, and failure carries a
 * message.
 */
package com.mitario.duanjumodule.login;

import java.util.Map;

/**
 * 登录结果的回调监听
 */
public interface LoginResultListener {
    //参考 H5 回调的字段
    void onLoginSuccess(Map<String, Object> params);

    void onLoginFailed(String message);
}
