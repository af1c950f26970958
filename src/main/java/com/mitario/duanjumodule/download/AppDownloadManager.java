package com.mitario.duanjumodule.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.eldetor.zjjuzhou.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 应用下载：OkHttp 下载到应用的下载目录，通知栏显示进度，完成后拉起安装
 */
public class AppDownloadManager {
    private static final String TAG = "AppDownloadManager";
    private static final String CHANNEL_ID = "app_download";
    private static volatile AppDownloadManager instance;

    private final Context mContext;
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NotificationManager mNotificationManager;

    public interface DownloadCallback {
        void onStart();
        void onProgress(int progress);
        void onSuccess(String filePath);
        void onError(String msg);
    }

    private AppDownloadManager(Context context) {
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "应用下载", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static AppDownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDownloadManager.class) {
                if (instance == null) {
                    instance = new AppDownloadManager(context);
                }
            }
        }
        return instance;
    }

    public void downloadAppWithProgress(String url, DownloadCallback callback) {
        String name = Uri.parse(url).getLastPathSegment();
        String fileName = name == null || name.isEmpty() ? "app.apk" : name;
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(mContext.getCacheDir(), "download");
        }
        dir.mkdirs();
        File file = new File(dir, fileName);
        int notifyId = url.hashCode();

        mainHandler.post(callback::onStart);
        showProgress(notifyId, fileName, 0, 0, -1);
        mClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(notifyId, fileName, file, "下载失败: " + e.getMessage(), callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = body.contentLength();
                    long done = 0;
                    int lastPercent = -1;
                    byte[] buf = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                showProgress(notifyId, fileName, percent, done, total);
                                mainHandler.post(() -> callback.onProgress(percent));
                            }
                        }
                    }
                    Log.i(TAG, "下载完成: " + file.getAbsolutePath());
                    finish(notifyId, file, callback);
                } catch (Exception e) {
                    fail(notifyId, fileName, file, "下载失败: " + e.getMessage(), callback);
                }
            }
        });
    }

    private void showProgress(int notifyId, String fileName, int percent, long done, long total) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.notification_download_layout);
        views.setTextViewText(R.id.download_title, "正在下载 " + fileName);
        views.setProgressBar(R.id.download_progress, 100, percent, total <= 0);
        views.setTextViewText(R.id.download_percentage, percent + "%");
        views.setTextViewText(R.id.download_size, total > 0 ? formatSize(done) + "/" + formatSize(total) : formatSize(done));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setCustomContentView(views)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        mNotificationManager.notify(notifyId, builder.build());
    }

    private void finish(int notifyId, File file, DownloadCallback callback) {
        mainHandler.post(() -> {
            callback.onSuccess(file.getAbsolutePath());
            try {
                Intent install = getInstallIntent(file);
                // 通知栏提示下载完成，点击可再次安装
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("下载完成")
                        .setContentText("点击安装 " + file.getName())
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(mContext, notifyId, install,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                mNotificationManager.notify(notifyId, builder.build());
                mContext.startActivity(install);
            } catch (Exception e) {
                Log.e(TAG, "打开安装页面失败", e);
                mNotificationManager.cancel(notifyId);
            }
        });
    }

    private void fail(int notifyId, String fileName, File file, String msg, DownloadCallback callback) {
        Log.e(TAG, fileName + " " + msg);
        file.delete();
        mNotificationManager.cancel(notifyId);
        mainHandler.post(() -> callback.onError(msg));
    }

    private Intent getInstallIntent(File file) {
        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static String formatSize(long bytes) {
        return String.format(Locale.ROOT, "%.1fMB", bytes / (1024f * 1024f));
    }
}
