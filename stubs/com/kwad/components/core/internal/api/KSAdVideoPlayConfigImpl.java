// Stand-in for the Kuaishou (快手联盟) ad SDK (not served by any registry).
package com.kwad.components.core.internal.api;

public class KSAdVideoPlayConfigImpl {
    private boolean videoSoundEnable;

    public void setVideoSoundEnable(boolean v) { videoSoundEnable = v; }
}
