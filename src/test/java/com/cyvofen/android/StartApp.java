/*
 * Runs the app's launcher in Robolectric against the stub server and lays the home activity's
 * window out at 1080 by 1920 pixels. It renders the window with native graphics into
 * target/home.png. It prints the file's absolute path, the text of every visible non-empty
 * TextView and the class of the activity started next. It asserts nothing; the output is for a
 * person to read.
 */
package com.cyvofen.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvofen.android.ui.home.RBPHomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: the server replacement, RBPApplication and the launcher activity in
 * Robolectric. Writes the screen to target/home.png and prints its visible text and the activity
 * it starts next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    @Test
    public void start() throws Exception {
        TestSupport.app();
        ActivityController<RBPHomeActivity> controller = Robolectric.buildActivity(RBPHomeActivity.class).setup();
        // Pumps the main looper with pauses so that background requests finish before the screen
        // is drawn.
        TestSupport.idle();
        View screen = controller.get().getWindow().getDecorView();
        // The decor view is measured and laid out at exactly the bitmap's size, so the drawing
        // fills the 1080x1920 bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        System.out.println("Screen written to " + png.getAbsolutePath());
        System.out.println("Visible text:" + text);
        System.out.println("Starts next: " + (next == null ? "nothing" : next.getComponent().getClassName()));
    }

    private static void collectText(View view, StringBuilder text) {
        // Depth-first walk. A view that is not VISIBLE is skipped together with all of its
        // children, and each non-empty text goes on its own indented line.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
