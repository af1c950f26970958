/*
 * Hashes text as UTF-8 with MD5 and writes each of the 16 digest bytes as two hex digits, giving a
 * 32-character string. WebViewCacheInterceptor uses the lower-case form as a cache file name.
 */
package com.mitario.sjon.android.cachewebviewlib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Utils {

    /**
     * 字符串的MD5(十六进制)，upperCase 为 true 时返回大写
     */
    public static String getMD5(String text, boolean upperCase) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(upperCase ? "%02X" : "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
