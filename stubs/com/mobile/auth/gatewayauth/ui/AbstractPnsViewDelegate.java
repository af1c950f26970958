// Stand-in for the Aliyun one-key phone login SDK (not served by any registry): gets the custom view registered on the auth page.
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    public abstract void onViewCreated(View view);
}
