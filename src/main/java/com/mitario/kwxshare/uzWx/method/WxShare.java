/*
 * Builds and sends WeChat SDK requests from page options, and offers intent-based sharing that
 * bypasses the SDK. share snapshots the options and callback, then on a background thread either
 * takes the no-tail webpage route or calls send. send picks the request type and leaves message
 * building to messageReq, thumbData and scene. Failures reach the page through fail and
 * SJActivity.callBack, intent routes report their own success, and a successful sendReq reports
 * nothing here. Call setModuleContext before share whenever the callback changes.
 */
package com.mitario.kwxshare.uzWx.method;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.kwxshare.uzWx.UzWx;
import com.mitario.kwxshare.uzWx.utils.JsParamsUtil;
import com.mitario.kwxshare.uzWx.utils.ShareUtils;
import com.mitario.kwxshare.uzWx.utils.Util;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.SubscribeMiniProgramMsg;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/*
 * 分享：0 文字 1 图片 2 音乐 3 视频 4 网页 5 小程序 6 拉起小程序 7 打开网页 8 base64图片 9 订阅消息 10 小程序订阅消息
 * 请求在子线程组装(缩略图、图片可能要下载)，微信的结果经 WXEntryActivity 广播给 WxReceiver
 */
public class WxShare {
    private static final String TAG = "WxShare";
    private final Activity mActivity;
    private final Context mContext;
    private final JsParamsUtil mJsParamsUtil = JsParamsUtil.getInstance();
    /**
     * setModuleContext replaces mOptions and mCallback; share copies both into locals before its
     * thread starts, so a later setModuleContext cannot alter a request already in flight.
     */
    private JSONObject mOptions;
    private String mCallback;

    public WxShare(JSONObject options, Activity activity, Context context) {
        this.mOptions = options;
        this.mActivity = activity;
        this.mContext = context;
    }

    public void setModuleContext(JSONObject options, String callback) {
        this.mOptions = options;
        this.mCallback = callback;
    }

    public void share(int type) {
        // The default tail of 1 sends every type, webpages included, through the SDK.
        share(type, 1);
    }

    /**
     * tail 为 0 时网页不经 SDK，用系统分享发给微信，消息不带应用的“小尾巴”
     */
    public void share(int type, int tail) {
        final JSONObject options = mOptions;
        final String callback = mCallback;
        new Thread(() -> {
            try {
                // A false return from shareWithoutTail (a non-session scene with no thumbnail)
                // falls through to send, so the webpage still goes out through the SDK.
                if (type == 4 && tail == 0 && shareWithoutTail(options, callback)) {
                    return;
                }
                send(type, options, callback);
            } catch (Exception e) {
                Log.e(TAG, "share error", e);
                fail(callback, "error:" + e.getMessage());
            }
        }).start();
    }

    private void send(int type, JSONObject o, String callback) {
        // A null id aborts with "apiKey null" before any SDK object is created.
        String appId = mJsParamsUtil.apiKey(o);
        if (appId == null) {
            fail(callback, "apiKey null");
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, appId, true);
        // Each send creates a fresh IWXAPI and registers it, so successive shares may use
        // different ids.
        api.registerApp(appId);
        BaseReq req;
        switch (type) {
            case 6: {
                WXLaunchMiniProgram.Req r = new WXLaunchMiniProgram.Req();
                r.userName = o.getString("userName");
                r.path = o.getString("path");
                r.miniprogramType = o.getIntValue("miniProgramType");
                r.extData = o.getString("extData");
                req = r;
                break;
            }
            case 7: {
                OpenWebview.Req r = new OpenWebview.Req();
                r.url = o.getString("url");
                req = r;
                break;
            }
            case 9: {
                SubscribeMessage.Req r = new SubscribeMessage.Req();
                Object scene = o.get("scene");
                // A non-numeric scene, including a missing key or the string "1", becomes 0.
                r.scene = scene instanceof Number ? ((Number) scene).intValue() : 0;
                r.templateID = o.getString("templateId");
                r.reserved = o.getString("reserved");
                req = r;
                break;
            }
            case 10: {
                SubscribeMiniProgramMsg.Req r = new SubscribeMiniProgramMsg.Req();
                r.miniProgramAppId = o.getString("miniProgramAppId");
                req = r;
                break;
            }
            default:
                req = messageReq(type, o);
        }
        // The transaction is the type, an underscore and the current milliseconds, so each request
        // gets a distinct id that begins with its type.
        req.transaction = type + "_" + System.currentTimeMillis();
        boolean sent = api.sendReq(req);
        Log.i(TAG, "sendReq type " + type + ": " + sent);
        // Only a false return is reported here; true means the request was handed over, and this
        // method reports no success.
        if (!sent) {
            fail(callback, "sendReq fail");
        }
    }

