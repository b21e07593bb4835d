package bririza.camerastreamer.shadows;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Robolectric shadow standing in for the camera, which ShadowCamera models without frames. While
 * previewing it hands an NV21 frame of the preview size to the preview callback ten times a second,
 * on the looper that started the preview. The picture is the image file named by the system
 * property camera.image, or plain grey. Like a device, a released camera forgets its flash mode.
 */
@Implements(Camera.class)
public class StreamingCameraShadow extends ShadowCamera {
    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        Camera.Size size = getParameters().getPreviewSize();
        // Every frame is the same fixed picture, always in NV21 whatever preview format the
        // parameters set, unlike a device camera.
        final byte[] frame = frame(size.width, size.height);
        final Handler handler = new Handler(Looper.myLooper());
        final Runnable deliver = new Runnable() {
            public void run() {
                if (isPreviewing()) {
                    invokePreviewCallback(frame);
                }
            }
        };
        Thread frames = new Thread(new Runnable() {
            public void run() {
                while (isPreviewing() && handler.post(deliver)) {
                    try {
                        // Frames arrive at a fixed ten a second whatever preview frame rate the
                        // parameters request; posting stops once the looper has quit.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "camera frames");
        frames.setDaemon(true);
        frames.start();
    }

    @Implementation
    @Override
    protected void release() {
        getParameters().remove("flash-mode");
        super.release();
    }

    /** Full-range BT.601 luma plane, then V and U interleaved at half resolution. */
    private static byte[] frame(int width, int height) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(Color.GRAY);
        graphics.fillRect(0, 0, width, height);
        String file = System.getProperty("camera.image");
        try {
            graphics.drawImage(file == null ? null : ImageIO.read(new File(file)), 0, 0, width, height, null);
        } catch (IOException e) {
            throw new IllegalStateException(file, e);
        }
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                nv21[y * width + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                if (y % 2 == 0 && x % 2 == 0) {
                    int vu = width * height + y / 2 * width + x;
                    nv21[vu] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    nv21[vu + 1] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
