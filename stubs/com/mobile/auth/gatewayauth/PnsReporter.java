// Stand-in for the Aliyun one-key phone login SDK (not served by any registry): the SDK's logger switch.
package com.mobile.auth.gatewayauth;

public class PnsReporter {
    boolean loggerEnable;

    public void setLoggerEnable(boolean enable) {
        loggerEnable = enable;
    }
}