    private SendMessageToWX.Req messageReq(int type, JSONObject o) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = o.getString("title");
        msg.description = o.getString("description");
        String contentUrl = o.getString("contentUrl");
        // The thumbnail is loaded before the type switch, so it is fetched even for text shares;
        // getBitmap may do network work, which is why this runs off the main thread.
        Bitmap thumb = mJsParamsUtil.getBitmap(o.getString("thumb"));
        switch (type) {
            case 0:
                msg.mediaObject = new WXTextObject(o.getString("text"));
                // For text shares, the text replaces any description option set above.
                msg.description = o.getString("text");
                break;
            case 1: {
                Bitmap image = mJsParamsUtil.getBitmap(contentUrl);
                msg.mediaObject = new WXImageObject(image);
                // With no separate thumb, the full image doubles as the thumbnail, and thumbData
                // shrinks it below.
                thumb = thumb == null ? image : thumb;
                break;
            }
            case 8: {
                // Everything up to the first comma is dropped, so a data-URI header is removed; a
                // string with no comma gives indexOf -1, and substring(0) decodes the whole
                // string.
                byte[] data = Base64.decode(contentUrl.substring(contentUrl.indexOf(',') + 1), Base64.DEFAULT);
                msg.mediaObject = new WXImageObject(data);
                thumb = thumb == null ? BitmapFactory.decodeByteArray(data, 0, data.length) : thumb;
                break;
            }
            case 2: {
                WXMusicObject music = new WXMusicObject();
                music.musicUrl = o.getString("musicUrl");
                music.musicDataUrl = o.getString("musicDataUrl");
                msg.mediaObject = music;
                break;
            }
            case 3: {
                WXVideoObject video = new WXVideoObject();
                video.videoUrl = contentUrl;
                msg.mediaObject = video;
                break;
            }
            case 5: {
                WXMiniProgramObject program = new WXMiniProgramObject();
                program.webpageUrl = o.getString("webpageUrl");
                program.userName = o.getString("userName");
                program.path = o.getString("path");
                program.miniprogramType = o.getIntValue("miniProgramType");
                program.withShareTicket = o.getBooleanValue("withShareTicket");
                msg.mediaObject = program;
                break;
            }
            // Type 4, and any number not listed such as 11, becomes a webpage share of contentUrl.
            default: {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = contentUrl;
                msg.mediaObject = webpage;
            }
        }
        // Without a thumbnail, thumbData stays unset; with one, the image is shrunk so its longer
        // side is at most 500px for mini-program cards and 150px otherwise.
        if (thumb != null) {
            // 缩略图上限 32K，小程序卡片 128K
            msg.thumbData = thumbData(thumb, type == 5 ? 500 : 150, type == 5 ? 128 * 1024 : 32 * 1024);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        // 小程序只能分享给好友
        req.scene = type == 5 ? SendMessageToWX.Req.WXSceneSession : scene(o.getString("scene"));
        return req;
    }

    /**
     * Only "session" and "favorite" are recognized; null, "timeline" or any other text selects the
     * timeline scene.
     */
    private static int scene(String scene) {
        if ("session".equals(scene)) {
            return SendMessageToWX.Req.WXSceneSession;
        }
        return "favorite".equals(scene) ? SendMessageToWX.Req.WXSceneFavorite : SendMessageToWX.Req.WXSceneTimeline;
    }

    private static byte[] thumbData(Bitmap bitmap, int maxSide, int limit) {
        // The scale is capped at 1, so small images are never enlarged: 1000x600 with maxSide 150
        // gives scale 0.15 and 150x90, and Math.max(1, ...) keeps a very thin image at least 1px
        // wide.
        float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        // The loop compresses at quality 90, 80 and so on down to 20, stopping early once the
        // output fits the limit; the last result is returned whatever its size.
        do {
            // reset clears the stream before each attempt, so only the final attempt's bytes are
            // returned.
            out.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() > limit && quality > 10);
        return out.toByteArray();
    }

