// Stand-in for the Aliyun one-key phone login SDK (not served by any registry): the look of the auth
// page. No page is drawn here, so the builder accepts each setting and keeps none.
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;

/**
 * Each setter returns the same builder, so calls chain, and create returns a new AuthUIConfig that
 * has no fields at all. A page style set here therefore changes nothing in this stub, whereas in
 * the Aliyun SDK the built config carries these settings to the auth page.
 */
public class AuthUIConfig {
    public static class Builder {
        public Builder setAppPrivacyColor(int base, int color) { return this; }
        public Builder setAppPrivacyOne(String name, String url) { return this; }
        public Builder setAppPrivacyTwo(String name, String url) { return this; }
        public Builder setCheckedImgDrawable(Drawable v) { return this; }
        public Builder setCheckedImgPath(String v) { return this; }
        public Builder setLightColor(boolean v) { return this; }
        public Builder setLogBtnBackgroundPath(String v) { return this; }
        public Builder setLogBtnHeight(int v) { return this; }
        public Builder setLogBtnMarginLeftAndRight(int v) { return this; }
        public Builder setLogBtnOffsetY(int v) { return this; }
        public Builder setLogBtnToastHidden(boolean v) { return this; }
        public Builder setLogBtnWidth(int v) { return this; }
        public Builder setLogoHeight(int v) { return this; }
        public Builder setLogoImgDrawable(Drawable v) { return this; }
        public Builder setLogoOffsetY(int v) { return this; }
        public Builder setLogoWidth(int v) { return this; }
        public Builder setNavColor(int v) { return this; }
        public Builder setNavHidden(boolean v) { return this; }
        public Builder setNavReturnHidden(boolean v) { return this; }
        public Builder setNavTextColor(int v) { return this; }
        public Builder setNumFieldOffsetY(int v) { return this; }
        public Builder setNumberColor(int v) { return this; }
        public Builder setNumberSizeDp(int v) { return this; }
        public Builder setPageBackgroundPath(String v) { return this; }
        public Builder setPrivacyMargin(int v) { return this; }
        public Builder setPrivacyOffsetY(int v) { return this; }
        public Builder setPrivacyOneColor(int v) { return this; }
        public Builder setPrivacyOperatorColor(int v) { return this; }
        public Builder setPrivacyState(boolean v) { return this; }
        public Builder setPrivacyThreeColor(int v) { return this; }
        public Builder setPrivacyTwoColor(int v) { return this; }
        public Builder setScreenOrientation(int v) { return this; }
        public Builder setSloganHidden(boolean v) { return this; }
        public Builder setStatusBarColor(int v) { return this; }
        public Builder setStatusBarHidden(boolean v) { return this; }
        public Builder setStatusBarUIFlag(int v) { return this; }
        public Builder setSwitchAccHidden(boolean v) { return this; }
        public Builder setSwitchAccText(String v) { return this; }
        public Builder setSwitchAccTextColor(int v) { return this; }
        public Builder setSwitchOffsetY(int v) { return this; }
        public Builder setUncheckedImgDrawable(Drawable v) { return this; }
        public Builder setVendorPrivacyPrefix(String v) { return this; }
        public Builder setVendorPrivacySuffix(String v) { return this; }
        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
