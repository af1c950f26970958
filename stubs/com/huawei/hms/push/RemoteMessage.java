// Stand-in for the Huawei HMS push SDK (not served by any registry): a data message handed to HmsMessageService.
package com.huawei.hms.push;

public class RemoteMessage {
}
