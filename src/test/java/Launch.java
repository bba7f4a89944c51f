/*
 * Runs as a JUnit test only to get a Robolectric environment. It builds the activity named by a
 * system property through create, start, resume and visible, lets two simulated seconds of
 * main-thread work run, and renders the decor view into a PNG file. It then walks the view tree to
 * print every visible non-empty text and prints the next activity the screen started, if any. An
 * unknown class name or a class that is not an Activity fails before anything is built.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import static org.robolectric.Shadows.shadowOf;

/** The start command: opens -Dactivity (default the launcher activity) under Robolectric, writes its screen to
 *  target/screens/NAME.png (or -Dscreens=DIR) and prints the texts it shows. Not a test: surefire's default includes skip it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "it.brivivik.volumeace.VolumeAce");
        // Class.forName throws for an unknown name and asSubclass throws ClassCastException for a
        // non-activity class, so a mistyped property stops the run here.
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls))
                .setup().visible().get();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes its size from the decor view as laid out by setup and visible, before
        // the idle, so a later size change is not reflected in the file.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Two seconds of looper time run posted and delayed work, such as timers and first
        // animations, before the frame is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        endAnimations(root); // a drawing outside the frame clock would catch them at their start
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens", "target/screens"), cls.getSimpleName() + ".png");
        // The result of mkdirs is ignored because the directory may already exist from an earlier
        // run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + name + " written to " + file);
        printTexts(root);
        // Only the next recorded start is printed; null means the screen started nothing during
        // setup or the idle.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("It started: " + next);
    }

    private static void endAnimations(View view) {
        // Each view in the tree has its own animation cleared, not just the root.
        view.clearAnimation();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
    }

    private static void printTexts(View view) {
        // A hidden or gone view cuts off its whole subtree, so texts of its children are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
