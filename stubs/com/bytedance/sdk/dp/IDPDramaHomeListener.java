// Stand-in for the Pangle short-drama content SDK (not served by any registry): drama-home events.
package com.bytedance.sdk.dp;

import java.util.Map;

public interface IDPDramaHomeListener {
    void onItemClick(DPDrama drama, Map<String, Object> map);
}
