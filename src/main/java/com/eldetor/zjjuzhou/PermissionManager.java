/*
 * Runs the album permission flow requested through a JSON options object and reports each outcome
 * through SJActivity.callBack under "openPermission". openPermission stores compression settings.
 * It then opens the image picker at once when the read permission is held, or shows a tip dialog
 * and requests the permission. The system sends both answers to the activity, which has to pass
 * them on. handlePermissionResult dismisses the dialog, then opens the picker or reports code -1.
 * handleAlbumResult reports code 0 with a base64 image, -2 on cancel or -3 on a processing error.
 * One shared instance comes from getInstance, and its activity, context and settings persist
 * between calls.
 */
package com.eldetor.zjjuzhou;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.utils.UIUtils;

import java.util.Objects;

/**
 * Holds the current activity and context, refreshed each time a permission request starts.
 */
public class PermissionManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile PermissionManager instance;
    
    // 请求码常量
    private final int REQUEST_OPEN_ALBUM = 100;
    /**
     * Request code given to requestPermissions and matched in handlePermissionResult;
     * REQUEST_OPEN_ALBUM (100) plays the same role for the picker and handleAlbumResult.
     */
    private final int REQUEST_PERMISSION_ALBUM = 101;
    
    // 变量
    private Activity mActivity;
    /**
     * These settings are overwritten by every album request and read in handleAlbumResult. A
     * picker result is therefore processed with the latest request's settings, or with these
     * defaults if none ran.
     */
    private boolean mNeedCompress = true;
    private int mCompressQuality = 80;
    private int mMaxWidth = 1024;
    private int mMaxHeight = 1024;
    /**
     * Context used to read and convert the picked image; set at construction and again on each
     * openPermission.
     */
    private Context mContext;
    
    // 对话框
    private AlertDialog dialog;
    
    /**
     * The activity and context are read here and read again at the start of each openPermission
     * call, so later calls use the activity that is current then.
     */
    public PermissionManager() {
        this.mActivity = SJActivity.getCurrentActivity();
        this.mContext = SJActivity.getCurrentContext();
    }
    
    /**
     * The lock is taken only while no instance exists, and the second null check stops two threads
     * that both saw null from each constructing one.
     */
    public static PermissionManager getInstance() {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager();
                }
            }
        }
        return instance;
    }
    
    public void openPermission(JSONObject options){
        Log.i("PermissionManager", "openPermission 申请权限并执行相应动作: " + options.toString());
        mActivity = SJActivity.getCurrentActivity();
        mContext = SJActivity.getCurrentContext();
        // Only "album" is handled; any other or missing permissionType ends the call with no
        // dialog, request or callback.
        String permissionType = options.getString("permissionType");
        if(Objects.equals(permissionType, "album")){
            // fastjson's getBooleanValue and getIntValue give false and 0 for missing keys.
            // Options holding only permissionType therefore mean no compression, quality 80 and a
            // 1024 by 1024 bound.
            boolean needCompress = options.getBooleanValue("needCompress");
            int compressQuality = options.getIntValue("compressQuality");
            int maxWidth = options.getIntValue("maxWidth");
            int maxHeight = options.getIntValue("maxHeight");
            // Zero or negative values fall back to the defaults; for example, maxWidth -1 becomes
            // 1024.
            compressQuality = compressQuality > 0 ? compressQuality : 80;
            maxWidth = maxWidth > 0 ? maxWidth : 1024;
            maxHeight = maxHeight > 0 ? maxHeight : 1024;

            mNeedCompress = needCompress;
            mCompressQuality = compressQuality;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;

            // When the permission is missing, the tip dialog is shown alongside the system prompt
            // and stays up until handlePermissionResult dismisses it.
            if (checkAlbumPermission()) {
                openAlbumIntent();
            } else {
                // 显示权限提示对话框
                showPermissionTipDialog(options);
                // 请求相册权限
                requestAlbumPermission();
            }
        }
    }

    /**
     * 打开相册选择器
     */
    public void openAlbumIntent() {
        // The current context has to be an Activity for this cast; its onActivityResult then
        // receives the pick under REQUEST_OPEN_ALBUM.
        Activity activity = (Activity) SJActivity.getCurrentContext();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_OPEN_ALBUM);
    }
    
    /**
     * 处理权限请求结果
     */
    public void handlePermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i("PermissionManager", "handlePermissionResult requestCode: " + requestCode);
        
        // The dialog is dismissed for any request code, before the code is checked.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        
        if (requestCode == REQUEST_PERMISSION_ALBUM) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            // Only the first entry is read because exactly one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，打开相册
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                openAlbumIntent();
            } else {
                // 权限被拒绝
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                onPermissionDenied("album", "相册权限被拒绝");
            }
        }
    }

    /**
     * 权限被拒绝时的回调
     */
    private void onPermissionDenied(String type, String message) {
        Log.i("PermissionManager", "onPermissionDenied permissionType: " + type+", message: "+message);
        // Denial payload: status false, code -1, the message and the permission type.
        JSONObject result = new JSONObject();
        result.put("status", false);
        result.put("code", -1);
        result.put("message", message);
        result.put("permissionType", type);
        SJActivity.callBack("openPermission", result);
    }
    
    /**
     * 处理从相册选择图片的结果
     */
    public void handleAlbumResult(int requestCode, int resultCode, Intent data) {
        Log.i("PermissionManager", "handleAlbumResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        if (requestCode == REQUEST_OPEN_ALBUM) {
            JSONObject result = new JSONObject();
            // A non-OK result code or missing data is treated as a user cancel, code -2.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    Uri imageUri = data.getData();
                    String base64String;
                    // 根据是否需要压缩处理图片
                    if (mNeedCompress) {
                        // Compression follows the flag stored by the last album request, and the
                        // string from either branch is put under "base64".
                        base64String = UIUtils.compressImageFromUri(mContext, imageUri, mCompressQuality, mMaxWidth, mMaxHeight);
                    } else {
                        base64String = UIUtils.convertUriToBase64(mContext, imageUri);
                    }
                    
                    result.put("status", true);
                    result.put("code", 0);
                    result.put("message", "选择图片成功");
                    result.put("permissionType", "album");
                    result.put("base64", base64String);
                } catch (Exception e) {
                    // Any exception while reading or converting the image becomes code -3, with
                    // the exception message appended.
                    Log.e("PermissionManager", "处理图片失败", e);
                    result.put("status", false);
                    result.put("code", -3);
                    result.put("message", "处理图片失败: " + e.getMessage());
                    result.put("permissionType", "album");
                }
            } else {
                result.put("status", false);
                result.put("code", -2);
                result.put("message", "用户取消选择");
                result.put("permissionType", "album");
            }
            // One callback per picker result with this request code; results with other codes are
            // ignored.
            SJActivity.callBack("openPermission", result);
        }
    }

    /**
     * 检查是否应该显示权限解释
     */
    private boolean shouldShowPermissionRationale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return mActivity.shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            return mActivity.shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }
    
    /**
     * 打开应用设置
     */
    public void openAppSettings() {
        // Opens this app's details page in system settings through mActivity, the activity
        // captured at construction or by the last openPermission.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
        intent.setData(uri);
        mActivity.startActivity(intent);
    }
    
    /**
     * 检查相册权限
     */
    private boolean checkAlbumPermission() {
        Context context = SJActivity.getCurrentContext();
        // API 33 and above check READ_MEDIA_IMAGES, older versions READ_EXTERNAL_STORAGE.
        // requestAlbumPermission uses the same split, so the permission asked for matches the one
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 显示权限提示对话框
     */
    private void showPermissionTipDialog(JSONObject options) {

        // Inflated against mActivity; the title and content texts come from the option keys title
        // and content.
        View viewDialog = LayoutInflater.from(mActivity).inflate(R.layout.permission_tip_dialog, null);

        // 设置对话框标题
        TextView tv_permission_title = viewDialog.findViewById(R.id.tv_permission_title);
        // 设置对话框内容
        TextView tv_permission_content = viewDialog.findViewById(R.id.tv_permission_content);

        tv_permission_title.setText(options.getString("title"));
        tv_permission_content.setText(options.getString("content"));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(viewDialog);
        // Kept in the field so handlePermissionResult can dismiss it; a later call replaces the
        // reference with a new dialog.
        dialog = builder.create();

        // 设置对话框背景为透明，让我们自定义的背景生效
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 设置对话框大小
        Window window = dialog.getWindow();
        // The window background is made transparent above so the layout's own background shows.
        // The window spans the full width, wraps its content height and sits at the top, 20 dp
        // down.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // 设置对话框顶部对齐
            params.gravity = Gravity.TOP;
            // 添加顶部边距
            params.y = UIUtils.dpToPx(mActivity, 20);
            window.setAttributes(params);
        }

        dialog.show();
    }
    
    /**
     * 请求相册权限
     */
    private void requestAlbumPermission() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[] {
                Manifest.permission.READ_MEDIA_IMAGES
            };
        } else {
            permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        
        // The answer goes to mActivity's onRequestPermissionsResult with REQUEST_PERMISSION_ALBUM.
        mActivity.requestPermissions(permissions, REQUEST_PERMISSION_ALBUM);
    }
    
    /**
     * 从Uri获取文件路径
     */
    private String getPathFromUri(Uri uri) {
        Context context = SJActivity.getCurrentContext();
        String filePath = null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // DocumentProvider
                String docId = DocumentsContract.getDocumentId(uri);
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    String id = docId.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    filePath = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, null);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    filePath = getDataColumn(context, contentUri, null, null);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // MediaStore (and general)
                filePath = getDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // File
                filePath = uri.getPath();
            }
        } catch (Exception e) {
            Log.e("SJDeviceInfo", "获取文件路径失败", e);
            filePath = null;
        }
        return filePath;
    }


    /**
     * 获取文件路径
     */
    private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.Images.Media.DATA;
        String[] projection = { column };
        
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
