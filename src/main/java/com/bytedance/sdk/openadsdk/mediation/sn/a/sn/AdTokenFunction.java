/*
 * Turns a generic Function call into draw ad token callback events. apply casts its argument to a
 * SparseArray and passes it to handle, which wraps it as a ValueSet and switches on the int at key
 * -99999987. For 270029 it passes the string at key 0 and the wrapped key-1 object to
 * onAdTokenLoaded. For 270030 it passes the code and message at keys 0 and 1 to
 * onAdTokenLoadedFail.
 */
package com.bytedance.sdk.openadsdk.mediation.sn.a.sn;

import android.util.SparseArray;

import com.byazt.pp.qk;
import com.bykv.vk.openvk.api.proto.ValueSet;
import com.bytedance.sdk.openadsdk.mediation.IMediationDrawAdTokenCallback;

import java.util.function.Function;

public class AdTokenFunction implements Function {

    private final IMediationDrawAdTokenCallback callback;

    public AdTokenFunction(IMediationDrawAdTokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object apply(Object o) {
        return handle((SparseArray) o);
    }

    public Object handle(SparseArray<Object> input) {
        // With no callback the input is never read, and every path returns null.
        if (callback == null) {
            return null;
        }
        final ValueSet ret = com.byazt.cu.ml.a(input).sn();
        final int type = ret.intValue(-99999987);
        ret.objectValue(-99999985, Class.class);
        switch (type) {
            case 270029:
                String adToken = ret.stringValue(0);
                Object token = ret.objectValue(1, Object.class);
                com.bytedance.sdk.openadsdk.mediation.sn.a.a.a_2 bridge =
                        new com.bytedance.sdk.openadsdk.mediation.sn.a.a.a_2(qk.a(token));
                callback.onAdTokenLoaded(adToken, bridge);
                break;
            case 270030:
                int code = ret.intValue(0);
                String message = ret.stringValue(1);
                callback.onAdTokenLoadedFail(code, message);
                break;
            default:
                break;
        }
        return null;
    }

}
