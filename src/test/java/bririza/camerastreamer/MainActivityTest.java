package bririza.camerastreamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] CAMERA = {android.Manifest.permission.CAMERA};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void finish() {
        if (controller != null) {
            // Pausing and destroying frees the camera and port 8080 for the next test.
            controller.pause().stop().destroy();
        }
    }

    private void launch(boolean cameraGranted) {
        // When cameraGranted is true, the permission is granted and the preview surface is
        // created.
        controller = Start.launch(cameraGranted);
        activity = controller.get();
    }

    @Test
    public void startShowsAddressAsksForCameraAndHoldsWakeLockUntilDestroyed() throws Exception {
        launch(false);
        FloatingActionButton flash = activity.findViewById(R.id.floatingActionButton_flash);
        assertFalse(flash.isEnabled());
        // The flash system feature is not set here, so the flash button is disabled and shows the
        // not-supported icon.
        assertEquals(R.drawable.ic_flash_not_supported, icon(flash));
        String address = ((TextView) activity.findViewById(R.id.ip_address)).getText().toString();
        assertTrue(address, address.matches("http://[\\d.]+:8080/"));
        InetAddress ip = InetAddress.getByName(address.substring(7, address.length() - 6));
        // The address shown must belong to one of this machine's network interfaces and must not
        // be loopback.
        assertTrue(!ip.isLoopbackAddress() && NetworkInterface.getByInetAddress(ip) != null);
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity must release the wake lock that it held.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void deniedCameraIsAskedAgainAndGrantedIsNot() {
        launch(false);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // A denial with no rationale to show must not trigger a new request.
        activity.onRequestPermissionsResult(first.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        // Once the rationale flag is set, a denial must ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        activity.onRequestPermissionsResult(first.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        // A grant must not trigger any further request.
        activity.onRequestPermissionsResult(again.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSame(again, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void streamServesJpegFramesOfThePreviewSize() throws Exception {
        launch(true);
        // With the first size selected, the stream is 320 by 240.
        assertEquals("320x240", readFrame());
    }

    @Test
    public void chosenSizeRestartsTheStreamAtItAndScalesThePreview() throws Exception {
        launch(true);
        readFrame();
        // Advances the main looper by 500 ms before the size list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Spinner sizes = activity.findViewById(R.id.imageSizeSpinner);
        assertEquals(2, sizes.getCount());
        assertEquals("320 x 240", sizes.getItemAtPosition(0));
        assertEquals("640 x 480", sizes.getItemAtPosition(1));

        sizes.setSelection(1);
        // Lets the main looper handle the selection, which is expected to restart the streamer at
        // 640 by 480.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("640x480", readFrame());
        ViewGroup.LayoutParams preview = activity.findViewById(R.id.camera).getLayoutParams();
        assertEquals(MainActivity.DSI_height, preview.height);
        // The preview is fitted to DSI_height and keeps the 4:3 ratio; for example, a height of
        // 600 gives a width of 800.
        assertEquals(MainActivity.DSI_height * 640 / 480, preview.width);
    }

    @Test
    public void changeCameraSwapsBetweenCameraOneAndZero() throws Exception {
        launch(true);
        readFrame();
        activity.findViewById(R.id.flt_change_camera).performClick();
        // Each click restarts the streamer on the other camera, so readFrame also waits for the
        // port to come back.
        readFrame();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.flt_change_camera).performClick();
        readFrame();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        launch(true);
        readFrame();
        FloatingActionButton flash = activity.findViewById(R.id.floatingActionButton_flash);
        assertTrue(flash.isEnabled());
        assertEquals(R.drawable.ic_flash_off, icon(flash));

        flash.performClick();
        readFrame();
        // After the first click, the restarted camera is expected to have the torch on.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, icon(flash));

        flash.performClick();
        readFrame();
        // The restart without torch leaves no flash mode, since the camera shadow drops flash-mode
        // when the camera is released.
        assertNull(Camera.open(0).getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_off, icon(flash));
    }

    @Test
    public void pauseFreesCameraAndPortAndResumeStreamsAgain() throws Exception {
        launch(true);
        readFrame();
        controller.pause();
        // Binding 8080 succeeds only if pause closed the streamer's server socket; reuse is
        // enabled so that readFrame's lingering connection does not block the bind.
        try (ServerSocket port = new ServerSocket()) {
            port.setReuseAddress(true);
            port.bind(new InetSocketAddress(8080));
        }
        controller.resume();
        assertEquals("320x240", readFrame());
    }

    private static int icon(FloatingActionButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Connects to the stream once its port opens and returns its first JPEG's size. */
    private static String readFrame() throws Exception {
        // The streamer binds the port on its own thread after launch, so refused connections are
        // retried every 50 ms for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 8080)) {
                // A stalled stream fails the test after 10 seconds instead of hanging.
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                String response = "";
                // Collects the response header lines up to the first part boundary.
                for (String line; !(line = in.readLine()).equals("--frame"); ) {
                    response += line + "\n";
                }
                assertTrue(response, response.contains("Content-Type: multipart/x-mixed-replace; boundary=frame"));
                assertEquals("Content-Type: image/jpeg", in.readLine());
                byte[] jpeg = new byte[Integer.parseInt(in.readLine().substring("Content-Length: ".length()))];
                // The blank line ends the part header; exactly Content-Length bytes of JPEG
                // follow.
                assertEquals("", in.readLine());
                in.readFully(jpeg);
                BufferedImage frame = ImageIO.read(new ByteArrayInputStream(jpeg));
                // For example, a 320 by 240 frame gives "320x240".
                return frame.getWidth() + "x" + frame.getHeight();
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
