package com.velvivio.tallavo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, as a user would see it (README: "Start"): creates Global, launches the
 * LAUNCHER intent, runs through the logo fade, prints the screen it reached and its visible texts, and
 * draws it to target/start.png. -Dstart.session=NNNNNNN first signs in the US number 555NNNNNNN (SMS code
 * from the server stand-in), so that the start finds a stored session and opens Main.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String session = System.getProperty("start.session", "");
        Activity screen;
        if (session.isEmpty()) {
            screen = App.start();
        } else {
            App.signIn(session).finish();
            screen = App.start();
        }
        App.settle(2000);
        View root = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getName());
        for (TextView t : App.views(root, TextView.class)) {
            if (t.isShown() && t.getText().length() > 0) System.out.println("  text: " + t.getText());
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("picture: target/start.png");
    }
}
