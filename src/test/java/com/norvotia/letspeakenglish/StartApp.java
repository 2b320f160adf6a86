/*
 * Runs on its own Robolectric runner rather than AppTest, with native graphics and a fixed 360x640
 * dp mdpi screen so the saved picture has a known size. The service process exists only for this
 * test: the finally block destroys it whether building, drawing or writing fails.
 */
package com.norvotia.letspeakenglish;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.norvotia.letspeakenglish.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here. Starts the talk-service replacement on 127.0.0.1,
 * points the app's setting at it, builds MainActivity, prints the shown title and writes
 * target/start.png. Run with: mvn test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // inheritIO sends the script's output to this console; port 8765 here has to match the
        // port in the talks.url property set below.
        Process service = new ProcessBuilder("python3", "stubs/talkservice/talk_service.py", "8765").inheritIO().start();
        try {
            // Set before the activity is built.
            System.setProperty("talks.url", "http://127.0.0.1:8765/talk_service/gettalks.php");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the main looper's queued work so the toolbar title and view tree are final
            // before they are read and drawn.
            shadowOf(activity.getMainLooper()).idle();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            System.out.println("Shown: " + toolbar.getTitle());
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size from setup(); for PNG the quality
            // argument of 100 is ignored because the format is lossless.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            service.destroy();
        }
    }
}
