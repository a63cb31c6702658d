/*
 * The start: does the host's part of Android under Robolectric, not app code. It starts the
 * backend stand-in, resolves the launcher activity from the manifest, starts it with the real
 * application class, lets its first load finish, then saves target/start.png and prints the
 * screen's texts.   mvn test -Dtest=AppStart
 */
package com.belvelin.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendStandIn.start();
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int i = 0; i < 40; i++) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100); }
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 480), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        StringBuilder sb = new StringBuilder("started " + launcher.getName() + ", screenshot target/start.png\n");
        texts(root, sb);
        System.out.println(sb);
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) sb.append("  | ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