    /**
     * 网页不带尾巴：好友发标题+链接文字，朋友圈发缩略图配文字。朋友圈没有缩略图时返回 false，改走 SDK
     */
    private boolean shareWithoutTail(JSONObject o, String callback) {
        // fastjson's getString returns null for a missing key, and string concatenation then
        // writes "null" into the text.
        String text = o.getString("title") + "\n" + o.getString("contentUrl");
        // Only "session" opens the chat screen through an explicit component; "favorite",
        // "timeline" and anything else take the moments route.
        if (scene(o.getString("scene")) == SendMessageToWX.Req.WXSceneSession) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setComponent(new ComponentName(ShareUtils.WX_PACKAGE, ShareUtils.WX_SESSION_UI));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            mActivity.startActivity(intent);
        } else {
            Bitmap thumb = mJsParamsUtil.getBitmap(o.getString("thumb"));
            if (thumb == null) {
                // Returning before any callback leaves the SDK send in share to produce the only
                // result.
                return false;
            }
            // The thumbnail is written as a timestamped jpg in the share directory because
            // share9PicsToWXCircle takes file paths; these files remain until deleteShareImg runs.
            File file = UzWx.saveBitmapFile(new File(shareDir(mContext), System.currentTimeMillis() + ".jpg").getPath(), thumb);
            ShareUtils.share9PicsToWXCircle(mContext, text, Collections.singletonList(file.getPath()));
        }
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("code", 0);
        // Success is reported as soon as the share is launched; whether the user actually
        // completes it is not known here.
        SJActivity.callBack(callback, ret);
        return true;
    }

    /**
     * 系统分享图片：scene 为 timeline / session 时直接打开微信对应界面，否则弹出系统选择框。
     * 网络图片先下载到分享目录
     */
    public void ShareSave(String imgUrl, Context context, String scene) {
        // Results always go to UzWx.miniToApp, never to the callback set by setModuleContext.
        final String callback = UzWx.miniToApp;
        new Thread(() -> {
            JSONObject ret = new JSONObject();
            try {
                String path = imgUrl;
                // Only strings starting with "http" (both http and https) are downloaded; any
                // other value is used unchanged as a local file path.
                if (imgUrl.startsWith("http")) {
                    byte[] bytes = Util.httpGet(imgUrl);
                    if (bytes == null) {
                        throw new IllegalStateException("download fail");
                    }
                    File file = new File(shareDir(context), System.currentTimeMillis() + ".png");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(bytes);
                    }
                    path = file.getPath();
                }
                if ("timeline".equals(scene)) {
                    ShareUtils.share9PicsToWXCircle(context, "", Collections.singletonList(path));
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, ShareUtils.getImageUri(context, path));
                    // The read-grant flag lets the receiving app open the Uri that getImageUri
                    // built from the file path.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if ("session".equals(scene)) {
                        intent.setComponent(new ComponentName(ShareUtils.WX_PACKAGE, ShareUtils.WX_SESSION_UI));
                    } else {
                        intent = Intent.createChooser(intent, "分享");
                    }
                    // NEW_TASK is added because the context passed in need not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                ret.put("status", true);
                ret.put("url", path);
            } catch (Exception e) {
                Log.e(TAG, "ShareSave error", e);
                ret.put("status", false);
                ret.put("msg", "error:" + e.getMessage());
            }
            SJActivity.callBack(callback, ret);
        }).start();
    }

    /**
     * 删除分享目录(saveBase64Img、ShareSave 保存的图片)
     */
    public void deleteShareImg(Context context) {
        // Every file directly inside shareData is deleted, not only those this class wrote; if
        // listFiles returns null, the result is still status true with count 0.
        File[] files = shareDir(context).listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.delete()) {
                    count++;
                }
            }
        }
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("count", count);
        SJActivity.callBack(UzWx.miniToApp, ret);
    }

    private static File shareDir(Context context) {
        File dir = new File(context.getExternalCacheDir(), "shareData");
        // The mkdirs result is ignored, so a directory that already exists is simply reused.
        dir.mkdirs();
        return dir;
    }

    private static void fail(String callback, String msg) {
        JSONObject ret = new JSONObject();
        ret.put("status", false);
        // Every failure shares the status false, code -1 shape, while the no-tail success path
        // sends status true with code 0.
        ret.put("code", -1);
        ret.put("msg", msg);
        SJActivity.callBack(callback, ret);
    }
}
