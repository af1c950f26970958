/*
 * Opens another app's share screens directly by explicit component, without an SDK.
 * share9PicsToWXCircle turns each path into a Uri with getImageUri and sends them all in one
 * ACTION_SEND_MULTIPLE intent, with the text as an extra. getImageUri first registers the image in
 * MediaStore so the target app can read it, and falls back to a file Uri.
 */
package com.mitario.kwxshare.uzWx.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 不经 SDK，用系统分享 Intent 直接打开微信的分享界面
 */
public class ShareUtils {
    public static final String WX_PACKAGE = "com.tencent.mm";
    public static final String WX_SESSION_UI = "com.tencent.mm.ui.tools.ShareImgUI";
    public static final String WX_TIMELINE_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

    /**
     * 多图(最多9张)带文字分享到朋友圈
     */
    public static void share9PicsToWXCircle(Context context, String text, List<String> paths) {
        // The Uri list keeps the order of paths. This method does not cap the count at nine, so
        // the caller keeps to that limit.
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(getImageUri(context, path));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Because the component is explicit, no chooser is shown, and startActivity throws
        // ActivityNotFoundException if that package or activity is absent.
        intent.setComponent(new ComponentName(WX_PACKAGE, WX_TIMELINE_UI));
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra("Kdescription", text);
        // NEW_TASK allows starting from a non-activity Context, and the grant flag gives the
        // target read access to the shared content Uris.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * 图片先登记到媒体库，微信才能读取；登记失败时用文件 Uri
     */
    public static Uri getImageUri(Context context, String path) {
        String file = Util.localPath(context, path);
        try {
            // insertImage copies the file into the media store under the file's own name and
            // returns a content Uri string, or null when it cannot.
            String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), file, new File(file).getName(), null);
            if (uri != null) {
                return Uri.parse(uri);
            }
        } catch (Exception e) {
            Log.e("ShareUtils", "insertImage fail: " + e.getMessage());
        }
        // Reached when insertImage returns null or throws.
        return Uri.fromFile(new File(file));
    }
}
