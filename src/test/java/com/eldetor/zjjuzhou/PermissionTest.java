/*
 * Checks how the page's permission requests reach the system and how the answers come back.
 * EldeTorTool's requestPermission methods ask only for what is missing.
 * SJDeviceInfo.openPermission runs in a fixed order: it shows an explanation dialog and requests
 * READ_MEDIA_IMAGES with code 101, the test then feeds onRequestPermissionsResult, the dialog
 * closes, and on a grant an image pick starts whose result reaches the page as Base64 in the
 * openPermission callback.
 */
package com.eldetor.zjjuzhou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.EldeTorTool;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Permissions: EldeTorTool.requestPermission*, SJDeviceInfo.openPermission → PermissionManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class PermissionTest {
    private static final String[] ALBUM = {Manifest.permission.READ_MEDIA_IMAGES};
    private SJActivity a;

    /**
     * Shared setup for the album tests: it returns the tip dialog while it is still showing and
     * the request is still pending.
     */
    private Dialog openAlbum() {
        a = Page.launch();
        ((SJDeviceInfo) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("SJDeviceInfo"))
                .openPermission("{\"permissionType\":\"album\",\"title\":\"相册权限说明\",\"content\":\"用于上传头像\"}");
        Page.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(ALBUM, request.requestedPermissions);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("相册权限说明", ((TextView) tip.findViewById(R.id.tv_permission_title)).getText().toString());
        return tip;
    }

    @Test
    public void requestPermissionAsksOnlyWhenMissing() {
        a = Page.launch();
        EldeTorTool tool = (EldeTorTool) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
        tool.requestPermissionIfNecessary("{\"permission\":\"android.permission.CAMERA\"}");
        // The callback answers code 0 while the request for the missing CAMERA permission is still
        // made.
        assertEquals(0, Page.awaitCallback("requestPermissionIfNecessary").getIntValue("code"));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(a).grantPermissions(Manifest.permission.CAMERA);
        tool.requestPermission("{\"permission\":\"android.permission.CAMERA\"}");
        // Once granted, requestPermission asks nothing more, so the last request is still the same
        // object.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void albumGrantedReturnsPickedImageAsBase64() {
        Dialog tip = openAlbum();
        // Granting in the shadow as well as in the result keeps a later permission check
        // consistent with what was delivered.
        shadowOf(a).grantPermissions(ALBUM);
        a.onRequestPermissionsResult(101, ALBUM, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(tip.isShowing());
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        byte[] image = {1, 2, 3, 4, 5};
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registering the stream lets the activity read the picked image's bytes from the content
        // resolver.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        JSONObject r = Page.awaitCallback("openPermission");
        assertEquals(0, r.getIntValue("code"));
        // The bytes come back encoded with NO_WRAP, so the string has no line breaks.
        assertEquals(Base64.encodeToString(image, Base64.NO_WRAP), r.getString("base64"));
    }

    @Test
    public void albumDeniedAnswersMinusOne() {
        Dialog tip = openAlbum();
        a.onRequestPermissionsResult(101, ALBUM, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(tip.isShowing());
        JSONObject r = Page.awaitCallback("openPermission");
        assertEquals(false, r.get("status"));
        // A denial closes the tip and answers status false with code -1.
        assertEquals(-1, r.getIntValue("code"));
    }
}
