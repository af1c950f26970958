// Stand-in for the Kuaishou (快手联盟) ad SDK (not served by any registry).
package com.kwad.sdk.api;

public interface KsImage {
    String getImageUrl();

    int getWidth();

    int getHeight();
}
