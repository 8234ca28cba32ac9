package com.gardelin.freegps;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvera.internal.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric as its host (README: mvn test -Dtest=RunApp): launches
 * MainActivity, lets the splash time pass, prints what the main screen shows and writes a
 * screenshot to target/main-screen.png. Surefire's default includes do not name it, so the test
 * command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.settle();
        int[] ids = {R.id.headingDisplayTextView, R.id.speedDisplayTextView, R.id.distanceTextView,
                R.id.currentWaypointTextView};
        for (int id : ids) {
            TextView view = (TextView) main.findViewById(id);
            System.out.println(main.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        System.out.println("splash visible: " + (main.findViewById(R.id.splashScreen).getVisibility() == View.VISIBLE));
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }
}
