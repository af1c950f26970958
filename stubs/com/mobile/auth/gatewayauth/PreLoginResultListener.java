// Stand-in for the Aliyun one-key phone login SDK (not served by any registry): result of accelerateVerify.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String errorMsg);
}
