// Stand-in for the Aliyun one-key phone login SDK (not served by any registry): clicks on the auth page (code 700000-700011, JSON details).
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
