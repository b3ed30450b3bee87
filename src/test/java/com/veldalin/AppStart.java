package com.veldalin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start, not a test: starts the server stand-in, then boots the app under Robolectric as
 * Android does (AppApplication, then the launcher activity), prints the visible activity and the texts on its screen, and writes
 * a screenshot to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.reset();
        Activity activity = AppDriver.launch();
        AppDriver.idle(500);
        System.out.println("Visible activity: " + activity.getClass().getName());
        System.out.println("Texts on screen: " + AppDriver.texts(activity.getWindow().getDecorView()));
        File file = new File("target/start.png");
        AppDriver.screenshot(activity, file);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
