/*
 * Boots the app the way the launcher would. It asks the package manager for the launch intent,
 * loads that activity class, runs it through setup and makes it visible, with the local app server
 * listening on port 18080. It then prints the application class, the URL the main WebView loaded
 * and the registered JavaScript bridges. Finally it renders the window's root view into
 * target/launch.png using native graphics.
 */
package com.eldetor.zjjuzhou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import appserver.AppServerStandIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): boots the app under Robolectric as Android does, from the manifest's
 * application and launcher activity, with the app server stand-in on loopback, and writes
 * target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Started before the activity so the page's first requests find it. The finally block
        // stops it even when a later step throws.
        AppServerStandIn server = AppServerStandIn.start(18080);
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class comes from the intent rather than being named here, so the cast below
            // fails if the manifest launcher is not an SJActivity.
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            SJActivity a = (SJActivity) Robolectric.buildActivity(launcher, intent).setup().visible().get();
            WebView web = a.findViewById(R.id.webview);
            System.out.println("LAUNCH application " + RuntimeEnvironment.getApplication().getClass().getName()
                    + ", launcher " + launcher.getName() + " loaded " + shadowOf(web).getLastLoadedUrl());
            for (String name : new String[]{"EldeTorTool", "SJDeviceInfo", "SJWXShareJsBradge"}) {
                System.out.println("LAUNCH bridge " + name + " -> " + shadowOf(web).getJavascriptInterface(name));
            }
            View root = a.getWindow().getDecorView().getRootView();
            // Drawing the root view onto a bitmap of its own size captures the whole window as
            // laid out.
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            // The target directory must already exist, because FileOutputStream does not create
            // it.
            try (FileOutputStream o = new FileOutputStream("target/launch.png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("LAUNCH screenshot target/launch.png " + root.getWidth() + "x" + root.getHeight());
        } finally {
            server.stop();
        }
    }
}
