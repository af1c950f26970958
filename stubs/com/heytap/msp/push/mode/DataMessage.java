// Stand-in for the OPPO (HeyTap) push SDK (not served by any registry): a data message handed to the message services.
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String title;
    private final String content;

    public DataMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return "DataMessage{title=" + title + ", content=" + content + "}";
    }
}
