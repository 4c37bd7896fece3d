package com.zennonix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program the way its host does: Robolectric creates the Application named in the
 * manifest (AppStart binds its service and serves the sign-in server), then this starts the
 * launcher activity, with what it and the sign-in ask for allowed, follows it to the first screen
 * it routes to (on a first install, the sign-in screen) and writes a picture of that screen to
 * target/start.png. Run it with: mvn test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = com.zennonix.ap.ShadowPlatform.class)
public class StartProgram {
    @Test
    public void start() throws Exception {
        Context context = AppStart.application();
        shadowOf(AppStart.application()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECEIVE_SMS);
        Activity launcher = AppStart.launcher();
        Activity activity = AppStart.following(launcher);
        // a setup screen that opens another at once (the sign-in's) shows that one
        while (shadowOf(activity).peekNextStartedActivity() != null) {
            activity = AppStart.next(activity);
        }
        // as long as a user looks at it
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the user leaves it, which ends its wait for the sign-in (as a later start needs)
        activity.onBackPressed();
        System.out.println("Started " + context.getClass().getName() + " and " + launcher.getClass().getName() + "; the screen it went on to, "
                + activity.getClass().getName() + ", is in target/start.png");
    }
}
