package com.renranor.datalockadmin;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the launcher screen under Robolectric, prints its visible texts
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.prepare();
        Activity activity = AppHost.launch(null);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        AppHost.savePng(screen, "target/screen.png");
        System.out.println("Saved target/screen.png");
    }
}
