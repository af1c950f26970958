// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): an image of a self-rendered ad.
package com.bytedance.sdk.openadsdk;

public class TTImage {
    private final String url;

    TTImage(String url) {
        this.url = url;
    }

    public String getImageUrl() { return url; }
}
