/*
 * Builds the launcher intent for MainActivity, adding the link extras only when a link is given.
 * It then sets up the activity and waits for the loading layout to close before the screen is
 * drawn into a bitmap. Broadcastservice is started through PostServer.runService, and
 * DownloadService only when the progress layout shows after loading.
 */
package com.norbevia.instalord;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app in Robolectric as Android's launcher would, and writes the screen to
 * target/screen.png. Run only when named: mvn -B test -Dtest=Launch [-Dlink=URL]; a link is
 * handed in as a tapped link notification hands it (extras flag=1 and link).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        // The empty default means no link extras are added and a plain launch is drawn.
        String link = System.getProperty("link", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (!link.isEmpty()) {
            intent.putExtra("flag", 1).putExtra("link", link);
        }
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        PostServer.runService(Broadcastservice.class);
        // Loading has to finish before the progress layout can show whether a download is under
        // way.
        PostServer.waitFor(() -> activity.loadingLayout.getVisibility() == View.GONE);
        if (activity.progressLayout.getVisibility() == View.VISIBLE) {
            PostServer.runService(DownloadService.class);
            PostServer.waitFor(() -> activity.progressLayout.getVisibility() == View.GONE);
        }
        // 700 ms of main-looper time lets pending animations and posted work settle before the
        // capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        View screen = activity.getWindow().getDecorView();
        // The screen is 360x640 dp, so at xhdpi (factor 2) a full-screen decor view gives a
        // 720x1280 px bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }
}
