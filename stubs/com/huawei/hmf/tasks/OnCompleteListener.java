// Stand-in for the Huawei HMS push SDK (not served by any registry): completion of a Task.
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
