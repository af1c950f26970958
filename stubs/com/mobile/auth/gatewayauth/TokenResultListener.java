// Stand-in for the Aliyun one-key phone login SDK (not served by any registry): results of the env check and of getLoginToken, as TokenRet JSON.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
