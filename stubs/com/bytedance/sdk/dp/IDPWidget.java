// Stand-in for the Pangle short-drama content SDK (not served by any registry): a created widget.
package com.bytedance.sdk.dp;

import androidx.fragment.app.Fragment;

public interface IDPWidget {
    Fragment getFragment();
}
