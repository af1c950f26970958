// Stand-in for the Kuaishou (快手联盟) ad SDK (not served by any registry).
package com.kwad.sdk.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class RatioFrameLayout extends FrameLayout {
    public RatioFrameLayout(Context context) {
        super(context);
    }
}
