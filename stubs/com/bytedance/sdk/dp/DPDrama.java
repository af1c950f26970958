// Stand-in for the Pangle short-drama content SDK (not served by any registry): one drama of the
// catalogue; type is its category name.
package com.bytedance.sdk.dp;

public class DPDrama {
    public long id;
    public String title;
    public String coverImage;
    public int status;
    public int total;
    public int index;
    public String type;
    public String scriptName;
    public String scriptAuthor;
    public long createTime;
    public long actionTime;
    public String desc;
}
