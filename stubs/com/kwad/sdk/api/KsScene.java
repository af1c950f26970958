// Stand-in for the Kuaishou (快手联盟) ad SDK (not served by any registry): an ad request.
package com.kwad.sdk.api;

public class KsScene {
    final long posId;
    int adNum = 1;

    private KsScene(long posId) {
        this.posId = posId;
    }

    public static class Builder {
        private final KsScene s;

        public Builder(long posId) { s = new KsScene(posId); }

        public Builder adNum(int n) { s.adNum = n; return this; }

        public KsScene build() { return s; }
    }
}
