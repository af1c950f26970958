// Stand-in for the Honor push SDK (not served by any registry): result of an asynchronous call.
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorString);
}
