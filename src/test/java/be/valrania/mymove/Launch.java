/*
 * Starts the app from its manifest launcher under Robolectric and reports the first real screen.
 * The server is reset and the SDK service bound before the launcher activity is built, since the
 * app reaches both as it starts. Robolectric only records the activities an app starts, so the
 * test builds the splash's successor itself from the recorded intent. The screen's visible text is
 * dumped by a recursive walk, and the decor view is rendered into a fixed-size bitmap.
 */
package be.valrania.mymove;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.box.CarBox;

/**
 * The app's start: `mvn -q test -Dtest=Launch`. Robolectric is the host: the back end of stubs/ runs
 * on loopback, the car box stand-in is installed, and the manifest's launcher intent opens the app,
 * whose splash goes on to the login screen. It prints what the screen shows and saves a screenshot
 * to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarBox.Socket.class, CarBox.Radio.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        TestSupport.freshBackend();
        TestSupport.bindService();
        // The activity class comes from the manifest, so the test follows whatever the launcher
        // points to rather than a fixed class.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());

        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Peeks only, so the intent stays queued for the next line to take.
        TestSupport.waitFor("the splash moves on", () -> TestSupport.nextActivity(splash) != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Lets the new screen's start-up work and its posted results run before anything is
        // printed.
        TestSupport.idle();

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The decor view is measured and laid out at exactly 480×800 before drawing, so it fills
        // the bitmap instead of keeping whatever size the window gave it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree, because the return
        // comes before the recursion.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint, so an empty input still prints its prompt. Text or
            // hint that is null or empty prints nothing.
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        // Depth-first in child order, so a parent's line comes before its children's lines.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
