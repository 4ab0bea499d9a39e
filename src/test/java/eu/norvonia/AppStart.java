/*
 * Starts ServiceHost, launches the app's launcher activity, then drains the main looper for up to
 * 10 seconds until that activity starts another one, and launches that second intent as a real
 * activity so it can be drawn. The screenshot comes from drawing the decor view into an ARGB
 * bitmap, which GraphicsMode NATIVE renders with real graphics.
 */
package eu.norvonia;

import static eu.norvonia.AppTestSupport.app;
import static eu.norvonia.AppTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import eu.norvonia.host.ServiceHost;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): launches the manifest's launcher activity in NorvoNiaApp,
 * follows it to the screen it opens, prints that screen and writes its screenshot to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Robolectric records started intents instead of running them, so the target class is
        // loaded by name from the intent's component and built here.
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        ServiceHost.start(app());
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it took from the queue.
        await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, 10000);
        Activity screen = launch(next[0]);

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
    }
}
