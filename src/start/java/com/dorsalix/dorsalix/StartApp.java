/*
 * Runs the app end to end inside a Robolectric test instead of on a device. It starts a local quiz
 * API server and stores that server's URL in the app's preferences before MainActivity is built,
 * so the activity talks to it. It then drives the main looper until device registration stores an
 * id. The visible texts of the window are printed by a recursive walk, and the decor view is drawn
 * into a bitmap and written out as a PNG.
 */
package com.dorsalix.dorsalix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsalix.dorsalix.ui.MainActivity;
import com.dorsalix.dorsalix.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import quizapi.QuizApiServer;

/**
 * The app's start on this machine: Robolectric is the Android host. Starts the quiz API
 * replacement on 127.0.0.1, points the API URL setting at it, launches MainActivity, prints the
 * texts on the screen and saves a picture of it to target/main-screen.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from the system property quizapi.port, so a fixed port can be given with
        // -Dquizapi.port; without it the server is started with 0.
        QuizApiServer server = QuizApiServer.start(Integer.getInteger("quizapi.port", 0));
        System.out.println("Quiz API replacement: " + server.getUrl());
        PrefUtils.setApiUrl(RuntimeEnvironment.getApplication(), server.getUrl());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registration finishes asynchronously, so each round runs the queued main-looper tasks
        // and sleeps 50 ms, capping the wait at 100 rounds, about 5 s. The loop ends early once a
        // positive device id is stored; after the cap the run goes on and prints whatever id is
        // there.
        for (int i = 0; i < 100 && PrefUtils.getDeviceId(activity) <= 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Device registered: " + PrefUtils.getDeviceId(activity));

        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);

        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode on the
        // class makes drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextView subclasses, so their labels print too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
