/*
 * Runs MainActivity under Robolectric for a given number of seconds so the stream can be watched
 * by hand, and supplies the launch helper that the tests share. launch grants the camera before
 * the activity is built and then stands in for the preview surface becoming ready.
 */
package bririza.camerastreamer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/**
 * Starts the app in Robolectric as Android would, for -Dseconds: mvn test -Dtest=Start -Dseconds=60.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> controller = launch(true);
        System.out.println(((TextView) controller.get().findViewById(R.id.ip_address)).getText());
        // The seconds property defaults to 60; the long literal keeps the millisecond arithmetic
        // from overflowing an int.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Runs the main looper's work in 100 ms steps while real time passes, so the activity
            // keeps handling its posted work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
    }

    /** Launches MainActivity and, with the camera granted, creates its preview surface. */
    static ActivityController<MainActivity> launch(boolean cameraGranted) {
        if (cameraGranted) {
            // Granted before the activity is built, so the permission is already in place when the
            // activity is created.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (cameraGranted) {
            SurfaceView camera = controller.get().findViewById(R.id.camera);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
            // Calls surfaceCreated on every callback that the activity registered, standing in for
            // the surface becoming ready.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        return controller;
    }
}
