/*
 * Names cache files for the video cache library, which passes each video URL to generate. The
 * result is the MD5 hex of the URL without its query, plus a short extension when the path has
 * one.
 */
package com.mitario.duanjumodule.video;

import com.danikula.videocache.file.FileNameGenerator;
import com.mitario.sjon.android.cachewebviewlib.utils.MD5Utils;

/**
 * 视频缓存文件名：去掉查询参数后的地址取 MD5，保留扩展名（如 .mp4），同一视频换了签名参数也命中同一缓存
 */
public class VideoFileNameGenerator implements FileNameGenerator {
    @Override
    public String generate(String url) {
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        String name = MD5Utils.getMD5(path, false);
        int dot = path.lastIndexOf('.');
        // The dot must come after the last slash, so "a.com/v/x" has no extension while
        // "a.com/v/x.mp4" gives "mp4"; extensions longer than 4 characters are left off the name.
        String ext = dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
        return ext.isEmpty() || ext.length() > 4 ? name : name + "." + ext;
    }
}
